package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.push.AndroidPushMessageRouter;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A message arriving in the foreground shows the in-app banner with the message tone. */
@RunWith(RobolectricTestRunner.class)
public class InAppBannerToneTest {
    @Test
    public void theBannerComesWithTheToneUnlessInAppSoundIsOff() throws Exception {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        BaseApp app = BaseApp.inst();
        app.isAppBackground.setValue(false);
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        app.getSharedPreferences("message_notice_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("in_app_sound", false).commit();
        assertTrue(AndroidPushMessageRouter.handleForegroundVendorMessage(app, bobSays("quiet", 1)));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.findViewById(R.id.inAppBannerText));
        assertNull(pool());

        app.getSharedPreferences("message_notice_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("in_app_sound", true).commit();
        AndroidPushMessageRouter.handleForegroundVendorMessage(app, bobSays("with a tone", 2));
        shadowOf(Looper.getMainLooper()).idle();
        View banner = screen.findViewById(R.id.inAppBannerText);
        assertEquals("with a tone", ((android.widget.TextView) banner).getText().toString());
        shadowOf(pool()).notifyResourceLoaded(R.raw.message_ring, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(pool()).getResourcePlaybacks(R.raw.message_ring).size());
    }

    private static SoundPool pool() throws Exception {
        Field field = MessagePromptPlayer.class.getDeclaredField("pool");
        field.setAccessible(true);
        return (SoundPool) field.get(null);
    }

    private static String bobSays(String text, int seq) {
        JSONObject message = JSONObject.of("clientMsgID", "c-tone-" + seq, "serverMsgID", "s-tone-" + seq,
                "sendID", "1002", "recvID", "1001", "sessionType", 1, "contentType", 101,
                "senderNickname", "Bob", "seq", seq);
        message.put("sendTime", System.currentTimeMillis());
        message.put("textElem", JSONObject.of("content", text));
        return JSONObject.of("kind", "message", "message", message).toJSONString();
    }
}
