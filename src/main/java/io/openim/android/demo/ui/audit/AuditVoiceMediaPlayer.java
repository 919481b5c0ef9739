/*
 * Adapts one MediaPlayer to the controller's Player interface. prepare sets the listeners, speech
 * audio attributes and data source, then starts asynchronous preparation and reports prepared,
 * completed or failed through the given Events. The other methods pass straight through to the
 * MediaPlayer, which cannot be reused after release.
 */
package io.openim.android.demo.ui.audit;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import io.openim.android.ouicore.diagnostics.MediaDiagnostics;

final class AuditVoiceMediaPlayer implements AuditVoicePlaybackController.Player {
    private final MediaPlayer player = new MediaPlayer();
    private boolean released;

    @Override
    public void prepare(String path, Events events) throws Exception {
        MediaDiagnostics diagnostics = new MediaDiagnostics(path, "voice", "media_playback");
        player.setOnPreparedListener(mediaPlayer -> events.prepared());
        // After release, completion and error events are dropped; otherwise each records one
        // diagnostics outcome before it is forwarded.
        player.setOnCompletionListener(done -> {
            if (!released) {
                diagnostics.success();
                events.completed();
            }
        });
        player.setOnErrorListener((failed, what, extra) -> {
            if (!released) {
                diagnostics.failure("decode_failed");
                events.failed(what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        player.setDataSource(path);
        player.prepareAsync();
    }

    @Override public int duration() {
        return player.getDuration();
    }

    @Override public int position() {
        return player.getCurrentPosition();
    }

    @Override public void seekTo(int milliseconds) {
        player.seekTo(milliseconds);
    }

    @Override public void start() {
        player.start();
    }

    @Override public void release() {
        if (released) return;
        // The flag is set first, so repeated calls return early and late callbacks are ignored;
        // finally releases the player even if clearing a listener throws.
        released = true;
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
        } finally {
            player.release();
        }
    }
}
