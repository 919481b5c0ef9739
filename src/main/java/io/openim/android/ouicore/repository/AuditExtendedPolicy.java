package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

/**
 * Checks of the answers to the reviewer's extended actions (history clear, card, voice and video
 * sends, a user's stranger-contact policy). An answer that does not confirm the request throws, so
 * the caller reports an unconfirmed outcome instead of a success.
 */
public final class AuditExtendedPolicy {
    private AuditExtendedPolicy() {
    }

    /** Whether strangers (non-friends) may message a user; revision grows with every change. */
    public static final class ContactPolicy {
        public String userID;
        public boolean blockStrangers;
        public long revision;
    }

    public static ContactPolicy parseContact(JSONObject data, String targetUserID) {
        if (data == null || targetUserID == null || !targetUserID.equals(data.getString("userID"))
                || !(data.get("blockStrangers") instanceof Boolean) || !(data.get("revision") instanceof Number)) {
            throw new IllegalArgumentException("联系设置结果无效");
        }
        ContactPolicy policy = new ContactPolicy();
        policy.userID = targetUserID;
        policy.blockStrangers = data.getBooleanValue("blockStrangers");
        policy.revision = data.getLongValue("revision");
        return policy;
    }

    /** The write of a new setting, bound to the revision it was decided on. */
    public static JSONObject contactBody(ContactPolicy policy, boolean blockStrangers) {
        return new JSONObject().fluentPut("targetUserID", policy.userID)
                .fluentPut("blockStrangers", blockStrangers).fluentPut("expectedRevision", policy.revision);
    }

    /** A clear must answer for the same conversation and request, with an operation ID. */
    public static void validateClearResult(JSONObject request, JSONObject data) {
        if (!same(request, data, "conversationID") || !same(request, data, "clientRequestID")
                || empty(data.getString("operationID"))) {
            throw new IllegalArgumentException("清空结果未确认");
        }
    }

    /** A sent card must come back as a stored message. */
    public static void validateCardResult(JSONObject data) {
        if (empty(data.getString("messageID")) || empty(data.getString("clientMsgID")) || data.getLongValue("sendTime") <= 0) {
            throw new IllegalArgumentException("名片发送结果未确认");
        }
    }

    /** A message sent as a user must come back proxied and stored. */
    public static void validateProxyResult(JSONObject data) {
        if (!data.getBooleanValue("proxied") || empty(data.getString("messageID"))
                || empty(data.getString("clientMsgID")) || data.getLongValue("sendTime") <= 0) {
            throw new IllegalArgumentException("发送结果未确认");
        }
    }

    /** The user found for a card: {userID, nickname, faceURL}. */
    public static JSONObject parseCardUser(JSONObject data) {
        JSONObject user = data.getJSONObject("user") == null ? data : data.getJSONObject("user");
        if (empty(user.getString("userID"))) throw new IllegalArgumentException("未找到该用户");
        return new JSONObject().fluentPut("userID", user.getString("userID"))
                .fluentPut("nickname", user.getString("nickname") == null ? "" : user.getString("nickname"))
                .fluentPut("faceURL", user.getString("faceURL") == null ? "" : user.getString("faceURL"));
    }

    private static boolean same(JSONObject request, JSONObject data, String key) {
        return request.getString(key) != null && request.getString(key).equals(data.getString(key));
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
