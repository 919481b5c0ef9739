package io.openim.android.ouicore.services;

import com.alibaba.android.arouter.facade.template.IProvider;

import io.openim.android.sdk.models.SignalingInfo;

/** The call signals of the signed-in user, from the IM SDK or from a push (ARouter provider). */
public interface CallingService extends IProvider {
    void onReceiveNewInvitation(SignalingInfo signalingInfo);

    void onInviteeAccepted(SignalingInfo signalingInfo);

    void onInviteeRejected(SignalingInfo signalingInfo);

    void onInvitationCancelled(SignalingInfo signalingInfo, String reason);

    void onHangup(SignalingInfo signalingInfo);
}
