// Stand-in for the IM SDK's SignalingManager: one-to-one call signals (invite, accept, reject,
// cancel, hang up) sent through the stand-in server's IM API, and the signals of other users
// pulled from it while logged in and handed to the listener on the main thread.
package io.openim.android.sdk.manager;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnSignalingListener;
import io.openim.android.sdk.models.InvitationInfo;
import io.openim.android.sdk.models.SignalingCertificate;
import io.openim.android.sdk.models.SignalingInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SignalingManager {
    /** How long one pull waits at the server for a signal. */
    private static final long PULL_WAIT_MS = 5_000L;
    private final Engine engine = Engine.INSTANCE;
    private final ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "signaling-retry");
        thread.setDaemon(true);
        return thread;
    });
    private volatile OnSignalingListener listener;
    /** The user whose signals are being pulled, or null while no pull runs. */
    private String pulling;

    public void setSignalingListener(OnSignalingListener listener) {
        this.listener = listener;
        resume();
    }

    /** Starts pulling for the logged-in user, unless a pull for that user already runs. */
    public void resume() {
        String userID = engine.userID();
        synchronized (this) {
            if (listener == null || userID.isEmpty() || userID.equals(pulling)) return;
            pulling = userID;
        }
        pull(userID);
    }

    public void signalingInvite(OnBase<SignalingCertificate> callback, SignalingInfo info) {
        send("/signal/invite", info, callback);
    }

    public void signalingAccept(OnBase<SignalingCertificate> callback, SignalingInfo info) {
        send("/signal/accept", info, callback);
    }

    public void signalingReject(OnBase<SignalingCertificate> callback, SignalingInfo info) {
        send("/signal/reject", info, callback);
    }

    public void signalingCancel(OnBase<SignalingCertificate> callback, SignalingInfo info) {
        send("/signal/cancel", info, callback);
    }

    public void signalingHungUp(OnBase<SignalingCertificate> callback, SignalingInfo info) {
        send("/signal/hungup", info, callback);
    }

    private void send(String path, SignalingInfo info, OnBase<SignalingCertificate> callback) {
        if (engine.userID().isEmpty()) {
            engine.error(callback, Engine.NOT_LOGGED_IN, "not logged in");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("invitation", JSON.toJSON(info.getInvitation()));
        if (info.getReason() != null) body.put("reason", info.getReason());
        engine.post(path, body, (code, message, data) -> {
            if (code != 0) {
                engine.error(callback, code, message);
                return;
            }
            SignalingCertificate certificate = new SignalingCertificate();
            certificate.setRoomID(data.getString("roomID"));
            engine.success(callback, certificate);
        });
    }

    private void pull(String userID) {
        JSONObject body = new JSONObject();
        body.put("waitMs", PULL_WAIT_MS);
        engine.post("/signal/pull", body, (code, message, data) -> {
            if (!userID.equals(engine.userID())) {
                stop(userID);
                return;
            }
            if (code != 0) {
                // A network failure is retried after a second; anything else ends the pull until
                // the next login.
                if (code == Engine.NETWORK_ERROR) {
                    retry.schedule(() -> pull(userID), 1, TimeUnit.SECONDS);
                } else {
                    stop(userID);
                }
                return;
            }
            JSONArray signals = data.getJSONArray("signals");
            for (int i = 0; signals != null && i < signals.size(); i++) {
                dispatch(signals.getJSONObject(i));
            }
            pull(userID);
        });
    }

    private synchronized void stop(String userID) {
        if (userID.equals(pulling)) pulling = null;
    }

    private void dispatch(JSONObject signal) {
        SignalingInfo info = new SignalingInfo();
        info.setInvitation(signal.getObject("invitation", InvitationInfo.class));
        info.setOpUserID(signal.getString("opUserID"));
        info.setReason(signal.getString("reason"));
        String type = signal.getString("type");
        engine.onMain(() -> {
            OnSignalingListener current = listener;
            if (current == null) return;
            switch (String.valueOf(type)) {
                case "invitation":
                    current.onReceiveNewInvitation(info);
                    break;
                case "accepted":
                    current.onInviteeAccepted(info);
                    break;
                case "rejected":
                    current.onInviteeRejected(info);
                    break;
                case "cancelled":
                    current.onInvitationCancelled(info);
                    break;
                case "hungup":
                    current.onHangUp(info);
                    break;
                default:
                    break;
            }
        });
    }
}
