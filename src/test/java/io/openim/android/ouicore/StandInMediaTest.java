package io.openim.android.ouicore;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.MediaDiagnostics;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.models.PutArgs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.SharedStandIn;
import standin.StandIn;

/**
 * Media the app reads from the stand-in's object storage (avatars, downloads it keeps account of),
 * and the trace a refused API call leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StandInMediaTest {
    private static final int FACE = 0xFFFF3366;
    private static StandIn server;

    @AfterClass
    public static void logout() {
        OpenIMClient.getInstance().logout(null);
    }

    /** Starts the server from the first test (once Robolectric's TLS provider is first), and signs in. */
    @Before
    public void signIn() throws Exception {
        server = SharedStandIn.get();
        StandInSession.login("alice", "alice123");
    }

    @Test
    public void avatarLoadsFromTheServer() throws Exception {
        String url = uploadFace();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AvatarImage avatar = new AvatarImage(activity);
        activity.setContentView(avatar, new ViewGroup.LayoutParams(96, 96));
        avatar.load(url, "Alice");
        await(() -> avatar.getRoundImageView().getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) avatar.getRoundImageView().getDrawable()).getBitmap();
        assertEquals(FACE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Circle crop: the corners are clear.
        assertEquals(0, shown.getPixel(0, 0) >>> 24);
        assertEquals(Constants.resolveAssetUrl(url), avatar.getPreviewSource());
    }

    /** A finished download and a missing file are both kept, for the signed-in user only. */
    @Test
    public void mediaDownloadsAreKeptInTheDiagnostics() throws Exception {
        String url = uploadFace();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(MediaDiagnostics.downloads("image")).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            response.body().bytes();
        }
        try (Response response = client.newCall(new Request.Builder().url(url + "-missing").build()).execute()) {
            assertEquals(404, response.code());
        }
        JSONArray rows = JSON.parseArray(BaseApp.inst()
                .getSharedPreferences("client_diagnostics_v1", Context.MODE_PRIVATE).getString("rows", "[]"));
        assertEquals(2, rows.size());
        JSONObject done = rows.getJSONObject(0);
        assertEquals("1001", done.getString("owner"));
        assertTrue(done.getBooleanValue("success"));
        assertEquals("image", done.getJSONObject("metadata").getString("mediaKind"));
        JSONObject missing = rows.getJSONObject(1).getJSONObject("metadata");
        assertEquals("http_error", missing.getString("reason"));
        assertEquals(404, missing.getIntValue("httpStatus"));
    }

    /** The trace keeps the operation, stage, status and host, never the address or its query. */
    @Test
    public void refusedApiCallIsTracedWithoutItsAddress() {
        try {
            N.API(NiService.class).CommNI(Constants.getChatTokenUrl() + "no/such/route?secret=1", null,
                    new Parameter().buildJsonBody()).blockingFirst();
        } catch (RuntimeException expected) {
            // 404
        }
        String trace = RecoveryTrace.snapshot(BaseApp.inst());
        String host = server.endpoint().substring(0, server.endpoint().indexOf(':'));
        assertTrue(trace, trace.contains("\"event\":\"http_response\",\"detail\":\"API:response_headers:status:"
                + host + ":none:"));
        assertTrue(trace.contains("\"code\":404"));
        assertFalse(trace.contains("no/such/route") || trace.contains("secret"));
    }

    /** Uploads a 64x64 PNG of one colour through the IM SDK, as the app uploads files; gives its URL. */
    private static String uploadFace() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) image.setRGB(x, y, FACE);
        File file = new File(BaseApp.inst().getCacheDir(), "face.png");
        ImageIO.write(image, "png", file);
        AtomicReference<String> url = new AtomicReference<>();
        OpenIMClient.getInstance().uploadFile(new OnFileUploadProgressListener() {
            @Override
            public void onProgress(long progress) {
            }

            @Override
            public void onSuccess(String data) {
                url.set(JSON.parseObject(data).getString("url"));
            }
        }, null, new PutArgs(file.getAbsolutePath()));
        await(() -> url.get() != null);
        return url.get();
    }
}
