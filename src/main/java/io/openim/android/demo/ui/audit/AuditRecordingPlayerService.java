/*
 * Plays one downloaded audit recording in a foreground service with a notification, a media
 * session and audio focus. Callers use the static play, toggle and stop methods, which send
 * intents that onStartCommand turns into a prepare, a pause or resume, or a stop; the
 * notification's buttons and the media session callbacks drive the same paths. Every state change
 * goes through publish, which replaces the static snapshot and calls each registered listener, so
 * screens can follow playback without binding. Only files whose canonical path lies inside the
 * download store's directory are played, and stopping releases the player and focus, publishes an
 * inactive state and ends the service.
 */
package io.openim.android.demo.ui.audit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicore.R;

import java.io.File;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class AuditRecordingPlayerService extends Service {
    /**
     * active is true while the service holds a recording and playing while audio runs; publish
     * fills the three text fields with trimmed, non-null text.
     */
    public static final class Snapshot {
        public boolean active;
        public boolean playing;
        public String title = "";
        public String conversationID = "";
        public String error = "";
    }

    public interface Listener {
        void onRecordingPlayerChanged(Snapshot snapshot);
    }

    private static final String ACTION_PLAY = "audit_recording.play";
    private static final String ACTION_TOGGLE = "audit_recording.toggle";
    private static final String ACTION_STOP = "audit_recording.stop";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONVERSATION = "conversation";
    private static final String CHANNEL_ID = "audit_recording_playback";
    private static final int NOTIFICATION_ID = 882620;
    /**
     * Static and copy-on-write, so listeners can be added or removed from another thread, or from
     * inside a callback, while publish iterates.
     */
    private static final Set<Listener> LISTENERS = new CopyOnWriteArraySet<>();
    /**
     * Replaced whole by publish and never edited in place; volatile lets any thread read the
     * latest instance through snapshot().
     */
    private static volatile Snapshot snapshot = new Snapshot();

    private MediaPlayer player;
    private MediaSession mediaSession;
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * Permanent and transient focus loss pause playback; other focus changes are not handled here.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = focusChange -> {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) pausePlayback();
    };

    /**
     * The new listener gets the current snapshot at once, so it can draw its state without waiting
     * for the next change.
     */
    public static void addListener(Listener listener) {
        LISTENERS.add(listener);
        listener.onRecordingPlayerChanged(snapshot);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * A missing or non-file argument is dropped before any intent is sent. If live call monitoring
     * is playing, it is paused first so the two do not play at once.
     */
    public static void play(Context context, File file, String title, String conversationID) {
        if (file == null || !file.isFile()) return;
        if (AuditMonitorController.snapshot().getStatus() == AuditMonitorController.Status.PLAYING) {
            AuditMonitorController.togglePause();
        }
        Intent intent = new Intent(context, AuditRecordingPlayerService.class)
                .setAction(ACTION_PLAY)
                .putExtra(EXTRA_PATH, file.getAbsolutePath())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONVERSATION, conversationID);
        // A foreground-service start must be followed by startForeground; onStartCommand does this
        // even when it rejects the file and stops itself.
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * A plain start is used; with no prepared player the toggle does nothing.
     */
    public static void toggle(Context context) {
        context.startService(new Intent(context, AuditRecordingPlayerService.class)
                .setAction(ACTION_TOGGLE));
    }

    /**
     * If the system refuses the start with a runtime exception, the service is stopped directly
     * instead.
     */
    public static void stop(Context context) {
        try {
            context.startService(new Intent(context, AuditRecordingPlayerService.class)
                    .setAction(ACTION_STOP));
        } catch (RuntimeException error) {
            context.stopService(new Intent(context, AuditRecordingPlayerService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createChannel();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Media buttons and system media controls reach the same resume, pause and stop methods
        // through this session.
        mediaSession = new MediaSession(this, "AuditRecording");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                resumePlayback();
            }

            @Override
            public void onPause() {
                pausePlayback();
            }

            @Override
            public void onStop() {
                stopPlayback();
            }
        });
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // A null intent is handled as a stop.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        if (ACTION_STOP.equals(action)) {
            stopPlayback();
            return START_NOT_STICKY;
        }
        if (ACTION_TOGGLE.equals(action)) {
            if (player != null && player.isPlaying()) pausePlayback();
            else resumePlayback();
            return START_NOT_STICKY;
        }
        // Any other action, ACTION_PLAY included, is treated as a play request.
        String path = intent.getStringExtra(EXTRA_PATH);
        String title = value(intent.getStringExtra(EXTRA_TITLE));
        String conversationID = value(intent.getStringExtra(EXTRA_CONVERSATION));
        File file = path == null ? null : new File(path);
        // A rejected file publishes an inactive state with an error text, and stopForeground then
        // removes the notification just posted.
        if (!isAuthorizedLocalFile(file)) {
            publish(false, false, title, conversationID, "录音文件无效");
            startForegroundCompat(buildNotification());
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Published before the notification is built because buildNotification reads the title and
        // conversation from the snapshot.
        publish(true, false, title, conversationID, "");
        startForegroundCompat(buildNotification());
        prepare(file);
        return START_NOT_STICKY;
    }

    /**
     * Any previous player is released first, so a new play request replaces the current recording.
     * Preparation is asynchronous; when it completes, focus is requested, playback starts and the
     * snapshot turns to playing while keeping the title and conversation published in
     * onStartCommand. A setup or playback error leaves the service active with an error text,
     * which the notification shows.
     */
    private void prepare(File file) {
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(mediaPlayer -> {
                requestAudioFocus();
                mediaPlayer.start();
                publish(true, true, snapshot.title, snapshot.conversationID, "");
                refreshNotification();
            });
            // Reaching the end of the recording stops the whole service.
            player.setOnCompletionListener(mediaPlayer -> stopPlayback());
            player.setOnErrorListener((mediaPlayer, what, extra) -> {
                publish(true, false, snapshot.title, snapshot.conversationID, "播放失败");
                refreshNotification();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener, which would stop the service.
                return true;
            });
            player.prepareAsync();
        } catch (Exception error) {
            publish(true, false, snapshot.title, snapshot.conversationID, "播放失败");
            refreshNotification();
        }
    }

    /**
     * Focus is requested before every start; a start in a state the player rejects throws, is
     * ignored, and leaves the snapshot unchanged.
     */
    private void resumePlayback() {
        if (player == null) return;
        try {
            requestAudioFocus();
            player.start();
            publish(true, true, snapshot.title, snapshot.conversationID, "");
            refreshNotification();
        } catch (RuntimeException ignored) {
        }
    }

    private void pausePlayback() {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.pause();
        } catch (RuntimeException ignored) {
        }
        // Publishes the paused state even if pause threw, keeping any error text already shown.
        publish(true, false, snapshot.title, snapshot.conversationID, snapshot.error);
        refreshNotification();
    }

    /**
     * Reached from ACTION_STOP, the media session, completion and the notification's close button;
     * onDestroy publishes the same empty state again.
     */
    private void stopPlayback() {
        releasePlayer();
        abandonAudioFocus();
        publish(false, false, "", "", "");
        stopForeground(true);
        stopSelf();
    }

    /**
     * Tapping the notification opens the recordings screen for the current conversation, and the
     * two buttons send ACTION_TOGGLE and ACTION_STOP back to this service. Each PendingIntent has
     * its own request code, and FLAG_IMMUTABLE is required for PendingIntents on recent Android
     * versions.
     */
    private Notification buildNotification() {
        Intent openIntent = new Intent(this, AuditRecordingsActivity.class)
                .putExtra(AuditRecordingsActivity.EXTRA_CONVERSATION_ID, snapshot.conversationID)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent openPending = PendingIntent.getActivity(this, NOTIFICATION_ID + 1, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent togglePending = PendingIntent.getService(this, NOTIFICATION_ID + 2,
                new Intent(this, AuditRecordingPlayerService.class).setAction(ACTION_TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopPending = PendingIntent.getService(this, NOTIFICATION_ID + 3,
                new Intent(this, AuditRecordingPlayerService.class).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = TextUtils.isEmpty(snapshot.title) ? "审核录音" : snapshot.title;
        // An error text takes priority over the playing or paused label.
        String text = !TextUtils.isEmpty(snapshot.error) ? snapshot.error
                : snapshot.playing ? "正在播放" : "已暂停";
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_message)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openPending)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(snapshot.playing ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        snapshot.playing ? "暂停" : "继续", togglePending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", stopPending)
                .build();
    }

    /**
     * The notification is re-posted only while the snapshot is active, so a change published after
     * a stop does not bring it back; the media session state is updated either way.
     */
    private void refreshNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null && snapshot.active) {
            manager.notify(NOTIFICATION_ID, buildNotification());
        }
        updateMediaSession();
    }

    private void updateMediaSession() {
        if (mediaSession == null) return;
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
        // Position is reported as unknown; only the play state and the supported actions are
        // published.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(snapshot.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                .build());
    }

    /**
     * From Android 10 the media-playback service type is passed to startForeground.
     */
    private void startForegroundCompat(Notification notification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * On Android 8 and later, one AudioFocusRequest is built lazily and reused until
     * abandonAudioFocus clears it; earlier versions use the listener-based call.
     */
    private void requestAudioFocus() {
        if (audioManager == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
            }
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest != null) audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
        // Cleared so the next requestAudioFocus builds a fresh request.
        focusRequest = null;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
     * keeps a sibling folder whose name merely starts with the directory's name, such as
     * "recordings2" next to "recordings", from matching. Any error rejects the file.
     */
    private boolean isAuthorizedLocalFile(File file) {
        try {
            return file != null && file.isFile()
                    && file.getCanonicalPath().startsWith(
                    AuditRecordingDownloadStore.directory(this).getCanonicalPath() + File.separator);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * stop can throw when the player was never prepared; the error is ignored and release still
     * runs.
     */
    private void releasePlayer() {
        if (player == null) return;
        try {
            player.stop();
        } catch (RuntimeException ignored) {
        }
        player.release();
        player = null;
    }

    /**
     * Builds a new Snapshot with trimmed, non-null text, swaps it in, then calls each listener
     * synchronously on the caller's thread.
     */
    private static void publish(boolean active, boolean playing, String title,
                                String conversationID, String error) {
        Snapshot next = new Snapshot();
        next.active = active;
        next.playing = playing;
        next.title = value(title);
        next.conversationID = value(conversationID);
        next.error = value(error);
        snapshot = next;
        for (Listener listener : LISTENERS) listener.onRecordingPlayerChanged(next);
    }

    private void createChannel() {
        // Channels exist only from Android 8; an existing channel is left as it is, so changed
        // settings here do not reach devices where it was already created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "审核录音播放",
                NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        if (mediaSession != null) mediaSession.release();
        publish(false, false, "", "", "");
        super.onDestroy();
    }

    private static String value(String text) {
        return text == null ? "" : text.trim();
    }

    /**
     * Returns the last published state; any thread may call it.
     */
    public static Snapshot snapshot() {
        return snapshot;
    }
}
