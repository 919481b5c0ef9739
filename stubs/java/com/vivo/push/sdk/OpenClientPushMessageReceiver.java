// Stand-in for the vivo push SDK's receiver (com.vivo.push.sdk.OpenClientPushMessageReceiver),
// which no registry here serves. The app's subclass is declared in the manifest; the push service
// on the phone sends it broadcasts, and this base class decodes them into the callbacks.
//
// A run delivers as the vendor would by sending the receiver an Intent with action ACTION_RECEIVE
// and extra "message_type":
//   - "reg_id", extra "reg_id" (String) -> onReceiveRegId (the reg id is the token);
//   - "transmission", extras "message" (String) and "msg_id" (long) -> onTransmissionMessage;
//   - "call", extras "message" (String) and "msg_id" (String) -> onCallMessage;
//   - "notification_clicked" / "foreground_arrived", extras "skip_content" and "custom_value"
//     (String) -> onNotificationMessageClicked / onForegroundMessageArrived.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    public static final String ACTION_RECEIVE = "com.vivo.pushclient.action.RECEIVE";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_REG_ID = "reg_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_MSG_ID = "msg_id";
    public static final String EXTRA_SKIP_CONTENT = "skip_content";
    public static final String EXTRA_CUSTOM_VALUE = "custom_value";

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    }

    public void onCallMessage(CallMessage message) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    }

    public void onForegroundMessageArrived(UPSNotificationMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        if ("reg_id".equals(type)) {
            onReceiveRegId(context, intent.getStringExtra(EXTRA_REG_ID));
        } else if ("transmission".equals(type)) {
            onTransmissionMessage(context, new UnvarnishedMessage(
                    intent.getLongExtra(EXTRA_MSG_ID, 0L), intent.getStringExtra(EXTRA_MESSAGE)));
        } else if ("call".equals(type)) {
            onCallMessage(new CallMessage(
                    intent.getStringExtra(EXTRA_MSG_ID), intent.getStringExtra(EXTRA_MESSAGE)));
        } else if ("notification_clicked".equals(type)) {
            onNotificationMessageClicked(context, notificationOf(intent));
        } else if ("foreground_arrived".equals(type)) {
            onForegroundMessageArrived(notificationOf(intent));
        }
    }

    private static UPSNotificationMessage notificationOf(Intent intent) {
        return new UPSNotificationMessage(intent.getStringExtra(EXTRA_SKIP_CONTENT),
                intent.getStringExtra(EXTRA_CUSTOM_VALUE));
    }
}
