package io.openim.android.ouicalling;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.room.Room;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicalling.vm.CallSession;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.sdk.OpenIMClient;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CallRooms;
import standin.SharedStandIn;
import standin.StandIn;
import standin.State;

/**
 * One-to-one calls between the seeded users: the app signs in as Alice, and Bob's device is
 * played through the stand-in server's API.
 */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {
    private static final OkHttpClient HTTP = new OkHttpClient();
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
        CallSession call = CallSession.current();
        if (call != null) call.hangUp();
        OpenIMClient.getInstance().logout(null);
        shadowOf(Looper.getMainLooper()).idle();
        Room.setRelayOnlyNetwork(false);
    }

    @Test
    public void bobsCallRingsIsAcceptedJoinsTogglesMovesToTheCapsuleAndHangsUpConfirmed() throws Exception {
        // Alice's network lets media through only by the relay the server issues with the call.
        Room.setRelayOnlyNetwork(true);
        JSONObject bob = login("bob", "bob123");
        String roomID = invite(bob, "video");

        // The invitation rings: the ringing service's call notification, whose full-screen
        // intent opens the call screen.
        Intent ringing = awaitService();
        Robolectric.buildService(IncomingCallRingingService.class, ringing).create().startCommand(0, 1);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(IncomingCallRingingService.NOTIFICATION_ID);
        assertNotNull(notification);
        assertEquals(Notification.CATEGORY_CALL, notification.category);
        assertEquals("Bob", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        Intent action = shadowOf(notification.fullScreenIntent).getSavedIntent();
        ActivityController<IncomingCallActionActivity> trampoline =
                Robolectric.buildActivity(IncomingCallActionActivity.class, action).setup();
        Intent open = shadowOf(trampoline.get()).getNextStartedActivity();
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.call_accept).getVisibility());
        assertFalse(IncomingCallRingingService.isActiveFor(roomID));

        screen.findViewById(R.id.call_accept).performClick();
        CallSession call = CallSession.current();
        await(() -> call.status() == CallSession.Status.CONNECTED);
        CallRooms.Room room = state().calls.room(roomID);
        assertEquals("active", room.state);
        assertTrue(room.participants.containsKey("1001"));
        assertTrue(call.controller().localParticipantSession().startsWith("PA_"));

        screen.findViewById(R.id.call_microphone).performClick();
        await(() -> !call.isMicrophoneEnabled() && !screen.findViewById(R.id.call_microphone).isSelected());
        // A video call starts on the speaker; the toggle moves it to the earpiece.
        assertTrue(call.isSpeakerEnabled());
        screen.findViewById(R.id.call_speaker).performClick();
        assertFalse(call.isSpeakerEnabled());
        assertFalse(screen.findViewById(R.id.call_speaker).isSelected());
        // The video call's camera is on once joined; the toggle turns it off and on.
        await(() -> call.isCameraEnabled());
        screen.findViewById(R.id.call_camera).performClick();
        await(() -> !call.isCameraEnabled() && !call.controller().isCameraEnabled());
        screen.findViewById(R.id.call_camera).performClick();
        await(() -> call.isCameraEnabled() && call.controller().isCameraEnabled());

        // Leaving the screen hands the video call to the floating window on the next page (the
        // capsule stays hidden meanwhile); its tap comes back.
        screen.findViewById(R.id.call_minimize).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(OngoingCallCapsuleManager.getInstance().isShowing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View capsule = find(main.getWindow().getDecorView(), v -> OngoingCallCapsuleManager.VIEW_TAG.equals(v.getTag()));
        assertTrue(capsule == null || capsule.getVisibility() != View.VISIBLE);
        View window = find(main.getWindow().getDecorView(), v -> v instanceof InAppVideoCallWindow);
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), back.getComponent().getClassName());
        CallActivity again = Robolectric.buildActivity(CallActivity.class, back).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(OngoingCallCapsuleManager.getInstance().isShowing());

        again.findViewById(R.id.call_hangup).performClick();
        await(() -> call.endConfirmed() != null);
        assertTrue(call.endConfirmed());
        assertEquals("ended", room.state);
        assertTrue(again.isFinishing());
        // Bob's device hears the hang-up.
        assertEquals(roomID, signal(bob, "hungup").getJSONObject("invitation").getString("roomID"));

        // A call hung up before the server confirms its acceptance joins no room afterwards.
        invite(bob, "audio");
        await(() -> CallSession.current() != null);
        CallSession quick = CallSession.current();
        quick.accept();
        quick.hangUp();
        await(() -> quick.endConfirmed() != null);
        long settle = System.currentTimeMillis() + 1_000;
        await(() -> System.currentTimeMillis() > settle);
        assertNull(quick.controller());
    }

    @Test
    public void aRejectedAndACancelledInvitationEndTheRingingAndAnAcceptedOneJoinsSeesThePeerAndEndsFromTheCapsule()
            throws Exception {
        JSONObject bob = login("bob", "bob123");
        CallingServiceImp calling =
                (CallingServiceImp) ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
        assertTrue(calling.call(app, "1002", false));
        assertTrue(calling.isCalling());
        CallSession outgoing = CallSession.current();
        await(() -> state().calls.room(outgoing.roomID()) != null);
        JSONObject invitation = signal(bob, "invitation");
        assertEquals(outgoing.roomID(), invitation.getJSONObject("invitation").getString("roomID"));
        post("/api/signal/reject", bob.getString("imToken"),
                new JSONObject().fluentPut("invitation", invitation.getJSONObject("invitation")));
        await(() -> outgoing.status() == CallSession.Status.ENDED);
        assertEquals("rejected", outgoing.endReason());
        assertFalse(calling.isCalling());

        String roomID = invite(bob, "audio");
        Intent ringing = awaitService();
        Robolectric.buildService(IncomingCallRingingService.class, ringing).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(notifications).getNotification(IncomingCallRingingService.NOTIFICATION_ID));
        post("/api/signal/cancel", bob.getString("imToken"), new JSONObject()
                .fluentPut("invitation", new JSONObject().fluentPut("roomID", roomID)));
        await(() -> !IncomingCallRingingService.isActiveFor(roomID));
        assertEquals(null, shadowOf(notifications).getNotification(IncomingCallRingingService.NOTIFICATION_ID));
        assertEquals(CallSession.Status.ENDED, CallSession.latest().status());
        assertEquals("cancel", CallSession.latest().endReason());

        // A call Bob takes joins its room; Bob's device joins the media room later, and leaves it.
        assertTrue(calling.call(app, "1002", false));
        CallSession taken = CallSession.current();
        await(() -> state().calls.room(taken.roomID()) != null);
        post("/api/signal/accept", bob.getString("imToken"), signal(bob, "invitation"));
        await(() -> taken.status() == CallSession.Status.CONNECTED);
        assertTrue(state().calls.room(taken.roomID()).participants.containsKey("1001"));
        assertFalse(taken.isRemoteJoined());
        JSONObject media = post("/chat/user/rtc/get_token", bob.getString("chatToken"),
                new JSONObject().fluentPut("identity", "1002").fluentPut("room", taken.roomID()));
        Room bobsRoom = LiveKit.INSTANCE.create(app, new LiveKitOverrides(null));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                bobsRoom.connect(media.getString("serverUrl"), media.getString("token"), continuation));
        await(taken::isRemoteJoined);
        bobsRoom.disconnect();
        await(() -> !taken.isRemoteJoined());

        // Off the call screen, the capsule's End ends the call as the screen's own button does.
        Robolectric.buildActivity(CallActivity.class, new Intent(app, CallActivity.class)).setup().get()
                .findViewById(R.id.call_minimize).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View capsule = find(main.getWindow().getDecorView(), v -> OngoingCallCapsuleManager.VIEW_TAG.equals(v.getTag()));
        find(capsule, v -> v instanceof TextView
                && app.getString(R.string.call_capsule_hangup).contentEquals(((TextView) v).getText())).performClick();
        await(() -> taken.endConfirmed() != null);
        assertTrue(taken.endConfirmed());
        assertEquals("ended", state().calls.room(taken.roomID()).state);
        assertFalse(OngoingCallCapsuleManager.getInstance().isShowing());
    }

    @Test
    public void aCustomerServiceAccountAnswersWithTheCameraOff() throws Exception {
        CallCameraPreference.updateCustomerServiceStatus("1001", true);
        invite(login("bob", "bob123"), "video");
        await(() -> CallSession.current() != null);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class,
                new Intent(app, CallActivity.class)).setup().get();
        screen.findViewById(R.id.call_accept).performClick();
        CallSession call = CallSession.current();
        await(() -> call.status() == CallSession.Status.CONNECTED);
        // Time for a camera the call would have started (another user's starts within it).
        long settle = System.currentTimeMillis() + 1_000;
        await(() -> System.currentTimeMillis() > settle);
        assertFalse(call.isCameraEnabled() || call.controller().isCameraEnabled());

        screen.findViewById(R.id.call_camera).performClick();
        await(() -> call.isCameraEnabled() && screen.findViewById(R.id.call_camera).isSelected());
    }

    private State state() {
        return server.state();
    }

    private Intent awaitService() throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) started.set(next);
            return started.get() != null;
        });
        assertEquals(IncomingCallRingingService.class.getName(), started.get().getComponent().getClassName());
        return started.get();
    }

    private String invite(JSONObject from, String mediaType) throws Exception {
        JSONObject invitation = new JSONObject()
                .fluentPut("inviterUserID", from.getString("userID"))
                .fluentPut("inviteeUserIDList", new JSONArray().fluentAdd("1001"))
                .fluentPut("mediaType", mediaType);
        return post("/api/signal/invite", from.getString("imToken"),
                new JSONObject().fluentPut("invitation", invitation)).getString("roomID");
    }

    /** The next signal of that type waiting for the user (others are dropped). */
    private JSONObject signal(JSONObject user, String type) throws Exception {
        for (int i = 0; i < 3; i++) {
            JSONArray signals = post("/api/signal/pull", user.getString("imToken"),
                    new JSONObject().fluentPut("waitMs", 2000)).getJSONArray("signals");
            for (int j = 0; j < signals.size(); j++) {
                if (type.equals(signals.getJSONObject(j).getString("type"))) return signals.getJSONObject(j);
            }
        }
        throw new AssertionError("no " + type + " signal");
    }

    private JSONObject login(String account, String password) throws Exception {
        return post("/chat/account/login", "", new JSONObject().fluentPut("account", account)
                .fluentPut("password", State.md5(password)).fluentPut("platform", 2));
    }

    /** Bob's device: a call to the server's API, its data or an assertion error. */
    private JSONObject post(String path, String token, JSONObject body) throws Exception {
        Request request = new Request.Builder().url("https://" + server.endpoint() + path)
                .header("token", token)
                .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json")))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            JSONObject answer = JSON.parseObject(response.body().string());
            assertEquals(answer.toJSONString(), 0, answer.getIntValue("errCode"));
            return answer.getJSONObject("data");
        }
    }

    /** The first view under {@code view} that {@code match} accepts. */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
