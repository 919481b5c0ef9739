/*
 * Tracks one card voice message at a time. A Button ties together a card, a message id, an audio
 * source and a render callback. Taps move the state through IDLE, LOADING, PLAYING and PAUSED by
 * way of AuditVoicePlaybackController, and that controller's listener events move it to PLAYING,
 * FAILED or back to IDLE. Taps and listener events share the current button, the state and the
 * saved position, and set pushes each change only to the current button's render callback.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.utils.Constants;

import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Playback state for tappable card voice messages. */
final class AuditCardVoicePlayback {
    enum State { IDLE, LOADING, PLAYING, PAUSED, FAILED }

    final static class Button {
        final Object card; final String id; final String source; final Consumer<State> render;
        Button(Object card, String id, String source, Consumer<State> render) {
            this.card = card;
            this.id = id;
            this.source = source;
            this.render = render;
        }
        /**
         * The card is compared by identity and the id and source by value, so a Button rebuilt for
         * the same card and message still matches.
         */
        boolean matches(Button other) {
            return other != null && card == other.card && Objects.equals(id, other.id)
                    && Objects.equals(source, other.source);
        }
    }

    final BooleanSupplier allowed;
    final Supplier<AuditCardTranscripts.Backend> textBackend;
    private final AuditVoicePlaybackController player; private Button current; private State state = State.IDLE; private float position;

    AuditCardVoicePlayback(BooleanSupplier allowed) {
        this(allowed, AuditVoiceMediaPlayer::new, AuditCardTranscripts.Backend::open);
    }

    AuditCardVoicePlayback(BooleanSupplier allowed, AuditVoicePlaybackController.Factory players,
                            Supplier<AuditCardTranscripts.Backend> textBackend) {
        this.allowed = allowed;
        this.textBackend = textBackend;
        player = new AuditVoicePlaybackController(players, new AuditVoicePlaybackController.Listener() {
            // Permission is checked again when playback starts, since it can be withdrawn during
            // loading; in that case clear stops the player.
            @Override public void started() { if (allowed.getAsBoolean()) set(State.PLAYING); else clear(); }
            @Override public void completed(String id) { clear(); }
            // Zeroing the position makes the next tap after a failure start from the beginning
            // instead of seeking.
            @Override public void failed(String stage, int what, int extra) { AuditCardVoicePlayback.this.position = 0; set(State.FAILED); }
            @Override public void stopped() {}
        });
    }

    /**
     * A matching Button takes the place of current, so later state changes render into the newly
     * bound view; every other button shows IDLE.
     */
    void bind(Button button) { if (button.matches(current)) current = button; button.render.accept(current == button ? state : State.IDLE); }

    void tap(Button button) {
        if (!allowed.getAsBoolean()) { clear(); return; }
        if (button.source == null || button.source.isEmpty()) return;
        // Tapping a different message stops and forgets the old one before adopting the new one.
        // Tapping the same one while it is IDLE, PAUSED or FAILED falls through to play it again.
        if (!button.matches(current)) { clear(); current = button; }
        else if (state == State.PLAYING || state == State.LOADING) {
            // Progress is saved before stopping so that a later resume tap can seek back to it.
            position = player.progress();
            if (state == State.FAILED) return;
            player.stop();
            set(State.PAUSED); return;
        }
        set(State.LOADING);
        player.play(button.id, Constants.resolveAssetUrl(button.source));
        // Seeks only when resuming (position > 0) and only if the controller still holds this id.
        if (position > 0 && player.isCurrent(button.id)) player.seek(position);
    }

    void retain(Object card, BiPredicate<String, String> keepsPlayback) {
        // keepsPlayback decides from the id and source whether the card's updated content still
        // contains the playing message.
        if (current != null && current.card == card && !keepsPlayback.test(current.id, current.source)) clear();
    }

    void leave(Object card) { if (current != null && current.card == card) clear(); }

    void clear() {
        player.stop(); set(State.IDLE); current = null; position = 0;
    }

    private void set(State value) { state = value; if (current != null) current.render.accept(value); }
}
