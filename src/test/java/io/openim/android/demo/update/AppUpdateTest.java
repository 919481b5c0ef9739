package io.openim.android.demo.update;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.AboutActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.Constants;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.SharedStandIn;
import standin.StandIn;

/** Update checks, downloads and package verification against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class, shadows = ArchivePackageManager.class)
public class AppUpdateTest {
    private static StandIn server;

    @Before
    public void startServer() throws Exception {
        server = SharedStandIn.get();
        // Robolectric starts no manifest provider (WorkManager's start-up) and keeps WorkManager's
        // instance across tests: each test gets one for its own application.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(RuntimeEnvironment.getApplication(), new Configuration.Builder().build());
    }

    @Test
    public void checkOffersTheSeededWebsiteReleaseAndAForcedOneCannotBeDismissed() {
        JSONObject release = server.state().objects("appReleases").get(0);
        release.put("force", true);
        try {
            ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
            View banner = about.get().findViewById(R.id.appUpdateBanner);
            await(() -> banner.getVisibility() == View.VISIBLE);
            assertEquals("New version 1.7.50", text(banner, R.id.appUpdateTitle));
            assertEquals("Faster message sync", text(banner, R.id.appUpdateStatus));

            Dialog mandatory = ShadowDialog.getLatestDialog();
            assertTrue(mandatory.isShowing());
            assertEquals("Update to 1.7.50", text(mandatory.findViewById(R.id.mandatoryUpdateCard),
                    R.id.mandatoryUpdateTitle));
            assertFalse(shadowOf(mandatory).isCancelable());
            mandatory.onBackPressed();
            assertTrue(mandatory.isShowing());

            // The website action asks first (the link sheet), then opens the official website.
            mandatory.findViewById(R.id.mandatoryUpdateAction).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.webLinkOpen).performClick();
            Intent opened = shadowOf(about.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals("https://www.website.example/", opened.getDataString());
        } finally {
            release.put("force", false);
        }
    }

    @Test
    public void downloadedPackageIsVerifiedAndOffersTheInstaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdateManifest manifest = apkRelease();
        signInstalledAppLike(app, server.state().seedFile("update/im.rallevik.chat-3140.apk").toString());

        WorkInfo work = download(app, manifest);

        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        assertNotNull(AppUpdateStore.completedFile(app, 3140));
        Notification notification =
                shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        Intent install = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("im.rallevik.chat.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void corruptedPackageIsRefusedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdateManifest manifest = apkRelease();
        String key = manifest.url.substring(manifest.url.indexOf("/object/") + "/object/".length());
        byte[] served = server.state().object(key).content;
        served[served.length / 2] ^= 0x5a;
        try {
            WorkInfo work = download(app, manifest);

            assertEquals(WorkInfo.State.FAILED, work.getState());
            assertEquals("CHECKSUM", work.getOutputData().getString("update_error"));
            assertNull(AppUpdateStore.completedFile(app, 3140));
            assertEquals(0, new java.io.File(app.getFilesDir(), "app-updates").list().length);
        } finally {
            served[served.length / 2] ^= 0x5a;
        }
    }

    @Test
    public void packageSignedByAnotherKeyThanTheInstalledAppIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed app carries no signer of the package.
        WorkInfo work = download(app, apkRelease());

        assertEquals(WorkInfo.State.FAILED, work.getState());
        assertEquals("INSTALLED_SIGNATURE", work.getOutputData().getString("update_error"));
    }

    /** The APK channel's latest release as the stand-in publishes it. */
    private static AppUpdateManifest apkRelease() throws Exception {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(Constants.getChatTokenUrl() + "application/latest_version")
                .post(RequestBody.create("{\"platform\":\"android\",\"version\":\"1.7.44\"}",
                        MediaType.get("application/json")))
                .build();
        try (Response response = client.newCall(request).execute()) {
            return AppUpdateManifest.parseLatest(response.body().string());
        }
    }

    private static void signInstalledAppLike(Application app, String archive) {
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                pm.getPackageArchiveInfo(archive, PackageManager.GET_SIGNING_CERTIFICATES).signatures;
    }

    /** Stores the manifest as a check does, and runs the download work the update screen queues. */
    private static WorkInfo download(Application app, AppUpdateManifest manifest) throws Exception {
        AppUpdateStore.saveManifest(app, manifest);
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppUpdateDownloadWorker.class)
                .setInputData(new Data.Builder().putString("manifest", manifest.toJson()).build())
                .build();
        WorkManager.getInstance(app).enqueue(request);
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get(5, TimeUnit.SECONDS);
            if (info != null && info.getState().isFinished()) return info;
            if (System.currentTimeMillis() > end) throw new AssertionError("download work did not finish: " + info);
            Thread.sleep(20);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
