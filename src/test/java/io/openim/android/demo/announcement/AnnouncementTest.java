package io.openim.android.demo.announcement;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.BuildConfig;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.SharedStandIn;
import standin.StandIn;

/** Server announcements from the stand-in server, shown over the resumed activity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class AnnouncementTest {
    private static StandIn server;

    @Before
    public void startServer() throws Exception {
        server = SharedStandIn.get();
    }

    @Test
    public void seededNoticeShowsOnceAndNotAgainOnTheNextLaunch() {
        Application app = RuntimeEnvironment.getApplication();
        // No call service is routed, so the lookup finds none: no call is in progress.
        ARouter.init(app);
        ReflectionHelpers.setStaticField(AndroidAnnouncementController.class, "instance", null);
        AndroidAnnouncementController.install(app);
        Robolectric.buildActivity(Activity.class).setup();

        AnnouncementDialog dialog = awaitAnnouncement();
        assertEquals("Details", dialog.action.getText().toString());
        // The link asks first (the link sheet); with no browser installed the address is copied.
        dialog.action.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.webLinkOpen).performClick();
        assertEquals("https://www.website.example/notice/maintenance", app.getSystemService(ClipboardManager.class)
                .getPrimaryClip().getItemAt(0).getText().toString());
        dialog.close.performClick();
        assertFalse(dialog.isShowing());

        // The next launch fetches the same notice and leaves it closed.
        AtomicReference<AndroidAnnouncement.Result> fetched = new AtomicReference<>();
        app.registerActivityLifecycleCallbacks(controller(app, fetched, () -> false));
        Robolectric.buildActivity(Activity.class).setup();
        awaitTicking(() -> fetched.get() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, fetched.get().notice.revision);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AnnouncementDialog
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void blockingNoticeWaitsOutACallAndCannotBeDismissed() {
        JSONObject blocking = server.state().objects("announcements").get(1);
        blocking.put("enabled", true);
        try {
            Application app = RuntimeEnvironment.getApplication();
            AtomicBoolean calling = new AtomicBoolean(true);
            AtomicReference<AndroidAnnouncement.Result> fetched = new AtomicReference<>();
            AndroidAnnouncementController controller = controller(app, fetched, calling::get);
            app.registerActivityLifecycleCallbacks(controller);
            Robolectric.buildActivity(Activity.class).setup();
            awaitTicking(() -> fetched.get() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(2, fetched.get().notice.revision);
            assertFalse(ShadowDialog.getLatestDialog() instanceof AnnouncementDialog);

            calling.set(false);
            AnnouncementDialog dialog = awaitAnnouncement();
            assertEquals(View.GONE, dialog.close.getVisibility());
            assertFalse(shadowOf(dialog).isCancelable());
            dialog.onBackPressed();
            dialog.close.performClick();
            controller.close();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(dialog.isShowing());
        } finally {
            blocking.put("enabled", false);
        }
    }

    @Test
    public void countdownNoticeClosesOnlyOnceReadForItsSeconds() {
        // The server puts up the seeded notice again as a countdown of 2 s.
        JSONArray notices = server.state().array("announcements");
        notices.add(JSON.parseObject(notices.getJSONObject(0).toJSONString())
                .fluentPut("revision", 3).fluentPut("mode", "countdown").fluentPut("readSeconds", 2));
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.registerActivityLifecycleCallbacks(controller(app, new AtomicReference<>(), () -> false));
            Robolectric.buildActivity(Activity.class).setup();
            AnnouncementDialog dialog = awaitAnnouncement();
            // Read time counts while the dialog's window has focus, which the window manager
            // gives it on show (Robolectric gives it to activities only).
            ShadowViewRootImpl window = Shadow.extract(dialog.getWindow().getDecorView().getViewRootImpl());
            window.callWindowFocusChanged(true);
            assertEquals("Continue in 2 s", dialog.close.getText().toString());
            dialog.close.performClick();
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            awaitTicking(() -> dialog.close.isEnabled());
            dialog.close.performClick();
            assertFalse(dialog.isShowing());
        } finally {
            notices.remove(notices.size() - 1);
        }
    }

    /** A controller as install() builds it, with the call state given and the fetched answers kept. */
    private static AndroidAnnouncementController controller(Application app,
            AtomicReference<AndroidAnnouncement.Result> fetched, BooleanSupplier calling) {
        return new AndroidAnnouncementController(app, app.getPackageName(), BuildConfig.VERSION_CODE,
                (packageName, build, callback) -> AnnouncementRepository.fetch(packageName, build, result -> {
                    fetched.set(result);
                    callback.complete(result);
                }), calling, SystemClock::elapsedRealtime);
    }

    private static AnnouncementDialog awaitAnnouncement() {
        awaitTicking(() -> ShadowDialog.getLatestDialog() instanceof AnnouncementDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AnnouncementDialog) ShadowDialog.getLatestDialog();
    }
}
