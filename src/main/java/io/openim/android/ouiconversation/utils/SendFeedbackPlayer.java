/*
 * Synthesizes a short rising chirp and plays it on a background thread when a send happens, gated
 * by the in-app sound setting, a normal ringer mode and a 160 ms throttle. play() runs the checks
 * on the caller's thread and hands off to playTone(), which builds samples with
 * createSoftConfirmation(), then plays and releases a static AudioTrack. The only shared state is
 * lastPlayAt.
 */
package io.openim.android.ouiconversation.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import io.openim.android.ouicore.utils.MessageNoticeSettings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays a very short synthesized confirmation tone for send events.
 */
public final class SendFeedbackPlayer {

    private static final long MIN_INTERVAL_MS = 160L;
    private static final int SAMPLE_RATE = 22050;
    /**
     * One daemon thread queues tones so they play one after another, and it does not keep the
     * process alive.
     */
    private static final ExecutorService AUDIO_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "app-send-feedback");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Starts at 0; elapsedRealtime() counts from boot, so the first call passes the throttle.
     */
    private static volatile long lastPlayAt;

    private SendFeedbackPlayer() {
    }

    public static void play(Context context) {
        if (context == null || !MessageNoticeSettings.isInAppSoundEnabled(context)) return;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes skip the tone entirely.
        if (audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        long now = SystemClock.elapsedRealtime();
        // Calls within 160 ms of the last accepted one are dropped, not queued.
        if (now - lastPlayAt < MIN_INTERVAL_MS) return;
        lastPlayAt = now;
        AUDIO_EXECUTOR.execute(SendFeedbackPlayer::playTone);
    }

    private static void playTone() {
        AudioTrack track = null;
        try {
            byte[] pcm = createSoftConfirmation();
            // In MODE_STATIC the buffer is sized exactly to the PCM data, and write() must come
            // before play().
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setBufferSizeInBytes(pcm.length)
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .build();
            track.write(pcm, 0, pcm.length);
            track.setVolume(0.22F);
            track.play();
            // play() is asynchronous; give the tone time to play before the track is released.
            SystemClock.sleep(90L);
        } catch (RuntimeException ignored) {
            // Audio playback failures are ignored.
        } finally {
            if (track != null) {
                // stop() can throw on a track that failed to initialize; catching it lets
                // release() still run.
                try {
                    track.stop();
                } catch (RuntimeException ignored) {
                }
                track.release();
            }
        }
    }

    private static byte[] createSoftConfirmation() {
        float durationSeconds = 0.065F;
        float startFrequency = 760F;
        float endFrequency = 1150F;
        // 22050 × 0.065 = 1433.25 rounds to 1433 samples, so the buffer holds 2866 bytes.
        int sampleCount = Math.round(SAMPLE_RATE * durationSeconds);
        byte[] buffer = new byte[sampleCount * 2];
        double normalizer = 1.28;
        double loudness = 0.34;
        for (int i = 0; i < sampleCount; i++) {
            double progress = i / (double) sampleCount;
            // Quarter-sine fade-in reaching full level at progress 0.125, about 179 samples.
            double attack = Math.sin(Math.min(1.0, progress * 8.0) * Math.PI / 2.0);
            double tail = Math.pow(1.0 - progress, 2.4);
            double envelope = attack * tail;
            // Pitch sweeps linearly from 760 Hz to 1150 Hz.
            double frequency = startFrequency + (endFrequency - startFrequency) * progress;
            double phase = 2.0 * Math.PI * frequency * i / SAMPLE_RATE;
            double overtone = 0.28 * Math.sin(2.0 * Math.PI * frequency * 1.52 * i / SAMPLE_RATE);
            // sin + 0.28 overtone peaks at 1.28, so dividing by 1.28 caps the value near 0.34 ×
            // 32767 ≈ 11141, well inside short range.
            double value = envelope * (loudness * Short.MAX_VALUE) * (Math.sin(phase) + overtone) / normalizer;
            short sample = (short) Math.round(value);
            // 16-bit samples are stored low byte first, in little-endian order.
            buffer[i * 2] = (byte) (sample & 0xFF);
            buffer[i * 2 + 1] = (byte) ((sample >> 8) & 0xFF);
        }
        return buffer;
    }
}
