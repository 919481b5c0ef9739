package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.AuditReadTrace;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.reactivex.Scheduler;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * Live-call side of the message audit, and what a reviewer does inside one audited conversation:
 * the call state that audit lists carry, the reviewer's monitor leases of ongoing calls and the
 * recordings of past calls (under {@code customer_service/message_audit/call/}), sending as one of
 * the conversation's users, editing a message, intercepting the conversation. Writes go with the
 * chat token and are never replayed; callbacks arrive on the main thread.
 */
public final class MessageAuditRepository {
    private static final String BASE = "customer_service/message_audit/";
    private static final Scheduler MAIN = Schedulers.from(command -> Common.UIHandler.post(command));
    private static final MessageAuditRepository INSTANCE = new MessageAuditRepository();

    private MessageAuditRepository() {
    }

    public static MessageAuditRepository getInstance() {
        return INSTANCE;
    }

    public interface Callback<T> {
        void onSuccess(T value);

        void onError(int code, String message);
    }

    /** A call going on in an audited conversation. */
    public static final class ActiveCall {
        public boolean monitorable;
        /** "audio", "voice" or "video". */
        public String mediaType;
        /** "ongoing", "connected", "reconnecting", ... */
        public String status;
        public String roomID;
        public long startedAt;
        public long connectedAt;
        /** "active", "starting", "recording", "started", or empty when not recorded. */
        public String recordingStatus;
    }

    /** The server's answer to a send as a user: the stored message's IDs and time. */
    public static final class ProxySendResult {
        public boolean proxied;
        public String messageID;
        public String clientMsgID;
        public long sendTime;
        /** Held from the recipient by an interception. */
        public boolean intercepted;
    }

    /** An uploaded video to send as a user: size in bytes, duration in seconds, and its cover. */
    public static final class ProxySendVideo {
        public long size;
        public long duration;
        public String mediaType;
        public String url;
        public final Snapshot snapshot = new Snapshot();

        public static final class Snapshot {
            public long size;
            public int width;
            public int height;
            public String mediaType;
            public String url;
        }
    }

    public static final class InterceptionResult {
        public String conversationID;
        public boolean interceptEnabled;
        public CustomerServiceRepository.AuditInterceptRule interceptRule;
    }

    /** Sends a text into the conversation as sendAsUserID; clientMsgID makes a retry idempotent. */
    public static Disposable proxySendText(String conversationID, String sendAsUserID, String clientMsgID,
                                           String text, Callback<ProxySendResult> callback) {
        JSONObject body = new JSONObject().fluentPut("conversationID", conversationID)
                .fluentPut("sendAsUserID", sendAsUserID).fluentPut("clientMsgID", clientMsgID)
                .fluentPut("contentType", 101).fluentPut("text", text);
        return write("proxy/send", body, data -> data.toJavaObject(ProxySendResult.class), callback);
    }

    /** Sends an uploaded video (both URLs set) as sendAsUserID. */
    public static Disposable proxySendVideo(String conversationID, String sendAsUserID, String clientMsgID,
                                            ProxySendVideo video, Callback<ProxySendResult> callback) {
        JSONObject body = new JSONObject().fluentPut("conversationID", conversationID)
                .fluentPut("sendAsUserID", sendAsUserID).fluentPut("clientMsgID", clientMsgID)
                .fluentPut("contentType", 104).fluentPut("video", JSONObject.from(video));
        return write("proxy/send", body, data -> data.toJavaObject(ProxySendResult.class), callback);
    }

    /** Submits an edit built by {@link AuditMessageEdit#submission}; the answer is the edited message. */
    public static Disposable editMessage(JSONObject submission, Callback<CustomerServiceRepository.AuditMessage> callback) {
        return write("messages/edit", submission, data -> {
            JSONObject message = data.getJSONObject("message");
            return message == null ? null : message.toJavaObject(CustomerServiceRepository.AuditMessage.class);
        }, callback);
    }

    /** Turns interception of the pair on or off; endOngoingCalls also ends their live call. */
    public static Disposable setInterception(String conversationID, boolean enabled, boolean endOngoingCalls,
                                             Callback<InterceptionResult> callback) {
        JSONObject body = new JSONObject().fluentPut("conversationID", conversationID)
                .fluentPut("enabled", enabled).fluentPut("endOngoingCalls", endOngoingCalls);
        return write("interception/set", body, data -> data.toJavaObject(InterceptionResult.class), callback);
    }

    /**
     * The reviewer's right to listen to (and watch) one ongoing call until {@link #expiresAt}
     * (server time, ms). The token and rtcConfig are credentials: holders wipe them once used.
     */
    public static final class MonitorLease {
        public String sessionID;
        public String roomID;
        public String conversationID;
        public String mediaType;
        public long expiresAt;
        public long heartbeatIntervalMs;
        public boolean videoMonitorSupported;
        /** The media server to join the room on. */
        public String serverUrl;
        public String token;
        /** Relay configuration for PlatformRtcConfig.parse; null when the default route is used. */
        public Object rtcConfig;
    }

    /** A stored recording of an audited call. */
    public static final class CallRecording {
        public String recordingID;
        public String conversationID;
        public String roomID;
        public String mediaType;
        public long startedAt;
        public long endedAt;
        public long durationSeconds;
        public long size;
        public String sha256;
        public long mediaExpiresAt;
    }

    // ---------------------------------------------------------------- monitor leases

    /** Asks for a monitor lease on the call in roomID of the conversation, as it was when it started. */
    public Disposable acquireMonitorLease(CustomerServiceRepository.AuditSession session, String roomID,
                                          long startedAt, String conversationID,
                                          Callback<MonitorLease> callback) {
        if (!session.isCurrent()) return refuse(callback);
        JSONObject body = new JSONObject().fluentPut("roomID", text(roomID)).fluentPut("startedAt", startedAt)
                .fluentPut("conversationID", text(conversationID));
        return send("call/monitor/lease/acquire", session.token, body,
                data -> data.toJavaObject(MonitorLease.class), callback);
    }

    /** The heartbeat: renews the lease of sessionID and tells the server whether listening is paused. */
    public Disposable renewMonitorLease(CustomerServiceRepository.AuditSession session, String sessionID,
                                        boolean paused, Callback<MonitorLease> callback) {
        if (!session.isCurrent()) return refuse(callback);
        JSONObject body = new JSONObject().fluentPut("sessionID", text(sessionID)).fluentPut("paused", paused);
        return send("call/monitor/lease/heartbeat", session.token, body,
                data -> data.toJavaObject(MonitorLease.class), callback);
    }

    /** Gives the lease back; the answer is not awaited. */
    public Disposable releaseMonitorLease(CustomerServiceRepository.AuditSession session, String sessionID) {
        return send("call/monitor/lease/release", session.token,
                new JSONObject().fluentPut("sessionID", text(sessionID)), data -> data,
                new Callback<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject value) {
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
    }

    // ---------------------------------------------------------------- recordings

    /** The conversation's stored call recordings, newest first. */
    public Disposable listCallRecordings(CustomerServiceRepository.AuditSession session, String conversationID,
                                         Callback<List<CallRecording>> callback) {
        if (!session.isCurrent()) return refuse(callback);
        return send("call/recordings/list", session.token,
                new JSONObject().fluentPut("conversationID", text(conversationID)), data -> {
                    List<CallRecording> recordings = new ArrayList<>();
                    JSONArray list = data.getJSONArray("recordings");
                    for (int i = 0; list != null && i < list.size(); i++) {
                        recordings.add(list.getJSONObject(i).toJavaObject(CallRecording.class));
                    }
                    return recordings;
                }, callback);
    }

    // ---------------------------------------------------------------- transport

    /** Lease and download calls change server state, so none is replayed on a failed connection. */
    private <T> Disposable send(String path, String token, JSONObject body,
                                Function<JSONObject, T> parser, Callback<T> callback) {
        if (token == null || token.isEmpty()) return refuse(callback);
        Parameter parameter = new Parameter();
        for (String key : body.keySet()) parameter.add(key, body.get(key));
        return AuditReadPipeline.decode(N.APIWithoutReplay(CustomerServiceRepository.Transport.class)
                        .request(BASE + path, token, parameter.buildJsonBody()),
                parser, new AuditReadTrace(path), Schedulers.io(), MAIN).subscribe(result -> {
                    if (result.code != 0) callback.onError(result.code, result.error);
                    else callback.onSuccess(result.value);
                }, error -> callback.onError(-1, "网络连接失败，请稍后重试"));
    }

    /** A write with the signed-in user's chat token. */
    private static <T> Disposable write(String path, JSONObject body, Function<JSONObject, T> parser,
                                        Callback<T> callback) {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return INSTANCE.send(path, certificate == null ? null : certificate.chatToken, body, parser, callback);
    }

    private static <T> Disposable refuse(Callback<T> callback) {
        Common.UIHandler.post(() -> callback.onError(401, "登录已失效，请重新登录"));
        return Disposables.empty();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
