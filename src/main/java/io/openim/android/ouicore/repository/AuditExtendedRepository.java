/*
 * Runs audit actions for the signed-in reviewer: clearing owner history, proxy-sending cards,
 * voice and video, looking up card users, and reading or changing a user's contact policy. Each
 * public call first passes gate, which checks that the login captured at construction is still
 * current and that the server capabilities allow the action. It then posts a JSON body with the
 * captured token and hands the response to request. request decodes the errCode envelope, runs the
 * per-call parser or validator, and reports to the callback. The instance also owns a
 * pending-operation store in private SharedPreferences, and close stops all later delivery.
 */
package io.openim.android.ouicore.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.AuditExtendedService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import okhttp3.ResponseBody;

public final class AuditExtendedRepository {
    public final AuditPendingOperationStore pending;
    private final CompositeDisposable requests = new CompositeDisposable();
    private final String reviewer;
    private final String token;
    private boolean closed;

    public interface Callback<T> {
        void success(T value);

        void failure(int code, String message);
    }

    private interface Parser<T> {
        T parse(JSONObject data);
    }

    public AuditExtendedRepository(Context context) {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        // Reviewer and token are taken once; with no certificate both are empty, so current()
        // stays false for this whole instance.
        reviewer = certificate == null ? "" : certificate.userID;
        token = certificate == null ? "" : certificate.chatToken;
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("audit_pending_operations_v1", Context.MODE_PRIVATE);
        // Writes use commit rather than apply, so the returned boolean tells whether the value was
        // persisted; AuditPendingOperationStore throws when it is false.
        pending = new AuditPendingOperationStore(new AuditPendingOperationStore.Storage() {
            @Override public String read(String key) { return preferences.getString(key, ""); }
            @Override public boolean write(String key, String value) { return preferences.edit().putString(key, value).commit(); }
            @Override public boolean remove(String key) { return preferences.edit().remove(key).commit(); }
        });
    }

    /**
     * Becomes false after close or once the global certificate holds a different user or token,
     * for example after a re-login, even if a new certificate exists.
     */
    public boolean current() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        return !closed && certificate != null && reviewer != null && !reviewer.isEmpty()
                && token != null && !token.isEmpty() && reviewer.equals(certificate.userID) && token.equals(certificate.chatToken);
    }

    /**
     * Keys include the reviewer captured here, so records saved under another login are never
     * matched.
     */
    public String key(String action, String conversationID, String messageID) {
        return AuditPendingOperationStore.key(reviewer, action, conversationID, messageID);
    }

    /**
     * Disposing the composite cancels every in-flight request, and closed makes every later gate
     * call fail with 401.
     */
    public void close() { closed = true; requests.dispose(); }

    /**
     * Capabilities may be null before they are loaded, which is why each caller null-checks before
     * asking a capability.
     */
    private CustomerServiceRepository.Capabilities caps() {
        return CustomerServiceRepository.getInstance().capabilities.val();
    }

    /**
     * The session check comes first, so a changed login reports 401 even when the capability is
     * also missing. failure has already been called whenever this returns false, so callers only
     * return.
     */
    private boolean gate(boolean allowed, Callback<?> callback) {
        if (!current()) { callback.failure(401, "登录状态已变化，请重新进入"); return false; }
        if (!allowed) { callback.failure(403, "服务端尚未启用此能力或权限已变化，请刷新后重试"); return false; }
        return true;
    }

    private AuditExtendedService api() { return N.APIWithoutReplay(AuditExtendedService.class); }

    public void clearOwner(JSONObject body, Callback<JSONObject> callback) {
        if (!gate(caps() != null && caps().canClearAuditOwnerHistory(), callback)) return;
        request(api().clearOwner(token, Parameter.buildJsonBody(body.toJSONString())), data -> {
            AuditExtendedPolicy.validateClearResult(body, data);
            return data;
        }, callback);
    }

    public void sendCard(JSONObject body, Callback<JSONObject> callback) {
        // Card sending also needs the unread service to be negotiated, while findCardUser below
        // needs only the capability.
        if (!gate(caps() != null && caps().canProxySendAuditCard() && OwnerVisibleUnreadService.getInstance().isNegotiated(), callback)) return;
        request(api().sendCard(token, Parameter.buildJsonBody(body.toJSONString())), data -> {
            AuditExtendedPolicy.validateCardResult(data);
            return data;
        }, callback);
    }

    public void findCardUser(String keyword, Callback<JSONObject> callback) {
        if (!gate(caps() != null && caps().canProxySendAuditCard(), callback)) return;
        JSONObject body = new JSONObject(); body.put("keyword", keyword);
        request(api().findCardUser(token, Parameter.buildJsonBody(body.toJSONString())), AuditExtendedPolicy::parseCardUser, callback);
    }

    public void sendVoice(JSONObject body, Callback<JSONObject> callback) {
        if (!gate(caps() != null && caps().canProxySendAuditVoice() && OwnerVisibleUnreadService.getInstance().isNegotiated(), callback)) return;
        // 103 is the voice content type
        if (body.getIntValue("contentType") != 103 || body.getJSONObject("voice") == null) {
            callback.failure(400, "语音请求无效"); return;
        }
        request(api().sendVoice(token, Parameter.buildJsonBody(body.toJSONString())), data -> {
            AuditExtendedPolicy.validateProxyResult(data);
            return data;
        }, callback);
    }

    public void sendVideo(JSONObject body, Callback<JSONObject> callback) {
        // Unlike sendVoice, video has no negotiation requirement and no local body check.
        if (!gate(caps() != null && caps().canProxySendAuditVideo(), callback)) return;
        request(api().sendVideo(token, Parameter.buildJsonBody(body.toJSONString())), data -> {
            AuditExtendedPolicy.validateProxyResult(data);
            return data;
        }, callback);
    }

    public void getContact(String targetUserID, Callback<AuditExtendedPolicy.ContactPolicy> callback) {
        if (!gate(caps() != null && caps().canManageAuditContactPolicy(), callback)) return;
        request(api().getContactPolicy(token, new Parameter().add("targetUserID", targetUserID).buildJsonBody()),
                data -> AuditExtendedPolicy.parseContact(data, targetUserID), callback);
    }

    public void setContact(AuditExtendedPolicy.ContactPolicy policy, boolean blockStrangers,
                           Callback<AuditExtendedPolicy.ContactPolicy> callback) {
        if (!gate(caps() != null && caps().canManageAuditContactPolicy(), callback)) return;
        JSONObject body = AuditExtendedPolicy.contactBody(policy, blockStrangers);
        request(api().setContactPolicy(token, Parameter.buildJsonBody(body.toJSONString())), data -> {
            AuditExtendedPolicy.ContactPolicy parsed = AuditExtendedPolicy.parseContact(data, policy.userID);
            // The server must echo the requested flag and a strictly newer revision. For example,
            // a held revision of 4 with a reply of 4 is rejected; the exception becomes a -1
            // failure in request.
            if (parsed.blockStrangers != blockStrangers || parsed.revision <= policy.revision) {
                throw new IllegalArgumentException("联系设置结果未确认，请刷新");
            }
            return parsed;
        }, callback);
    }

    /**
     * Shared pipeline: the body is read as a string, the stream is composed with N.IOMain, and the
     * subscription is added to requests so close can cancel it.
     */
    private <T> void request(Observable<ResponseBody> source, Parser<T> parser, Callback<T> callback) {
        requests.add(source.map(ResponseBody::string).compose(N.IOMain()).subscribe(body -> {
            // A response arriving after the session changed is dropped without calling either
            // callback method.
            if (!current()) return;
            try {
                JSONObject root = JSON.parseObject(body);
                // A reply without errCode is treated as unconfirmed rather than as success.
                if (root == null || !root.containsKey("errCode")) {
                    throw new IllegalArgumentException("服务响应未确认");
                }
                int code = root.getIntValue("errCode");
                if (code != 0) {
                    String message = root.getString("errDlt");
                    // The message prefers errDlt, then errMsg, then a generic text.
                    if (message == null || message.isEmpty()) message = root.getString("errMsg");
                    callback.failure(code, message == null ? "操作未完成，请刷新后重试" : message);
                    return;
                }
                JSONObject data = root.getJSONObject("data");
                if (data == null) throw new IllegalArgumentException("服务响应未确认");
                callback.success(parser.parse(data));
            } catch (Exception e) {
                callback.failure(-1, "结果未确认，请刷新或沿用原请求重试");
            }
        }, error -> {
            // Transport errors are also swallowed once the session is stale.
            if (current()) callback.failure(-1, "网络请求结果未确认，请刷新或沿用原请求重试");
        }));
    }
}
