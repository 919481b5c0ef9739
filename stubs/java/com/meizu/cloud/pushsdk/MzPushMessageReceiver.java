// Stand-in for the Meizu push SDK's receiver (com.meizu.cloud.pushsdk.MzPushMessageReceiver), which
// no registry here serves. The app's subclass is declared in the manifest; the push service on the
// phone sends it broadcasts, and this base class decodes them into the callbacks.
//
// A run delivers as the vendor would by sending the receiver an Intent with action ACTION_MESSAGE
// and extra "message_type":
//   - "register", extra "push_id" (String) -> onRegisterStatus (the push id is the token);
//   - "message", extras "message" and "platform_extra" (String) -> onMessage;
//   - "notification_arrived" / "notification_clicked", extra "self_define_content" (String)
//     -> onNotificationArrived / onNotificationClicked.
// The unregister, switch, tag and alias results carry nothing the app reads and are not sent.
package com.meizu.cloud.pushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

public abstract class MzPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "com.meizu.flyme.push.intent.MESSAGE";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_PUSH_ID = "push_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PLATFORM_EXTRA = "platform_extra";
    public static final String EXTRA_SELF_DEFINE_CONTENT = "self_define_content";

    public void onRegisterStatus(Context context, RegisterStatus status) {
    }

    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
    }

    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    public void onSubTagsStatus(Context context, SubTagsStatus status) {
    }

    public void onSubAliasStatus(Context context, SubAliasStatus status) {
    }

    public void onMessage(Context context, String message, String platformExtra) {
    }

    public void onNotificationArrived(Context context, MzPushMessage message) {
    }

    public void onNotificationClicked(Context context, MzPushMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_MESSAGE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        if ("register".equals(type)) {
            onRegisterStatus(context, new RegisterStatus(intent.getStringExtra(EXTRA_PUSH_ID)));
        } else if ("message".equals(type)) {
            onMessage(context, intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringExtra(EXTRA_PLATFORM_EXTRA));
        } else if ("notification_arrived".equals(type)) {
            onNotificationArrived(context,
                    new MzPushMessage(intent.getStringExtra(EXTRA_SELF_DEFINE_CONTENT)));
        } else if ("notification_clicked".equals(type)) {
            onNotificationClicked(context,
                    new MzPushMessage(intent.getStringExtra(EXTRA_SELF_DEFINE_CONTENT)));
        }
    }
}
