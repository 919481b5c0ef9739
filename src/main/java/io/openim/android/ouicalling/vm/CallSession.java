package io.openim.android.ouicalling.vm;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import io.livekit.android.renderer.TextureViewRenderer;
import io.openim.android.ouicalling.InAppCallBannerManager;
import io.openim.android.ouicalling.livekit.CallTerminalConfirmation;
import io.openim.android.ouicalling.livekit.InterruptedCall;
import io.openim.android.ouicalling.livekit.LiveKitVoiceController;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallTerminalStateStore;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.InvitationInfo;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.SignalingCertificate;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * The one call of this process: its invitation, where it stands (ringing, connecting, connected,
 * ended), the LiveKit controller that carries its media, and the microphone, speaker and camera
 * choices. Screens and the capsule observe it; everything runs on the main thread.
 */
public final class CallSession {
    public enum Status { OUTGOING, INCOMING, CONNECTING, CONNECTED, ENDED }

    public interface Observer {
        void onCallChanged(CallSession session);
    }

    private static final String TAG = "CallSession";
    /** Network warnings show after 2 s of a poor link and clear after 3 s of a good one. */
    private static final long WARNING_MS = 2_000L;
    private static final long RECOVERY_MS = 3_000L;
    private static CallSession current;

    private final Context context;
    private final SignalingInfo signalingInfo;
    private final String selfUserID;
    private final String peerUserID;
    private final boolean caller;
    private final boolean video;
    private final List<Observer> observers = new ArrayList<>();
    private final NetworkStateConfirmation networkState =
            new NetworkStateConfirmation(WARNING_MS, RECOVERY_MS);
    private Status status;
    private String peerName;
    private String peerFaceURL = "";
    private String endReason = "";
    private LiveKitVoiceController controller;
    private boolean microphoneEnabled = true;
    private boolean speakerEnabled;
    private boolean cameraEnabled;
    /** The camera the user asked for; cameraEnabled is what the call publishes. */
    private boolean cameraWanted;
    private boolean frontCamera = true;
    private boolean remoteJoined;
    private int networkWarning;
    private long connectedAt;
    /** Null until the server was asked whether the ended call ended there too. */
    private Boolean endConfirmed;

    private CallSession(Context context, SignalingInfo signalingInfo, boolean caller) {
        this.context = context.getApplicationContext();
        this.signalingInfo = signalingInfo;
        this.caller = caller;
        InvitationInfo invitation = signalingInfo.getInvitation();
        selfUserID = caller ? invitation.getInviterUserID() : invitation.getInviteeUserIDList().get(0);
        peerUserID = caller ? invitation.getInviteeUserIDList().get(0) : invitation.getInviterUserID();
        video = "video".equals(invitation.getMediaType());
        speakerEnabled = video;
        // The account's camera policy: customer service accounts start with the camera off.
        cameraWanted = video && CallCameraPreference.isCameraAllowedForCurrentUser();
        peerName = peerUserID;
        status = caller ? Status.OUTGOING : Status.INCOMING;
    }

    /** The call in progress, or null. */
    public static CallSession current() {
        CallSession session = current;
        return session == null || session.status == Status.ENDED ? null : session;
    }

    /** The latest call, ended or not. */
    public static CallSession latest() {
        return current;
    }

    /**
     * Invites a user to a call; the session starts ringing out once the server took the
     * invitation, or ends when it refused it. Null while another call is in progress.
     */
    public static CallSession place(Context context, String peerUserID, boolean video) {
        String self = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        if (current() != null || self == null || self.isEmpty() || peerUserID == null
                || peerUserID.isEmpty() || peerUserID.equals(self)) return null;
        InvitationInfo invitation = new InvitationInfo();
        invitation.setRoomID(UUID.randomUUID().toString());
        invitation.setInviterUserID(self);
        invitation.setInviteeUserIDList(Collections.singletonList(peerUserID));
        invitation.setMediaType(video ? "video" : "audio");
        invitation.setSessionType(1);
        invitation.setTimeout(60);
        SignalingInfo info = new SignalingInfo();
        info.setInvitation(invitation);
        CallSession session = new CallSession(context, info, true);
        current = session;
        session.loadPeer();
        OpenIMClient.getInstance().signalingManager.signalingInvite(new OnBase<SignalingCertificate>() {
            @Override
            public void onError(int code, String error) {
                L.e(TAG, "invite failed code=" + code + ", error=" + error);
                session.finish("invite_failed");
            }
        }, info);
        return session;
    }

    /**
     * An invitation from another user; null when it is not for the signed-in user, its room
     * already ended, or another call is in progress.
     */
    public static CallSession receive(Context context, SignalingInfo info) {
        InvitationInfo invitation = info == null ? null : info.getInvitation();
        String self = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        if (invitation == null || invitation.getRoomID() == null
                || invitation.getInviteeUserIDList() == null
                || !invitation.getInviteeUserIDList().contains(self)
                || CallTerminalStateStore.isTerminated(invitation.getRoomID())) return null;
        CallSession active = current();
        if (active != null) return active.roomID().equals(invitation.getRoomID()) ? active : null;
        InvitationInfo own = new InvitationInfo();
        own.setRoomID(invitation.getRoomID());
        own.setInviterUserID(invitation.getInviterUserID());
        own.setInviteeUserIDList(Collections.singletonList(self));
        own.setMediaType(invitation.getMediaType());
        own.setSessionType(invitation.getSessionType());
        SignalingInfo mine = new SignalingInfo();
        mine.setInvitation(own);
        CallSession session = new CallSession(context, mine, false);
        current = session;
        session.loadPeer();
        return session;
    }

    public void addObserver(Observer observer) {
        if (!observers.contains(observer)) observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** The callee takes the call and joins its room. */
    public void accept() {
        if (status != Status.INCOMING) return;
        status = Status.CONNECTING;
        changed();
        OpenIMClient.getInstance().signalingManager.signalingAccept(new OnBase<SignalingCertificate>() {
            @Override
            public void onError(int code, String error) {
                L.e(TAG, "accept failed code=" + code + ", error=" + error);
                finish("accept_failed");
            }

            @Override
            public void onSuccess(SignalingCertificate data) {
                if (status == Status.ENDED) return;
                join();
            }
        }, signalingInfo);
    }

    /** The callee declines the ringing call. */
    public void reject() {
        if (status != Status.INCOMING) return;
        OpenIMClient.getInstance().signalingManager.signalingReject(null, signalingInfo);
        finish("reject");
    }

    /**
     * Ends the call from this side: a ringing outgoing call is cancelled, a ringing incoming one
     * rejected, an accepted one hung up and confirmed ended at the server.
     */
    public void hangUp() {
        switch (status) {
            case OUTGOING:
                signalingInfo.setReason("cancel");
                OpenIMClient.getInstance().signalingManager.signalingCancel(null, signalingInfo);
                finish("cancel");
                break;
            case INCOMING:
                reject();
                break;
            case CONNECTING:
            case CONNECTED:
                OpenIMClient.getInstance().signalingManager.signalingHungUp(new OnBase<SignalingCertificate>() {
                    @Override
                    public void onError(int code, String error) {
                        confirmEnd();
                    }

                    @Override
                    public void onSuccess(SignalingCertificate data) {
                        confirmEnd();
                    }
                }, signalingInfo);
                finish("hangup");
                break;
            default:
                break;
        }
    }

    /** The invitee took the call this side placed. */
    public void onInviteeAccepted(SignalingInfo info) {
        if (!sameRoom(info) || status != Status.OUTGOING) return;
        status = Status.CONNECTING;
        changed();
        join();
    }

    public void onInviteeRejected(SignalingInfo info) {
        if (sameRoom(info) && status == Status.OUTGOING) finish("rejected");
    }

    public void onInvitationCancelled(SignalingInfo info, String reason) {
        if (sameRoom(info) && status == Status.INCOMING) {
            finish(reason == null || reason.isEmpty() ? "cancelled" : reason);
        }
    }

    public void onHangup(SignalingInfo info) {
        if (!sameRoom(info) || status == Status.ENDED) return;
        finish("remote_hangup");
        confirmEnd();
    }

    public void setMicrophoneEnabled(boolean enabled) {
        microphoneEnabled = enabled;
        changed();
        if (controller == null) return;
        controller.setMicrophoneEnabled(enabled, new LiveKitVoiceController.MicrophoneActionCallback() {
            @Override
            public void onSuccess(boolean value) {
                microphoneEnabled = value;
                changed();
            }

            @Override
            public void onError(String error) {
                microphoneEnabled = !enabled;
                changed();
            }
        });
    }

    public void setSpeakerEnabled(boolean enabled) {
        speakerEnabled = enabled;
        if (controller != null) controller.setSpeakerEnabled(enabled);
        changed();
    }

    public void setCameraEnabled(boolean enabled) {
        cameraWanted = enabled;
        if (controller != null) controller.setCameraEnabled(enabled, cameraCallback());
    }

    public void switchCamera() {
        if (controller != null) controller.switchCamera(cameraCallback());
    }

    /** The screen's video views; the remote one shows the peer, the local one the camera. */
    public void attachRenderers(TextureViewRenderer local, TextureViewRenderer remote) {
        if (controller != null) controller.attachVideoRenderers(local, remote);
    }

    public void detachRenderers() {
        if (controller != null) controller.detachVideoRenderers();
    }

    public Status status() {
        return status;
    }

    public String roomID() {
        return signalingInfo.getInvitation().getRoomID();
    }

    public SignalingInfo signalingInfo() {
        return signalingInfo;
    }

    public boolean isCaller() {
        return caller;
    }

    public boolean isVideo() {
        return video;
    }

    public String peerUserID() {
        return peerUserID;
    }

    public String peerName() {
        return peerName;
    }

    public String peerFaceURL() {
        return peerFaceURL;
    }

    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public boolean isCameraEnabled() {
        return cameraEnabled;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isRemoteJoined() {
        return remoteJoined;
    }

    /** 0 no warning, 1 a weak network, 2 a lost one. */
    public int networkWarning() {
        return networkWarning;
    }

    /** elapsedRealtime when the call connected, 0 before. */
    public long connectedAt() {
        return connectedAt;
    }

    public String endReason() {
        return endReason;
    }

    /** Whether the server confirmed the end; null while not asked or not answered. */
    public Boolean endConfirmed() {
        return endConfirmed;
    }

    public LiveKitVoiceController controller() {
        return controller;
    }

    private void join() {
        controller = new LiveKitVoiceController(context, new LiveKitVoiceController.Listener() {
            @Override
            public void onJoinRoomSuccess(String room, String identity) {
                if (status == Status.ENDED) return;
                status = Status.CONNECTED;
                connectedAt = SystemClock.elapsedRealtime();
                InterruptedCall.connected(selfUserID, peerUserID, room,
                        controller.localParticipantSession(), signalingInfo.getInvitation().getInviterUserID());
                changed();
            }

            @Override
            public void onRemoteParticipantJoined(String identity) {
                remoteJoined = true;
                changed();
            }

            @Override
            public void onRemoteParticipantOffline(String identity, int reason) {
                remoteJoined = false;
                changed();
            }

            @Override
            public void onLocalCameraStateChanged(boolean enabled, boolean front) {
                cameraEnabled = enabled;
                frontCamera = front;
                changed();
            }

            @Override
            public void onAudioLevelChanged(float level) {
                InAppCallBannerManager.getInstance().updateAudioLevel(level);
            }

            @Override
            public void onConnectionQualityChanged(boolean local, int quality, String room) {
                int raw = quality == LiveKitVoiceController.NETWORK_QUALITY_POOR ? 1
                        : quality == LiveKitVoiceController.NETWORK_QUALITY_LOST ? 2 : 0;
                long now = SystemClock.elapsedRealtime();
                networkState.accept(raw, now);
                updateNetworkWarning();
            }

            @Override
            public void onInitialCallEnded(String room) {
                finish("ended");
            }

            @Override
            public void onEngineError(int code, String error) {
                L.e(TAG, "engine error code=" + code + ", error=" + error);
                hangUp();
            }
        });
        LiveKitVoiceController joining = controller;
        joining.joinVoiceRoom(signalingInfo, new LiveKitVoiceController.JoinCallback() {
            @Override
            public void onSuccess(String token) {
                if (controller != joining || status == Status.ENDED) return;
                joining.setSpeakerEnabled(speakerEnabled);
                if (!microphoneEnabled) joining.setMicrophoneEnabled(false);
                if (cameraWanted) joining.setCameraEnabled(true, cameraCallback());
            }

            @Override
            public void onError(int code, String error) {
                L.e(TAG, "join failed code=" + code + ", error=" + error);
                if (controller == joining) hangUp();
            }
        });
    }

    private LiveKitVoiceController.CameraActionCallback cameraCallback() {
        return new LiveKitVoiceController.CameraActionCallback() {
            @Override
            public void onSuccess(boolean enabled, boolean front) {
                cameraEnabled = enabled;
                frontCamera = front;
                changed();
            }

            @Override
            public void onError(String error) {
                cameraEnabled = controller != null && controller.isCameraEnabled();
                changed();
            }
        };
    }

    /** Shows the debounced network level and rechecks when it may change next. */
    private void updateNetworkWarning() {
        long now = SystemClock.elapsedRealtime();
        int visible = networkState.advance(now);
        if (visible != networkWarning) {
            networkWarning = visible;
            changed();
        }
        long delay = networkState.nextDelay(now);
        if (delay >= 0 && status != Status.ENDED) {
            Common.UIHandler.postDelayed(this::updateNetworkWarning, Math.max(delay, 1));
        }
    }

    private void confirmEnd() {
        String chatToken = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.chatToken;
        new CallTerminalConfirmation().check(roomID(), chatToken, ended -> {
            endConfirmed = ended;
            changed();
        });
    }

    private void finish(String reason) {
        if (status == Status.ENDED) return;
        boolean wasConnected = status == Status.CONNECTED;
        status = Status.ENDED;
        endReason = reason;
        CallTerminalStateStore.markTerminal(signalingInfo, reason);
        if (controller != null) {
            controller.release();
        }
        if (wasConnected) InterruptedCall.finished(selfUserID, roomID());
        changed();
    }

    private boolean sameRoom(SignalingInfo info) {
        return info != null && info.getInvitation() != null
                && roomID().equals(info.getInvitation().getRoomID());
    }

    private void loadPeer() {
        OpenIMClient.getInstance().userInfoManager.getUsersInfo(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                if (data != null && !data.isEmpty()) {
                    PublicUserInfo user = data.get(0);
                    if (user.getNickname() != null && !user.getNickname().isEmpty()) peerName = user.getNickname();
                    if (user.getFaceURL() != null) peerFaceURL = user.getFaceURL();
                }
                changed();
            }

            @Override
            public void onError(int code, String error) {
                // The peer stays named by the user ID; observers waiting for the look-up go on.
                changed();
            }
        }, Collections.singletonList(peerUserID));
    }

    private void changed() {
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onCallChanged(this);
        }
    }
}
