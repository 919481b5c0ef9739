package io.openim.android.ouicore.repository;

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

/**
 * Live-call side of the message audit, and what a reviewer does inside one audited conversation:
 * sending as one of its users, editing a message, intercepting the conversation. Writes go to
 * {@code customer_service/message_audit/} with the chat token, never replayed; callbacks arrive on
 * the main thread.
 */
public final class MessageAuditRepository {
    private static final String BASE = "customer_service/message_audit/";
    private static final Scheduler MAIN = Schedulers.from(command -> Common.UIHandler.post(command));

    private MessageAuditRepository() {
    }

    public interface Callback<T> {
        void onSuccess(T data);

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

    private static <T> Disposable write(String path, JSONObject body, Function<JSONObject, T> parser,
                                        Callback<T> callback) {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        String token = certificate == null || certificate.chatToken == null ? "" : certificate.chatToken;
        if (token.isEmpty()) {
            Common.UIHandler.post(() -> callback.onError(401, "登录已失效，请重新登录"));
            return Disposables.empty();
        }
        Parameter parameter = new Parameter();
        for (String key : body.keySet()) parameter.add(key, body.get(key));
        return AuditReadPipeline.decode(N.APIWithoutReplay(CustomerServiceRepository.Transport.class)
                        .request(BASE + path, token, parameter.buildJsonBody()), parser,
                new AuditReadTrace(path), Schedulers.io(), MAIN)
                .subscribe(result -> {
                    if (result.code != 0) callback.onError(result.code, result.error);
                    else callback.onSuccess(result.value);
                }, error -> callback.onError(-1, "网络连接失败，请稍后重试"));
    }
}
