package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The reviewer's own call pauses the live monitor, which resumes when that call ends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class AuditMonitorTest {
    @After
    public void tearDown() {
        AuditMonitorController.stop();
        StandInSession.logout();
    }

    @Test
    public void ownPhoneCallPausesTheMonitorUntilItEnds() throws Exception {
        AuditTab.reviewer();
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        repository.refreshCapabilities();
        StandInSession.await(() -> repository.capabilities.val() != null);
        AuditMonitorController.start("audit-room-2", 1700000810000L, "si_1001_1003");
        StandInSession.await(() -> AuditMonitorController.snapshot().getStatus() == AuditMonitorController.Status.PLAYING);

        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AuditMonitorController.snapshot().getPaused());
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(AuditMonitorController.Status.PLAYING, AuditMonitorController.snapshot().getStatus());
    }
}
