/*
 * Gives the calling module one fixed entry point to the ongoing-call capsule. Each method forwards
 * to the shared OngoingCallCapsuleManager instance, which is fetched once when this singleton is
 * built. Two calls also reach the floating video window: end tears down both the capsule and the
 * InAppVideoCallWindowManager window, and updateAudioLevel feeds the same level to both. Bind and
 * unbind pass capsule views straight through, and the state queries report whatever the delegate
 * currently holds.
 */
package io.openim.android.ouicalling;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

/** Facade over the shared ongoing-call capsule manager. */
public final class InAppCallBannerManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one delegate.
     */
    private static final InAppCallBannerManager INSTANCE = new InAppCallBannerManager();

    private final OngoingCallCapsuleManager delegate;

    private InAppCallBannerManager() {
        delegate = OngoingCallCapsuleManager.getInstance();
    }

    public static InAppCallBannerManager getInstance() {
        return INSTANCE;
    }

    public void bind(@NonNull OngoingCallCapsuleView view) {
        delegate.bind(view);
    }

    public void unbind(@NonNull OngoingCallCapsuleView view) {
        delegate.unbind(view);
    }

    public void show(@Nullable Runnable onOpenCall, @Nullable Runnable onMicrophone,
                     @Nullable Runnable onSpeaker) {
        delegate.show(onOpenCall, onMicrophone, onSpeaker);
    }

    public void show(@Nullable Runnable onOpenCall, @Nullable Runnable onMicrophone,
                     @Nullable Runnable onSpeaker, boolean videoCall) {
        delegate.show(onOpenCall, onMicrophone, onSpeaker, videoCall);
    }

    public void show(@Nullable Runnable onOpenCall, @Nullable Runnable onMicrophone,
                     @Nullable Runnable onSpeaker, @Nullable Runnable onCamera,
                     @Nullable Runnable onSwitchCamera, boolean videoCall) {
        delegate.show(onOpenCall, onMicrophone, onSpeaker, onCamera, onSwitchCamera, videoCall);
    }

    /**
     * The delegate receives these callbacks in the opposite order, open-call first and decline
     * last, so callers must follow this method's parameter order, not the delegate's.
     */
    public void showIncoming(@Nullable Runnable onDecline, @Nullable Runnable onAccept,
                             @Nullable Runnable onOpenCall) {
        delegate.showIncoming(onOpenCall, onAccept, onDecline);
    }

    public void hide() {
        delegate.hide();
    }

    /**
     * Ends the capsule first and then the floating video window, so one call clears both call
     * surfaces.
     */
    public void end() {
        delegate.end();
        InAppVideoCallWindowManager.getInstance().end();
    }

    public void updatePeer(@Nullable CharSequence peerName, @Nullable String avatarUrl) {
        delegate.updatePeer(peerName, avatarUrl);
    }

    public void updateStatus(@Nullable CharSequence status) {
        delegate.updateStatus(status);
    }

    public void updateMicrophoneEnabled(boolean enabled) {
        delegate.updateMicrophoneEnabled(enabled);
    }

    public void updateSpeakerEnabled(boolean enabled) {
        delegate.updateSpeakerEnabled(enabled);
    }

    public void updateConnected(boolean connected) {
        delegate.updateConnected(connected);
    }

    public void updateVisualState(@NonNull OngoingCallCapsuleView.VisualState visualState) {
        delegate.updateVisualState(visualState);
    }

    /**
     * The same level goes to the capsule and to the video window's audio outline.
     */
    public void updateAudioLevel(float level) {
        delegate.updateAudioLevel(level);
        InAppVideoCallWindowManager.getInstance().updateAudioLevel(level);
    }

    public void updateNetworkWarnings(boolean weakNetwork, boolean poorConnection) {
        delegate.updateNetworkWarnings(weakNetwork, poorConnection);
    }

    public boolean isShowing() {
        return delegate.isShowing();
    }

    public boolean isMicrophoneEnabled() {
        return delegate.isMicrophoneEnabled();
    }

    public boolean isSpeakerEnabled() {
        return delegate.isSpeakerEnabled();
    }
}
