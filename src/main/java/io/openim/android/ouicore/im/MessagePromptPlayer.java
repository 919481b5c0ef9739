/*
 * Plays the in-app message tone through a lazily created SoundPool that allows one stream. Calls
 * from other threads are reposted to the main looper, so the static fields are read and written
 * only there. Each play needs canPlay to pass and at least 650 ms since the last tone. The first
 * request loads the sound asynchronously and plays it on completion only if the latest request is
 * under 800 ms old.
 */
package io.openim.android.ouicore.im;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.MessageNoticeSettings;

final class MessagePromptPlayer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static SoundPool pool;
    private static int soundId;
    /**
     * True only after a successful load; a failed load resets the pool so the next request builds
     * a new one.
     */
    private static boolean ready;
    /**
     * Time of the latest accepted request. While loading, later requests only move this forward,
     * so the load callback judges freshness by the newest request.
     */
    private static long requestedAt;
    /**
     * elapsedRealtime of the last successful play; 0 means no tone has played yet.
     */
    private static long playedAt;

    private MessagePromptPlayer() {
    }

    static void play() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(MessagePromptPlayer::play);
            return;
        }
        if (!canPlay()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a tone played at 10,000 ms and a request at 10,400 ms gives a 400 ms gap, so
        // the request is dropped.
        if (playedAt > 0 && now - playedAt < 650) {
            return;
        }
        requestedAt = now;
        if (pool == null) {
            pool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            // The callback hops to the main thread, and the identity check ignores completions
            // from a pool that was replaced.
            pool.setOnLoadCompleteListener((loadedPool, sampleId, status) -> MAIN.post(() -> {
                if (pool != loadedPool) {
                    return;
                }
                ready = status == 0;
                if (ready && SystemClock.elapsedRealtime() - requestedAt < 800) {
                    playLoaded();
                }
                if (!ready) {
                    pool.release();
                    pool = null;
                }
            }));
            soundId = pool.load(BaseApp.inst(), R.raw.message_ring, 1);
        } else if (ready) {
            playLoaded();
        }
    }

    /**
     * Rechecks the conditions and the spacing because time may have passed during loading.
     * playedAt changes only when play returns a non-zero stream ID.
     */
    private static void playLoaded() {
        long now = SystemClock.elapsedRealtime();
        if (canPlay() && (playedAt <= 0 || now - playedAt >= 650)
                && pool.play(soundId, 1f, 1f, 1, 0, 1f) != 0) {
            playedAt = now;
            Log.i("PushHealth", "foreground message tone played");
        }
    }

    /**
     * Requires the app in the foreground, in-app sound enabled, normal ringer, audible
     * notification volume, normal audio mode, no music, no active recording, and no Do Not Disturb
     * filter if the notification manager is available. A RuntimeException from these queries
     * counts as not allowed.
     */
    private static boolean canPlay() {
        BaseApp app = BaseApp.inst();
        if (app == null || !app.messagePresentation.isForeground()
                || !MessageNoticeSettings.isInAppSoundEnabled(app)) {
            return false;
        }
        AudioManager audio = (AudioManager) app.getSystemService(
                Context.AUDIO_SERVICE);
        NotificationManager notifications =
                app.getSystemService(NotificationManager.class);
        if (audio == null) {
            return false;
        }
        try {
            return audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL
                    && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
                    && audio.getMode() == AudioManager.MODE_NORMAL
                    && !audio.isMusicActive()
                    && audio.getActiveRecordingConfigurations().isEmpty()
                    && (notifications == null
                    || notifications.getCurrentInterruptionFilter()
                    == NotificationManager.INTERRUPTION_FILTER_ALL);
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
