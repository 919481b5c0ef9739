package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.room.Room;
import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicalling.audit.AuditVideoActivity;
import io.openim.android.ouicalling.audit.AuditVideoRenderer;
import io.openim.android.ouicore.StandInSession;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIn;

/** From the audit tab: a conversation's call recordings, and the live monitor of its ongoing call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AuditTabCallsTest {
    private StandIn server;
    private Application app;
    private MainActivity main;
    private ServiceController<AuditRecordingPlayerService> player;
    private final List<Room> participants = new ArrayList<>();

    @Before
    public void openAuditTab() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric starts no manifest provider (WorkManager's start-up).
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        // The host decodes no audio: every file plays as 3 s of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        server = AuditTab.reviewer();
        main = AuditTab.open().get();
    }

    @After
    public void tearDown() {
        AuditMonitorController.stop();
        for (Room room : participants) room.release();
        Room.setRelayOnlyNetwork(false);
        StandInSession.logout();
    }

    @Test
    public void recordingsFromTheRowPlayPauseAndStopAndACorruptOneIsRefused() throws Exception {
        View[] row = new View[1];
        awaitTicking(() -> (row[0] = AuditTab.row(AuditTab.list(main), "Bob", "Service desk")) != null);
        row[0].performLongClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.recordingsAction).performClick();
        AuditRecordingsActivity screen = StandInSession.follow(main, AuditRecordingsActivity.class).get();
        LinearLayout list = screen.findViewById(R.id.auditRecordingsList);
        awaitTicking(() -> list.getChildCount() == 2);
        View good = list.findViewWithTag("rec-1002-1005-1");
        View corrupt = list.findViewWithTag("rec-1002-1005-2");

        good.findViewById(R.id.auditRecordingAction).performClick();
        awaitTicking(() -> "Downloaded".equals(text(good, R.id.auditRecordingStatus)));
        // The stored copy of the second recording no longer matches its checksum: nothing is kept.
        corrupt.findViewById(R.id.auditRecordingAction).performClick();
        awaitTicking(() -> text(corrupt, R.id.auditRecordingStatus).startsWith("Download failed"));
        assertFalse(AuditRecordingDownloadStore.completedFile(app, "rec-1002-1005-2").exists());
        assertFalse(AuditRecordingDownloadStore.partialFile(app, "rec-1002-1005-2").exists());

        good.findViewById(R.id.auditRecordingAction).performClick();
        player = Robolectric.buildService(AuditRecordingPlayerService.class, startedService()).create();
        player.startCommand(0, 1);
        awaitTicking(() -> AuditRecordingPlayerService.snapshot().playing);
        View bar = screen.findViewById(R.id.auditRecordingPlayer);
        assertEquals("Playing", text(bar, R.id.auditRecordingPlayerStatus));

        // Paused from the notification, resumed from the screen, which the notification opens.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(882620);
        notification.actions[0].actionIntent.send();
        deliver();
        assertEquals("Paused", text(bar, R.id.auditRecordingPlayerStatus));
        bar.findViewById(R.id.auditRecordingPlayerToggle).performClick();
        deliver();
        assertTrue(AuditRecordingPlayerService.snapshot().playing);
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(882620)
                .contentIntent).getSavedIntent();
        assertEquals(AuditRecordingsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("si_1002_1005", open.getStringExtra(AuditRecordingsActivity.EXTRA_CONVERSATION_ID));

        bar.findViewById(R.id.auditRecordingPlayerStop).performClick();
        deliver();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(shadowOf(player.get()).isStoppedBySelf());

        // Played again, then closed from the notification.
        good.findViewById(R.id.auditRecordingAction).performClick();
        deliver();
        awaitTicking(() -> AuditRecordingPlayerService.snapshot().playing);
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(882620).actions[1].actionIntent.send();
        deliver();
        assertEquals(View.GONE, bar.getVisibility());
        player.destroy();
    }

    @Test
    public void monitorStartsFromTheCardPausesShowsVideoAndEndsWithTheLease() throws Exception {
        participant("1001");
        participant("1003");
        // The reviewer's network lets media through only by the relay the lease issues.
        Room.setRelayOnlyNetwork(true);
        View[] row = new View[1];
        awaitTicking(() -> (row[0] = AuditTab.row(AuditTab.list(main), "Alice", "Carol")) != null);
        row[0].findViewById(R.id.auditCardCallPlay).performClick();
        awaitTicking(() -> AuditMonitorController.snapshot().getStatus() == AuditMonitorController.Status.PLAYING);
        assertEquals(0, lease().getIntValue("heartbeats"));
        idle(Duration.ofSeconds(10));
        awaitTicking(() -> lease().getIntValue("heartbeats") == 1);

        // The tab's call capsule shows the monitor; its microphone button pauses listening.
        ViewGroup capsule = AuditTab.fragment(main).getView().findViewById(R.id.ongoingCallCapsule);
        assertEquals(View.VISIBLE, capsule.getVisibility());
        AuditTab.find(capsule, "Mic").performClick();
        assertTrue(AuditMonitorController.snapshot().getPaused());
        awaitTicking(() -> lease().getBooleanValue("paused"));
        AuditTab.find(capsule, "Mic").performClick();
        awaitTicking(() -> !lease().getBooleanValue("paused"));

        // A tap on the capsule opens the video, which shows a side's camera and zooms with a pinch.
        capsule.performClick();
        ActivityController<AuditVideoActivity> video = StandInSession.follow(main, AuditVideoActivity.class);
        AuditVideoRenderer primary = video.get().getWindow().getDecorView().findViewWithTag("audit_video_primary");
        assertNotNull(primary.getViewVisibility());
        pinch((View) primary.getParent());
        assertTrue("zoomed " + primary.getScaleX(), primary.getScaleX() > 1.5f);

        // The call ends on the server: the next heartbeat finds no lease and the monitor stops.
        JSONArray calls = server.state().data.getJSONObject("messageAudit").getJSONArray("activeCalls");
        synchronized (server.state()) {
            calls.removeIf(call -> "audit-room-2".equals(((JSONObject) call).getString("roomID")));
        }
        idle(Duration.ofSeconds(10));
        awaitTicking(() -> AuditMonitorController.snapshot().getStatus() == AuditMonitorController.Status.IDLE);
        assertEquals("通话已结束，监听已停止", AuditMonitorController.snapshot().getError());
        assertTrue(video.get().isFinishing());
        assertEquals(View.GONE, capsule.getVisibility());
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
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        JSONObject claims = new JSONObject().fluentPut("sub", userID)
                .fluentPut("video", new JSONObject().fluentPut("room", "audit-room-2"));
        String token = encoder.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + encoder.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8)) + ".sig";
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> room.connect("wss://127.0.0.1", token, continuation));
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> room.getLocalParticipant().setCameraEnabled(true, continuation));
    }

    /** Hands the player the next start the app asked for, as the system does. */
    private void deliver() {
        player.withIntent(startedService()).startCommand(0, 2);
        idle(Duration.ZERO);
    }

    /** The app's next start of the recording player (other services it starts are passed over). */
    private Intent startedService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
            assertNotNull("no service start", intent);
        } while (!AuditRecordingPlayerService.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Two fingers moving apart from 100 px to 300 px. */
    private static void pinch(View view) {
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, 200, 200));
        view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, 200, 200));
        for (int step = 1; step <= 10; step++) {
            view.dispatchTouchEvent(event(down + step * 10, MotionEvent.ACTION_MOVE, 2, 200 - step * 10, 200 + step * 10));
        }
        view.dispatchTouchEvent(event(down + 120, MotionEvent.ACTION_POINTER_UP | second, 2, 100, 300));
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

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
