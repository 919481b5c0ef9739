package io.openim.android.demo.push;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.models.InvitationInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * Reads a push payload, the JSON object a vendor channel carries:
 * <ul>
 * <li>a call signal: {@code customType} 200..204 with {@code data} (the invitation, as an object
 * or a JSON string, optionally under "invitation"), {@code callPushID}, {@code callPushAckVersion},
 * {@code callPushExpiresAt}, {@code callReason};</li>
 * <li>a message: {@code message} (the IM message JSON, object or string), with optional
 * {@code title}, {@code userID}, {@code groupID};</li>
 * <li>a badge refresh: {@code kind} "badge".</li>
 * </ul>
 * A payload under a {@code payload} key is read the same way.
 */
public final class PushPayloadParser {

    private PushPayloadParser() {
    }

    /** Null when the text is not a JSON object. */
    public static ParsedPayload parse(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        JSONObject root = object(raw);
        if (root == null) return null;
        JSONObject wrapped = object(root.get("payload"));
        if (wrapped != null && !root.containsKey("customType") && !root.containsKey("message")) {
            root = wrapped;
        }
        ParsedPayload parsed = new ParsedPayload();
        parsed.customType = integer(root.get("customType"));
        parsed.title = root.getString("title");
        parsed.callPushId = root.getString("callPushID");
        parsed.callPushAckVersion = integer(root.get("callPushAckVersion"));
        parsed.callPushExpiresAt = root.getLong("callPushExpiresAt");
        parsed.callReason = root.getString("callReason");
        parsed.officialBadgeUpdate = "badge".equals(root.getString("kind"));
        parsed.userId = root.getString("userID");
        parsed.groupId = root.getString("groupID");

        JSONObject data = object(root.get("data"));
        if (parsed.customType != null && parsed.customType >= 200 && parsed.customType <= 204
                && data != null) {
            JSONObject invitation = data.containsKey("invitation")
                    ? object(data.get("invitation")) : data;
            InvitationInfo info = invitation == null ? null
                    : invitation.toJavaObject(InvitationInfo.class);
            if (info != null && !TextUtils.isEmpty(info.getRoomID())) {
                parsed.signalingInfo = new SignalingInfo();
                parsed.signalingInfo.setInvitation(info);
                if (TextUtils.isEmpty(parsed.callReason)) parsed.callReason = data.getString("reason");
                if (TextUtils.isEmpty(parsed.userId)) parsed.userId = info.getInviterUserID();
                if (TextUtils.isEmpty(parsed.groupId)) parsed.groupId = invitation.getString("groupID");
            }
        }

        JSONObject message = object(root.get("message"));
        if (message != null) {
            parsed.message = message.toJavaObject(Message.class);
            if (TextUtils.isEmpty(parsed.groupId)) parsed.groupId = parsed.message.getGroupID();
            // A one-to-one message opens the chat with its sender.
            if (TextUtils.isEmpty(parsed.userId) && TextUtils.isEmpty(parsed.groupId)) {
                parsed.userId = parsed.message.getSendID();
            }
            if (TextUtils.isEmpty(parsed.title)) parsed.title = parsed.message.getSenderNickname();
        }
        return parsed;
    }

    /** A JSON object given as one, or as text holding one; else null. */
    private static JSONObject object(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (!(value instanceof String) || !((String) value).trim().startsWith("{")) return null;
        try {
            return JSON.parseObject((String) value);
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private static Integer integer(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    /** What a push payload holds; fields it lacks stay null (false). */
    public static final class ParsedPayload {
        public SignalingInfo signalingInfo;
        public Integer customType;
        public String title;
        public String callPushId;
        public Integer callPushAckVersion;
        public Long callPushExpiresAt;
        public Message message;
        public boolean officialBadgeUpdate;
        public String userId;
        public String groupId;
        public String callReason;
    }
}
