package io.openim.android.ouicore.im;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.repository.RetentionExchange;
import io.openim.android.ouicore.utils.NotificationUtil;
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

    /**
     * Whether the message is a call signal: a signaling notification (1601), or a custom message
     * (110) whose data carries a call customType from 200 to 204.
     */
    public static boolean isSignalingMsg(Message message) {
        if (message == null) return false;
        if (message.getContentType() == 1601) return true;
        if (message.getContentType() != CUSTOM || message.getCustomElem() == null) return false;
        try {
            JSONObject data = JSON.parseObject(message.getCustomElem().getData());
            int customType = data == null ? 0 : data.getIntValue("customType");
            return customType >= 200 && customType <= 204;
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    /** The conversation a message belongs to: si_(smaller)_(larger) for a chat, sg_(group). */
    public static String conversationIDOf(Message message) {
        if (message == null) return null;
        if (!TextUtils.isEmpty(message.getGroupID())) return "sg_" + message.getGroupID();
        String send = message.getSendID();
        String recv = message.getRecvID();
        if (TextUtils.isEmpty(send) || TextUtils.isEmpty(recv)) return null;
        return RetentionExchange.conversationID(send, recv);
    }

    /**
     * The intent that opens a pushed chat: the app's notification entry (PushRouteActivity) with
     * the peer or group and, for a message, its encoded route.
     */
    public static Intent buildPushRouteIntent(String userId, String groupId, Message message) {
        BaseApp app = BaseApp.inst();
        Intent intent = new Intent().setClassName(app.getPackageName(),
                "io.openim.android.demo.ui.main.PushRouteActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (!TextUtils.isEmpty(userId)) intent.putExtra("Id", userId);
        if (!TextUtils.isEmpty(groupId)) intent.putExtra("group_id", groupId);
        MessageNotificationRoute route =
                MessageNotificationRoute.fromMessage(message, conversationIDOf(message));
        if (route != null) intent.putExtra(MessageNotificationRoute.EXTRA_KEY, route.encode());
        return intent;
    }

    /**
     * Posts the fixed "new message" notice under the given id, opening the app when tapped; used
     * when a push arrives that can't be read.
     */
    public static void sendNotice(int id) {
        BaseApp app = BaseApp.inst();
        if (app == null) return;
        PendingIntent open = PendingIntent.getActivity(app, id,
                buildPushRouteIntent(null, null, null),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationUtil.sendNotify(id, NotificationUtil.builder(NotificationUtil.MSG_NOTIFICATION)
                .setContentTitle(app.getApplicationInfo().loadLabel(app.getPackageManager()))
                .setContentText(app.getString(R.string.push_new_message_notice))
                .setAutoCancel(true)
                .setContentIntent(open)
                .build());
    }

    private IMUtil() {}
}
