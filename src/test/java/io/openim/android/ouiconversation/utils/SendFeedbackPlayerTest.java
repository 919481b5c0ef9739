package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** The short tone a send gives, when the user's settings and the ringer allow it. */
@RunWith(RobolectricTestRunner.class)
public class SendFeedbackPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> played = new CopyOnWriteArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener =
            (track, audio, format) -> {
                played.add(audio.length + " bytes at " + format.getSampleRate() + " Hz");
                lastHalfPeak = peak(audio, audio.length / 2);
            };
    private volatile int lastHalfPeak;

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(listener);
        // Past the burst window of any earlier tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    /**
     * 65 ms of 16-bit mono at 22.05 kHz, still heard in its second half; a second send within
     * 160 ms gives no second tone.
     */
    @Test
    public void sendPlaysOneToneForABurst() {
        SendFeedbackPlayer.play(app);
        SendFeedbackPlayer.play(app);
        waitForAudio();
        assertEquals(List.of("2866 bytes at 22050 Hz"), played);
        assertTrue(String.valueOf(lastHalfPeak), lastHalfPeak > 1000);
    }

    @Test
    public void soundOffOrSilentRingerPlaysNothing() {
        app.getSharedPreferences("message_notice_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("in_app_sound", false).commit();
        SendFeedbackPlayer.play(app);
        app.getSharedPreferences("message_notice_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("in_app_sound", true).commit();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        SendFeedbackPlayer.play(app);
        waitForAudio();
        assertEquals(List.of(), played);
    }

    /** The loudest 16-bit little-endian sample from byte {@code from} on. */
    private static int peak(byte[] audio, int from) {
        int peak = 0;
        for (int i = from & ~1; i + 1 < audio.length; i += 2) {
            peak = Math.max(peak, Math.abs((short) ((audio[i] & 0xFF) | (audio[i + 1] << 8))));
        }
        return peak;
    }

    /** The tone is made and played on its own thread; gives it time to arrive (or not). */
    private void waitForAudio() {
        long end = System.currentTimeMillis() + 1_000;
        while (played.isEmpty() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
