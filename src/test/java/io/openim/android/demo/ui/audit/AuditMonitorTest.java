package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.room.Room;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicalling.audit.AuditVideoActivity;
import io.openim.android.ouicalling.audit.AuditVideoRenderer;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.SharedStandIn;
import standin.StandIn;

/** A reviewer monitors the seeded ongoing video call from its audit card, under a server lease. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class AuditMonitorTest {
    private StandIn server;
    private Application app;
    private final List<Room> participants = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SharedStandIn.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AuditMonitorController.stop();
        for (Room room : participants) room.release();
        StandInSession.logout();
    }

    @Test
    public void monitorHoldsItsLeasePausesShowsVideoAndEndsWithTheCall() throws Exception {
        // The two users of the seeded call are in its room with their cameras on.
        participant("1001");
        participant("1003");
        StandInSession.login("reviewer", "review123");
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        repository.refreshCapabilities();
        StandInSession.await(() -> repository.capabilities.val() != null);
        AtomicReference<CustomerServiceRepository.AuditConversation> row = new AtomicReference<>();
        repository.listAuditConversations("1003", null, 50, new CustomerServiceRepository.Callback<
                CustomerServiceRepository.AuditConversationPage>() {
            @Override
            public void onSuccess(CustomerServiceRepository.AuditConversationPage page) {
                for (CustomerServiceRepository.AuditConversation item : page.conversations) {
                    if ("si_1001_1003".equals(item.conversationID)) row.set(item);
                }
            }

            @Override
            public void onError(int code, String message) {
                throw new AssertionError(message);
            }
        });
        StandInSession.await(() -> row.get() != null);

        // The card's call button starts the monitor as the audit list does.
        View callPlay = new View(app);
        CustomerServiceRepository.AuditConversation item = row.get();
        AuditCardCallPlay.bind(callPlay, item, () -> repository.capabilities.val().canMonitorAuditCalls(),
                room -> AuditMonitorController.start(room, item.activeCall.startedAt, item.conversationID));
        assertEquals(View.VISIBLE, callPlay.getVisibility());
        callPlay.performClick();
        StandInSession.await(() -> AuditMonitorController.snapshot().getStatus() == AuditMonitorController.Status.PLAYING);
        AuditMonitorController.State state = AuditMonitorController.snapshot();
        assertEquals("audit-room-2", state.getRoomID());
        assertTrue(state.getVideoMonitorSupported());
        assertEquals(0, lease().getIntValue("heartbeats"));

        // The heartbeat renews the lease.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        StandInSession.await(() -> lease().getIntValue("heartbeats") == 1);

        // Pausing is told to the server; the reviewer's own (phone) call pauses and then resumes it.
        AuditMonitorController.togglePause();
        assertEquals(AuditMonitorController.Status.PAUSED, AuditMonitorController.snapshot().getStatus());
        StandInSession.await(() -> lease().getBooleanValue("paused"));
        AuditMonitorController.togglePause();
        StandInSession.await(() -> !lease().getBooleanValue("paused"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AuditMonitorController.snapshot().getPaused());
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(AuditMonitorController.Status.PLAYING, AuditMonitorController.snapshot().getStatus());

        // The video screen shows a side's camera and zooms with a pinch.
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        AuditMonitorController.openVideo(host);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertNotNull(opened);
        ActivityController<AuditVideoActivity> video = Robolectric.buildActivity(AuditVideoActivity.class, opened).setup();
        View decor = video.get().getWindow().getDecorView();
        AuditVideoRenderer primary = decor.findViewWithTag("audit_video_primary");
        assertNotNull(primary.getViewVisibility());
        pinch((View) primary.getParent());
        assertTrue("zoomed " + primary.getScaleX(), primary.getScaleX() > 1.5f);

        // The call ends on the server: the next heartbeat finds no lease and the monitor stops.
        JSONArray calls = server.state().data.getJSONObject("messageAudit").getJSONArray("activeCalls");
        JSONObject call = null;
        synchronized (server.state()) {
            for (int i = 0; i < calls.size(); i++) {
                if ("audit-room-2".equals(calls.getJSONObject(i).getString("roomID"))) call = calls.getJSONObject(i);
            }
            calls.remove(call);
        }
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            StandInSession.await(() -> AuditMonitorController.snapshot().getStatus() == AuditMonitorController.Status.IDLE);
            assertEquals("通话已结束，监听已停止", AuditMonitorController.snapshot().getError());
            assertTrue(video.get().isFinishing());
        } finally {
            synchronized (server.state()) {
                calls.add(call);
            }
        }
    }

    private JSONObject lease() {
        synchronized (server.state()) {
            JSONArray leases = server.state().data.getJSONObject("auditMonitor").getJSONArray("leases");
            assertEquals(1, leases.size());
            return leases.getJSONObject(0).clone();
        }
    }

    /** Joins the monitored room as userID and turns the camera on. */
    private void participant(String userID) throws InterruptedException {
        Room room = LiveKit.INSTANCE.create(app, new LiveKitOverrides(null));
        participants.add(room);
        String token = jwt(userID, "audit-room-2");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> room.connect("wss://127.0.0.1", token, continuation));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> room.getLocalParticipant().setCameraEnabled(true, continuation));
    }

    private static String jwt(String identity, String roomName) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        JSONObject claims = new JSONObject().fluentPut("sub", identity)
                .fluentPut("video", new JSONObject().fluentPut("room", roomName));
        return encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Two fingers moving apart from 100 px to 300 px. */
    private static void pinch(View view) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, 200, 200));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200, 200));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(event(down + step * 10, MotionEvent.ACTION_MOVE, 2, 200 - step * 10, 200 + step * 10));
        }
        view.dispatchTouchEvent(event(down + 120, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 100, 300));
        view.dispatchTouchEvent(event(down + 130, MotionEvent.ACTION_UP, 1, 100, 300));
    }

    /** Pointer 0 at (x0, 300) and, with two pointers, pointer 1 at (x1 + 100, 300). */
    private static MotionEvent event(long down, int action, int pointers, float x0, float x1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1 + 100;
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, down, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0,
                android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
