package io.openim.android.ouicore.services;

import com.alibaba.android.arouter.facade.template.IProvider;

import io.openim.android.sdk.models.SignalingInfo;

/**
 * TEMP (push issue): the call service the push router finds through ARouter at
 * /CallingService/CallingServiceImp, with only the signals the router hands it. The calls issue
 * writes the real interface and its implementation; this file gives way to theirs at merge.
 */
public interface CallingService extends IProvider {
    void onReceiveNewInvitation(SignalingInfo signalingInfo);

    void onInviteeAccepted(SignalingInfo signalingInfo);

    void onInviteeRejected(SignalingInfo signalingInfo);

    void onInvitationCancelled(SignalingInfo signalingInfo, String reason);

    void onHangup(SignalingInfo signalingInfo);
}
