package io.openim.android.ouicalling;

import android.content.Context;
import android.content.Intent;

import com.alibaba.android.arouter.facade.annotation.Route;

import io.openim.android.ouicalling.vm.CallSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnSignalingListener;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * The app's calls: it places them, hears the call signals of the IM SDK (and of pushes, through
 * {@link CallingService}), rings for invitations and opens the call screen.
 */
@Route(path = "/CallingService/CallingServiceImp")
public class CallingServiceImp implements CallingService {
    private static final String TAG = "CallingServiceImp";

    /** Registers for the IM SDK's call signals; the provider lives as long as the process. */
    @Override
    public void init(Context context) {
        OpenIMClient.getInstance().signalingManager.setSignalingListener(new OnSignalingListener() {
            @Override
            public void onReceiveNewInvitation(SignalingInfo signalingInfo) {
                CallingServiceImp.this.onReceiveNewInvitation(signalingInfo);
            }

            @Override
            public void onInviteeAccepted(SignalingInfo signalingInfo) {
                CallingServiceImp.this.onInviteeAccepted(signalingInfo);
            }

            @Override
            public void onInviteeRejected(SignalingInfo signalingInfo) {
                CallingServiceImp.this.onInviteeRejected(signalingInfo);
            }

            @Override
            public void onInvitationCancelled(SignalingInfo signalingInfo) {
                CallingServiceImp.this.onInvitationCancelled(signalingInfo, signalingInfo.getReason());
            }

            @Override
            public void onHangUp(SignalingInfo signalingInfo) {
                CallingServiceImp.this.onHangup(signalingInfo);
            }
        });
    }

    /** Whether a call rings or runs. */
    public boolean isCalling() {
        return CallSession.current() != null;
    }

    /** Calls a user and opens the call screen; false while another call is in progress. */
    public boolean call(Context from, String peerUserID, boolean video) {
        CallSession session = CallSession.place(from, peerUserID, video);
        if (session == null) return false;
        Intent intent = new Intent(from, CallActivity.class);
        if (!(from instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        from.startActivity(intent);
        return true;
    }

    @Override
    public void onReceiveNewInvitation(SignalingInfo signalingInfo) {
        CallSession session = CallSession.receive(BaseApp.inst(), signalingInfo);
        if (session == null) {
            L.w(TAG, "invitation ignored");
            return;
        }
        // Rings once the session's look-up of the caller answered, so the notification names them.
        session.addObserver(new CallSession.Observer() {
            @Override
            public void onCallChanged(CallSession call) {
                call.removeObserver(this);
                if (call.status() == CallSession.Status.INCOMING) {
                    IncomingCallRingingService.start(BaseApp.inst(), call.signalingInfo(), call.peerName());
                }
            }
        });
    }

    @Override
    public void onInviteeAccepted(SignalingInfo signalingInfo) {
        CallSession session = CallSession.current();
        if (session != null) session.onInviteeAccepted(signalingInfo);
    }

    @Override
    public void onInviteeRejected(SignalingInfo signalingInfo) {
        CallSession session = CallSession.current();
        if (session != null) session.onInviteeRejected(signalingInfo);
    }

    @Override
    public void onInvitationCancelled(SignalingInfo signalingInfo, String reason) {
        String roomID = signalingInfo == null || signalingInfo.getInvitation() == null
                ? null : signalingInfo.getInvitation().getRoomID();
        IncomingCallRingingService.stop(BaseApp.inst(), roomID, "cancelled");
        CallSession session = CallSession.current();
        if (session != null) session.onInvitationCancelled(signalingInfo, reason);
    }

    @Override
    public void onHangup(SignalingInfo signalingInfo) {
        CallSession session = CallSession.current();
        if (session != null) session.onHangup(signalingInfo);
    }
}
