// Stand-in for the IM SDK's OnSignalingListener: the call signals another user sent this one.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.SignalingInfo;

public interface OnSignalingListener {
    default void onReceiveNewInvitation(SignalingInfo signalingInfo) {
    }

    default void onInviteeAccepted(SignalingInfo signalingInfo) {
    }

    default void onInviteeRejected(SignalingInfo signalingInfo) {
    }

    default void onInvitationCancelled(SignalingInfo signalingInfo) {
    }

    default void onHangUp(SignalingInfo signalingInfo) {
    }
}
