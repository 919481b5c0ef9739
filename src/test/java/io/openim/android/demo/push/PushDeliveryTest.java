package io.openim.android.demo.push;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.firebase.messaging.RemoteMessage;

import io.openim.android.demo.R;
import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.demo.services.BackgroundDeliveryService;
import io.openim.android.demo.services.BackgroundDeliverySettings;
import io.openim.android.demo.services.HonorPushService;
import io.openim.android.demo.services.HuaweiPushService;
import io.openim.android.demo.services.MeizuPushReceiver;
import io.openim.android.demo.services.OppoDataMessageService;
import io.openim.android.demo.services.ScopedFirebaseMessagingService;
import io.openim.android.demo.services.VivoPushReceiver;
import io.openim.android.demo.services.XiaomiPushReceiver;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicalling.IncomingCallRingingService;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.OpenIMClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.PushArea;
import standin.SharedStandIn;
import standin.StandIn;

/**
 * Push delivery in the running app (DemoApplication) against the stand-in server, each payload
 * handed to a vendor's entry point as that vendor would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushDeliveryTest {
    private static final List<String> VENDORS =
            Arrays.asList("huawei", "honor", "xiaomi", "meizu", "oppo", "vivo", "fcm");
    private static int sent;
    private StandIn server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        server = SharedStandIn.get();
        app = RuntimeEnvironment.getApplication();
        StandInSession.login("alice", "alice123");
    }

    @After
    public void signOut() {
        OpenIMClient.getInstance().logout(null);
    }

    @Test
    public void aMessageShowsTheBannerInTheForegroundAndOneNotificationInTheBackground()
            throws Exception {
        giveFcmToken("fcm-token-" + System.nanoTime());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String vendor : VENDORS) {
            deliver(vendor, bobSays("to " + vendor));
            awaitTicking(() -> main.get().findViewById(R.id.inAppBannerText) != null && ("to " + vendor)
                    .equals(((TextView) main.get().findViewById(R.id.inAppBannerText)).getText().toString()));
        }
        assertEquals(0, notifications().size());

        main.pause().stop();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        String last = null;
        for (String vendor : VENDORS) {
            last = bobSays("by " + vendor);
            deliver(vendor, last);
            List<Notification> shown = notifications();
            assertEquals(vendor, 1, shown.size());
            assertEquals("Bob", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
            assertEquals("by " + vendor, shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            manager.cancelAll();
        }
        // The same message again, by another channel, is not shown twice.
        deliver("huawei", last);
        assertEquals(0, notifications().size());
    }

    @Test
    public void aCallPushRingsAndIsAcknowledged() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        String room = "room-" + System.nanoTime();
        String payload = PushArea.callPush(server.state(), "1002", "1001", room, "audio", 60_000L);
        deliver("meizu", payload);
        // The ringing service the router starts posts the call notification (Robolectric runs no
        // started service by itself).
        Intent ringing;
        do {
            ringing = shadowOf(app).getNextStartedService();
        } while (ringing != null
                && !IncomingCallRingingService.class.getName().equals(ringing.getComponent().getClassName()));
        assertNotNull(ringing);
        Robolectric.buildService(IncomingCallRingingService.class, ringing).create().startCommand(0, 1);
        awaitTicking(() -> !notifications().isEmpty());
        assertEquals(Notification.CATEGORY_CALL, notifications().get(0).category);
        awaitTicking(() -> call(room).containsKey("ackedAt"));
    }

    @Test
    public void theAppIconBadgeFollowsTheUnreadCount() throws Exception {
        // The badge helper keeps the first application's coordinator for the process; this run's
        // tests each have their own application, so this one starts it again as a process would.
        java.lang.reflect.Field first = AppIconBadgeHelper.class.getDeclaredField("coordinator");
        first.setAccessible(true);
        first.set(null, null);
        AppIconBadgeHelper.initialize(app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The conversation list counts the messages from others (one from Bob in the seed).
        awaitTicking(() -> row("pushBadges", "1001") != null
                && BaseApp.inst().visibleConversationUnreadCount.val() > 0
                && row("pushBadges", "1001").getIntValue("appUnreadCount")
                == BaseApp.inst().visibleConversationUnreadCount.val());
        BaseApp.inst().visibleConversationUnreadCount.setValue(4);
        awaitTicking(() -> row("pushBadges", "1001").getIntValue("appUnreadCount") == 4);
    }

    @Test
    public void backgroundDeliveryKeepsItsServiceAsItsSettingsSay() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(BackgroundDeliveryService.class.getName(), started.getComponent().getClassName());

        BackgroundDeliverySettings.setKeepAliveServiceEnabled(app, false);
        BackgroundDeliveryCoordinator.onSettingsChanged(app);
        assertEquals(BackgroundDeliveryService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        shadowOf(app).clearStartedServices();
        BackgroundDeliveryCoordinator.onPushWake(app);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The payload the server pushes for a new message from Bob to Alice. */
    private static String bobSays(String text) {
        String id = "c-push-" + (++sent) + "-" + System.nanoTime();
        JSONObject message = JSONObject.of("clientMsgID", id, "serverMsgID", "s" + id,
                "sendID", "1002", "recvID", "1001", "groupID", "", "sessionType", 1,
                "contentType", 101, "senderNickname", "Bob");
        message.put("seq", 100 + sent);
        message.put("sendTime", System.currentTimeMillis());
        message.put("textElem", JSONObject.of("content", text));
        return JSONObject.of("kind", "message", "message", message).toJSONString();
    }

    /** Firebase hands the app a token, as it does once it has one. */
    private void giveFcmToken(String token) throws Exception {
        Robolectric.buildService(ScopedFirebaseMessagingService.class).create().get().onNewToken(token);
        awaitTicking(() -> device(token) != null);
    }

    private void deliver(String vendor, String payload) throws Exception {
        switch (vendor) {
            case "huawei":
                Robolectric.buildService(HuaweiPushService.class, new Intent(
                        "com.huawei.push.action.MESSAGING_EVENT").putExtra("message_data",
                        JSONObject.of("payload", payload).toJSONString())).create().startCommand(0, 1);
                break;
            case "honor":
                Robolectric.buildService(HonorPushService.class, new Intent(
                        "com.hihonor.push.action.MESSAGING_EVENT").putExtra("message_data", payload))
                        .create().startCommand(0, 1);
                break;
            case "xiaomi":
                new XiaomiPushReceiver().onReceive(app, new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                        .putExtra("message_type", "pass_through").putExtra("content", payload));
                break;
            case "meizu":
                new MeizuPushReceiver().onReceive(app, new Intent("com.meizu.flyme.push.intent.MESSAGE")
                        .putExtra("message_type", "message").putExtra("message", payload));
                break;
            case "oppo":
                Robolectric.buildService(OppoDataMessageService.class, new Intent(
                        "com.heytap.msp.push.RECEIVE_DATA_MESSAGE").putExtra("data_extra", payload))
                        .create().startCommand(0, 1);
                break;
            case "vivo":
                new VivoPushReceiver().onReceive(app, new Intent("com.vivo.pushclient.action.RECEIVE")
                        .putExtra("message_type", "transmission").putExtra("message", payload)
                        .putExtra("msg_id", System.nanoTime()));
                break;
            default:
                JSONObject object = JSONObject.parseObject(payload);
                Map<String, String> data = new HashMap<>();
                data.put("recipient", "1001");
                data.put("kind", object.getString("kind"));
                data.put("message", object.getJSONObject("message").toJSONString());
                Robolectric.buildService(ScopedFirebaseMessagingService.class).create().get()
                        .onMessageReceived(new RemoteMessage.Builder("1001@fcm").setData(data).build());
        }
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private JSONObject device(String token) {
        return find("pushDevices", "token", token);
    }

    private JSONObject row(String array, String userID) {
        return find(array, "userID", userID);
    }

    private JSONObject call(String roomID) {
        return find("pushCalls", "roomID", roomID);
    }

    private JSONObject find(String array, String key, String value) {
        synchronized (server.state()) {
            JSONArray rows = server.state().array(array);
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
