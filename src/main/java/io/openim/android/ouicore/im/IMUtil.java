package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.LoginStatus;
import io.openim.android.sdk.models.Message;

public final class IMUtil {
    /** Whether the IM SDK holds a logged-in session. */
    public static boolean isLogged() {
        return OpenIMClient.getInstance().getLoginStatus() == LoginStatus.LOGGED;
    }

    /** Custom message (110) types: call signals 200-204, live location 930-932. */
    private static final int CUSTOM = 110;
    private static final int CALL_REJECTED = 202;
    private static final int CALL_CANCELLED = 203;
    private static final int CALL_HUNG_UP = 204;

    /**
     * The custom message's data as JSON {customType, data, ...}; empty for any other message or
     * data that is not a JSON object.
     */
    public static JSONObject getCustomMessageData(Message message) {
        if (message == null || message.getContentType() != CUSTOM || message.getCustomElem() == null
            || TextUtils.isEmpty(message.getCustomElem().getData())) {
            return new JSONObject();
        }
        try {
            JSONObject data = JSON.parseObject(message.getCustomElem().getData());
            return data == null ? new JSONObject() : data;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    /** The inner "data" of a custom message, as an object or a JSON string. */
    private static JSONObject customPayload(Message message) {
        Object data = getCustomMessageData(message).get("data");
        if (data instanceof JSONObject) return (JSONObject) data;
        try {
            return data instanceof String ? JSON.parseObject((String) data) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean isLiveLocationCustomMessage(Message message) {
        int type = getCustomMessageData(message).getIntValue("customType");
        return type >= 930 && type <= 932;
    }

    public static LiveLocationPayload getLiveLocationPayload(Message message) {
        JSONObject payload = isLiveLocationCustomMessage(message) ? customPayload(message) : null;
        return payload == null ? null : payload.toJavaObject(LiveLocationPayload.class);
    }

    /** A call that ended: the record of a rejected, cancelled or hung-up call with its room. */
    public static boolean isTerminalCallHistoryMessage(Message message) {
        int type = getCustomMessageData(message).getIntValue("customType");
        return (type == CALL_REJECTED || type == CALL_CANCELLED || type == CALL_HUNG_UP)
            && !TextUtils.isEmpty(getCallHistoryRoomID(message));
    }

    public static String getCallHistoryRoomID(Message message) {
        JSONObject payload = customPayload(message);
        return payload == null ? null : payload.getString("roomID");
    }

    /** The call as the record keeps it: its end is the record's own date, else the message's. */
    public static CallHistory getLocalCallHistory(Message message) {
        JSONObject payload = customPayload(message);
        if (payload == null) return null;
        long date = payload.getLongValue("date");
        return new CallHistory(date > 0 ? date : message.getCreateTime());
    }

    /**
     * The text a message shows in a preview: a text's content, else a tag for its kind. With
     * withSender, a group message is prefixed with its sender's nickname ("A: hi").
     */
    public static CharSequence getMsgParse(Message message, boolean withSender) {
        if (message == null) return "";
        String body;
        switch (message.getContentType()) {
            case 101:
                body = message.getTextElem() == null ? "" : message.getTextElem().getContent();
                break;
            case 102:
                body = "[图片]";
                break;
            case 103:
                body = "[语音]";
                break;
            case 104:
                body = "[视频]";
                break;
            case 105:
                body = "[文件]";
                break;
            case 109:
                body = "[位置]";
                break;
            default:
                body = message.getNotificationElem() != null
                    && !TextUtils.isEmpty(message.getNotificationElem().getDefaultTips())
                    ? message.getNotificationElem().getDefaultTips() : "[消息]";
        }
        body = body == null ? "" : body;
        if (withSender && !TextUtils.isEmpty(message.getGroupID())
            && !TextUtils.isEmpty(message.getSenderNickname())) {
            return message.getSenderNickname() + ": " + body;
        }
        return body;
    }

    private IMUtil() {}
}
