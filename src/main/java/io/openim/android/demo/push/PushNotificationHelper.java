package io.openim.android.demo.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import io.openim.android.demo.R;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.models.Message;

/**
 * Posts the system notification of a pushed message. One notification per conversation: a newer
 * message of the conversation replaces the older one. A tap opens PushRouteActivity with the
 * message's route.
 */
public final class PushNotificationHelper {
    /** The slot of a pushed notice that names no conversation. */
    private static final int NOTICE_ID = 201;

    private PushNotificationHelper() {
    }

    public static void notifyParsedMessage(Context context, PushPayloadParser.ParsedPayload parsed) {
        if (context == null || parsed == null) return;
        Context app = context.getApplicationContext();
        Message message = parsed.message;
        String conversationID = IMUtil.conversationIDOf(message);
        if (TextUtils.isEmpty(conversationID) && !TextUtils.isEmpty(parsed.groupId)) {
            conversationID = "sg_" + parsed.groupId;
        }
        int id = TextUtils.isEmpty(conversationID) ? NOTICE_ID : notificationId(conversationID);
        String title = !TextUtils.isEmpty(parsed.title) ? parsed.title
                : app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        CharSequence text = message == null ? null : IMUtil.getMsgParse(message, true);
        if (TextUtils.isEmpty(text)) text = app.getString(R.string.push_new_message_notice);

        Bundle extras = new Bundle();
        if (!TextUtils.isEmpty(conversationID)) {
            extras.putString(NotificationUtil.EXTRA_CONVERSATION_ID, conversationID);
        }
        if (message != null) {
            extras.putString(NotificationUtil.EXTRA_CLIENT_MESSAGE_ID, message.getClientMsgID());
            extras.putString(NotificationUtil.EXTRA_SERVER_MESSAGE_ID, message.getServerMsgID());
        }
        PendingIntent open = PendingIntent.getActivity(app, id,
                IMUtil.buildPushRouteIntent(parsed.userId, parsed.groupId, message),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = NotificationUtil.builder(NotificationUtil.MSG_NOTIFICATION)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(message != null && message.getSendTime() > 0
                        ? message.getSendTime() : System.currentTimeMillis())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setContentIntent(open)
                .addExtras(extras)
                .build();
        NotificationUtil.sendNotify(id, notification);
        if (!TextUtils.isEmpty(conversationID)) {
            NotificationUtil.registerMessageNotification(app, conversationID, id, null,
                    message == null ? null : message.getClientMsgID(),
                    message == null ? null : message.getServerMsgID());
        }
    }

    /** A positive id per conversation, away from the fixed notice and call slots. */
    private static int notificationId(String conversationID) {
        return 100_000_000 + (conversationID.hashCode() & 0x3fffffff) % 800_000_000;
    }
}
