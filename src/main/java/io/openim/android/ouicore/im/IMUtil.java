package io.openim.android.ouicore.im;

import android.app.PendingIntent;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.LoginStatus;
import io.openim.android.sdk.models.Message;

public final class IMUtil {
    /** Whether the IM SDK holds a logged-in session. */
    public static boolean isLogged() {
        return OpenIMClient.getInstance().getLoginStatus() == LoginStatus.LOGGED;
    }

    /**
     * Whether the message is a call signal: a signaling notification (1601), or a custom message
     * (110) whose data carries a call customType from 200 to 204.
     */
    public static boolean isSignalingMsg(Message message) {
        if (message == null) return false;
        if (message.getContentType() == 1601) return true;
        if (message.getContentType() != 110 || message.getCustomElem() == null) return false;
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
        return send.compareTo(recv) < 0 ? "si_" + send + "_" + recv : "si_" + recv + "_" + send;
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

    /** TEMP (push issue): a message's preview text, until the core message services issue lands. */
    public static CharSequence getMsgParse(io.openim.android.sdk.models.Message message,
            boolean withSender) {
        return message == null || message.getTextElem() == null
                || message.getTextElem().getContent() == null
                ? "" : message.getTextElem().getContent();
    }

    private IMUtil() {}
}
