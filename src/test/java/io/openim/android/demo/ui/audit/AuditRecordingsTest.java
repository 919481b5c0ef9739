package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import io.openim.android.demo.R;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;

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

import standin.SharedStandIn;

/** A reviewer downloads the seeded call recordings and plays one from the screen and the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class AuditRecordingsTest {
    private Application app;
    private ServiceController<AuditRecordingPlayerService> service;

    @Before
    public void setUp() throws Exception {
        SharedStandIn.get();
        app = RuntimeEnvironment.getApplication();
        // Robolectric starts no manifest provider (WorkManager's start-up): each test gets its own.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        // The host decodes no audio: every file plays as 3 s of sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @After
    public void tearDown() {
        StandInSession.logout();
    }

    @Test
    public void downloadedRecordingPlaysPausesAndStopsAndACorruptOneIsRefused() throws Exception {
        StandInSession.login("reviewer", "review123");
        ActivityController<AuditRecordingsActivity> screen = Robolectric.buildActivity(AuditRecordingsActivity.class,
                AuditRecordingsActivity.createIntent(app, "si_1002_1005")).setup();
        LinearLayout list = screen.get().findViewById(R.id.auditRecordingsList);
        StandInSession.await(() -> list.getChildCount() == 2);
        View good = list.findViewWithTag("rec-1002-1005-1");
        View corrupt = list.findViewWithTag("rec-1002-1005-2");
        assertEquals("Not downloaded", text(good, R.id.auditRecordingStatus));

        good.findViewById(R.id.auditRecordingAction).performClick();
        StandInSession.await(() -> "Downloaded".equals(text(good, R.id.auditRecordingStatus)));
        assertTrue(AuditRecordingDownloadStore.completedFile(app, "rec-1002-1005-1").isFile());
        // The stored copy of the second recording no longer matches its checksum: nothing is kept.
        corrupt.findViewById(R.id.auditRecordingAction).performClick();
        StandInSession.await(() -> text(corrupt, R.id.auditRecordingStatus).startsWith("Download failed"));
        assertFalse(AuditRecordingDownloadStore.completedFile(app, "rec-1002-1005-2").exists());
        assertFalse(AuditRecordingDownloadStore.partialFile(app, "rec-1002-1005-2").exists());

        assertEquals("Play", text(good, R.id.auditRecordingAction));
        good.findViewById(R.id.auditRecordingAction).performClick();
        service = Robolectric.buildService(AuditRecordingPlayerService.class, startedService()).create();
        service.startCommand(0, 1);
        StandInSession.await(() -> AuditRecordingPlayerService.snapshot().playing);
        View player = screen.get().findViewById(R.id.auditRecordingPlayer);
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals("Playing", text(player, R.id.auditRecordingPlayerStatus));

        // Pause from the notification, resume from the screen.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(882620);
        assertNotNull(notification);
        send(notification.actions[0].actionIntent);
        assertFalse(AuditRecordingPlayerService.snapshot().playing);
        assertEquals("Paused", text(player, R.id.auditRecordingPlayerStatus));
        player.findViewById(R.id.auditRecordingPlayerToggle).performClick();
        deliver();
        assertTrue(AuditRecordingPlayerService.snapshot().playing);

        // The notification opens this screen for the conversation.
        Intent open = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(882620)
                .contentIntent).getSavedIntent();
        assertEquals(AuditRecordingsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("si_1002_1005", open.getStringExtra(AuditRecordingsActivity.EXTRA_CONVERSATION_ID));

        player.findViewById(R.id.auditRecordingPlayerStop).performClick();
        deliver();
        assertFalse(AuditRecordingPlayerService.snapshot().active);
        assertEquals(View.GONE, player.getVisibility());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    /** Runs a notification action the way the system does: as a start of the service. */
    private void send(PendingIntent action) throws Exception {
        action.send();
        deliver();
    }

    private void deliver() {
        service.withIntent(startedService()).startCommand(0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Intent startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service start", intent);
        return intent;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
