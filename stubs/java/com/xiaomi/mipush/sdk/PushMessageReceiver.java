// Stand-in for the Xiaomi push SDK's receiver (com.xiaomi.mipush.sdk.PushMessageReceiver), which
// no registry here serves. The app's subclass is declared in the manifest; the push service on the
// phone sends it broadcasts, and this base class decodes them into the callbacks.
//
// A run delivers as the vendor would by sending the receiver an Intent:
//   - action ACTION_RECEIVE_MESSAGE, extra "message_type" = "pass_through" | "notification_arrived"
//     | "notification_clicked", extra "content" (String)
//     -> onReceivePassThroughMessage / onNotificationMessageArrived / onNotificationMessageClicked;
//   - action ACTION_COMMAND_RESULT, extras "command" (String), "result_code" (long, 0 = success),
//     "command_arguments" (ArrayList<String>; for "register" the first one is the token)
//     -> onReceiveRegisterResult for "register", onCommandResult for any other command.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_COMMAND_ARGUMENTS = "command_arguments";

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            MiPushMessage message = new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT));
            String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
            if ("pass_through".equals(type)) {
                onReceivePassThroughMessage(context, message);
            } else if ("notification_arrived".equals(type)) {
                onNotificationMessageArrived(context, message);
            } else if ("notification_clicked".equals(type)) {
                onNotificationMessageClicked(context, message);
            }
        } else if (ACTION_COMMAND_RESULT.equals(intent.getAction())) {
            MiPushCommandMessage message = new MiPushCommandMessage(
                    intent.getStringExtra(EXTRA_COMMAND),
                    intent.getLongExtra(EXTRA_RESULT_CODE, 0L),
                    intent.getStringArrayListExtra(EXTRA_COMMAND_ARGUMENTS));
            if ("register".equals(message.getCommand())) {
                onReceiveRegisterResult(context, message);
            } else {
                onCommandResult(context, message);
            }
        }
    }
}
