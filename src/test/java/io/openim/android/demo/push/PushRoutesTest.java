package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.services.HonorPushService;
import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.demo.services.XiaomiPushReceiver;
import io.openim.android.demo.ui.audit.MessageAuditConversationActivity;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.main.PushRouteActivity;
import io.openim.android.ouicore.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import standin.State;

/** Notification taps through PushRouteActivity, and each vendor's token from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PushRoutesTest {
    private State server;
    private Application app;

    @Before
    public void freshServer() throws Exception {
        server = StandInSession.start().state();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void signOut() {
        StandInSession.logout();
    }

    @Test
    public void anAuditNotificationOpensItsConversationForTheReviewerItWasSentTo() {
        StandInSession.login("reviewer", "review123");
        // Another reviewer's route opens nothing when the main screen starts from the tap.
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, tap(auditTap("9002"))).setup();
        assertNull(shadowOf(main.get()).getNextStartedActivity());

        main.newIntent(tap(auditTap("9001")));
        RecyclerView messages = StandInSession.follow(main.get(), MessageAuditConversationActivity.class)
                .get().findViewById(R.id.messages);
        StandInSession.await(() -> shows(messages, "No, never"));
    }

    @Test
    public void aMessageNotificationOpensTheChatsListThroughPushRouteActivity() {
        StandInSession.login("alice", "alice123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.men3).performClick();
        main.pause().stop();
        JSONObject message = JSONObject.of("clientMsgID", "c-tap-1", "serverMsgID", "s-tap-1",
                "sendID", "1002", "recvID", "1001", "groupID", "", "sessionType", 1,
                "contentType", 101, "senderNickname", "Bob");
        message.put("sendTime", System.currentTimeMillis());
        message.put("textElem", JSONObject.of("content", "tap me"));
        new XiaomiPushReceiver().onReceive(app, new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .putExtra("message_type", "pass_through").putExtra("content",
                        JSONObject.of("kind", "message", "message", message).toJSONString()));
        idle();
        Intent route = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();

        Intent next = tap(route);
        assertEquals("1002", next.getStringExtra("Id"));
        main.newIntent(next).start().resume();
        // The stored chat route is taken (one-shot), and the chats list shows: no chat screen yet.
        assertNull(NotificationRouteStore.consume(app));
        assertEquals(0, ((ViewPager2) main.get().findViewById(R.id.mainPager)).getCurrentItem());
    }

    @Test
    public void eachVendorsTokenFromTheAppsStartReachesTheServer() {
        StandInSession.login("alice", "alice123");
        SharedPreferences registered = app.getSharedPreferences("vendor_push_v1", Context.MODE_PRIVATE);
        for (String brand : new String[] {"HUAWEI", "HONOR", "Xiaomi", "meizu", "vivo", "OPPO"}) {
            ShadowBuild.setBrand(brand);
            VendorPushHelper.initialize(app);
            StandInSession.await(() -> {
                // Honor's push service starts the app's service with the token.
                Intent started = shadowOf(app).getNextStartedService();
                if (started != null && HonorPushService.class.getName().equals(
                        started.getComponent().getClassName())) {
                    Robolectric.buildService(HonorPushService.class, started).create().startCommand(0, 1);
                }
                return brand.toLowerCase().equals(registered.getString("provider", null));
            });
            String token = registered.getString("token", null);
            StandInSession.await(() -> device(token) != null);
            assertEquals("1001", device(token).getString("userID"));
        }
        // A registered token also enables call pushes for the user.
        StandInSession.await(() -> find("pushCapabilities", "userID", "1001") != null);
    }

    /** A vendor's click on an audit notification, its route in the vendor's custom content. */
    private Intent auditTap(String reviewer) {
        JSONObject route = JSONObject.of("schemaVersion", 1, "route", "message_audit",
                "reviewerUserID", reviewer, "userA", "1001", "userB", "1003",
                "messageID", "s-si_1001_1003-2", "conversationID", "si_1001_1003");
        route.put("notificationID", String.format("%064x", 7));
        return new Intent(app, PushRouteActivity.class).putExtra("custom_content",
                JSONObject.of(AuditNotificationRoute.EXTRA, route.toJSONString()).toJSONString());
    }

    /** PushRouteActivity run with the tap's Intent; the main-screen Intent it starts. */
    private static Intent tap(Intent intent) {
        PushRouteActivity trampoline = Robolectric.buildActivity(PushRouteActivity.class, intent).setup().get();
        Intent next = shadowOf(trampoline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static boolean shows(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.leftContent, R.id.rightContent}) {
                TextView content = list.getChildAt(i).findViewById(id);
                if (content != null && content.isShown() && text.equals(content.getText().toString())) return true;
            }
        }
        return false;
    }

    private JSONObject device(String token) {
        return find("pushDevices", "token", token);
    }

    private JSONObject find(String array, String key, String value) {
        synchronized (server) {
            JSONArray rows = server.array(array);
            for (int i = 0; i < rows.size(); i++) {
                if (value.equals(rows.getJSONObject(i).getString(key))) return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
