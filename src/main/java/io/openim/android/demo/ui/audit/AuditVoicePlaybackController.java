/*
 * Plays one voice message at a time through a Player made by the Factory and reports to the
 * Listener. Each play creates a Session that becomes current. Every asynchronous callback and
 * failure path compares its session with current, so events from a replaced or stopped session do
 * nothing. Seek and progress use fractions of the duration, and a seek made before preparation is
 * held in the session.
 */
package io.openim.android.demo.ui.audit;

import java.util.Objects;

/**
 * Owns at most one playback session. stop() detaches the session before
 * releasing its player, so asynchronous callbacks of a stopped session are
 * ignored.
 */
final class AuditVoicePlaybackController {
    interface Player {
        interface Events {
            void prepared();

            void completed();

            void failed(int what, int extra);
        }

        void prepare(String path, Events events) throws Exception;

        int duration();

        int position();

        void seekTo(int milliseconds);

        void start();

        void release();
    }

    interface Factory {
        Player create();
    }

    interface Listener {
        void started();

        /** Called after a session has played to completion and was stopped. */
        default void completed(String messageID) {
        }

        void stopped();

        void failed(String stage, int what, int extra);
    }

    private final Factory factory;
    private final Listener listener;
    /**
     * Null when idle; replaced on every play.
     */
    private Session current;

    AuditVoicePlaybackController(Factory factory, Listener listener) {
        this.factory = factory;
        this.listener = listener;
    }

    boolean isCurrent(String messageID) {
        return current != null && Objects.equals(current.messageID, messageID);
    }

    boolean isPlaying() {
        return current != null && current.playing;
    }

    void play(String messageID, String path) {
        // Stopping first releases any earlier player and reports stopped before the new session
        // starts.
        stop();
        Session session = new Session(messageID);
        // Current is set before create and prepare, so a failure in either still matches the
        // current session and reaches fail.
        current = session;
        try {
            session.player = factory.create();
            session.player.prepare(path, new Player.Events() {
                @Override public void prepared() {
                    onPrepared(session);
                }

                @Override public void completed() {
                    if (current == session) {
                        // stop runs before completed, so the listener sees stopped and then
                        // completed, and isCurrent is already false for that message.
                        stop();
                        listener.completed(session.messageID);
                    }
                }

                @Override public void failed(int what, int extra) {
                    AuditVoicePlaybackController.this.fail(session, "player", what, extra);
                }
            });
        } catch (Exception error) {
            // Exceptions from the factory or from prepare end here with stage prepare and zero
            // codes.
            fail(session, "prepare", 0, 0);
        }
    }

    /**
     * A seek requested before the player is prepared is kept and applied once
     * preparation completes; only the latest request is applied.
     */
    void seek(float fraction) {
        Session session = current;
        if (session == null) return;
        // Out-of-range requests are stored clamped, so -0.2 becomes 0.
        session.pendingSeek = clamp(fraction);
        if (!session.prepared) return;
        try {
            applyPendingSeek(session);
        } catch (RuntimeException seekError) {
            fail(session, "seek", 0, 0);
        }
    }

    /** Playback position as a fraction of the duration, between 0 and 1. */
    float progress() {
        Session session = current;
        if (session == null) return 0f;
        // Before preparation this returns the pending seek, so a requested position is reported at
        // once.
        if (!session.prepared) return session.pendingSeek != null ? session.pendingSeek : 0f;
        try {
            int duration = session.player.duration();
            // A position of 15000 in a duration of 60000 ms gives 0.25; a zero duration gives 0.
            return duration > 0 ? clamp((float) session.player.position() / duration) : 0f;
        } catch (RuntimeException error) {
            fail(session, "progress", 0, 0);
            return 0f;
        }
    }

    void stop() {
        Session session = current;
        if (session == null) return;
        // Current is cleared before release, so any callback raised by release or arriving later
        // fails the current == session test.
        current = null;
        session.playing = false;
        session.prepared = false;
        session.pendingSeek = null;
        try {
            if (session.player != null) session.player.release();
        } catch (RuntimeException ignored) {
            // Best-effort native teardown; any pending callback is now stale.
        }
        // stopped fires on every stop, including those caused by completion or failure, before
        // their own callbacks.
        listener.stopped();
    }

    private void onPrepared(Session session) {
        // A repeated prepared callback is ignored.
        if (current != session || session.prepared) return;
        session.prepared = true;
        try {
            applyPendingSeek(session);
            // The session is rechecked after each player call, so a session stopped during that
            // call is neither started nor reported.
            if (current != session) return;
            session.player.start();
            if (current != session) return;
            session.playing = true;
            listener.started();
        } catch (RuntimeException error) {
            fail(session, "start", 0, 0);
        }
    }

    private void applyPendingSeek(Session session) {
        if (current != session || !session.prepared || session.pendingSeek == null) return;
        float fraction = session.pendingSeek;
        // The pending value is cleared before seeking, so it applies once; 0.25 of 60000 ms seeks
        // to 15000.
        session.pendingSeek = null;
        int duration = session.player.duration();
        if (current == session && duration > 0) session.player.seekTo(Math.round(duration * fraction));
    }

    private void fail(Session session, String stage, int what, int extra) {
        // Failures of a stale session are dropped without notifying the listener.
        if (current != session) return;
        stop();
        listener.failed(stage, what, extra);
    }

    private static float clamp(float value) {
        // NaN becomes 0 and 1.4 becomes 1.
        return Float.isNaN(value) ? 0f : Math.max(0f, Math.min(1f, value));
    }

    private static final class Session {
        final String messageID;
        Player player;
        boolean prepared;
        boolean playing;
        Float pendingSeek;

        Session(String messageID) {
            this.messageID = messageID;
        }
    }
}
