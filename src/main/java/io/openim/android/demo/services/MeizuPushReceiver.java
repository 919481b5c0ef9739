/*
 * Receives Meizu push broadcasts and forwards them. The push id from a registration status becomes
 * the vendor token, pass-through messages are routed as raw payloads, and for notifications shown
 * or clicked by the system the self-defined content string goes to the router's arrival or
 * open-route handler. Unregister, switch, tag and alias status callbacks are accepted and ignored.
 */
package io.openim.android.demo.services;

import android.content.Context;

import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.meizu.cloud.pushsdk.handler.MzPushMessage;
import com.meizu.cloud.pushsdk.platform.message.PushSwitchStatus;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.meizu.cloud.pushsdk.platform.message.SubAliasStatus;
import com.meizu.cloud.pushsdk.platform.message.SubTagsStatus;
import com.meizu.cloud.pushsdk.platform.message.UnRegisterStatus;

import io.openim.android.demo.push.AndroidPushMessageRouter;

public final class MeizuPushReceiver extends MzPushMessageReceiver {
    @Override
    public void onRegisterStatus(Context context, RegisterStatus status) {
        // Only a null status is filtered; the push id itself is forwarded as it is.
        if (status != null) {
            VendorPushHelper.onVendorToken(
                    context,
                    "meizu",
                    status.getPushId(),
                    "meizu_callback");
        }
    }

    @Override
    public void onUnRegisterStatus(Context context, UnRegisterStatus status) {
    }

    @Override
    public void onPushStatus(Context context, PushSwitchStatus status) {
    }

    @Override
    public void onSubTagsStatus(Context context, SubTagsStatus status) {
    }

    @Override
    public void onSubAliasStatus(Context context, SubAliasStatus status) {
    }

    /**
     * platformExtra is not used; only the message body is routed.
     */
    @Override
    public void onMessage(Context context, String message, String platformExtra) {
        handleMessage(context, message);
    }

    @Override
    public void onNotificationArrived(Context context, MzPushMessage message) {
        if (message != null) {
            AndroidPushMessageRouter.handleVendorNotificationArrival(
                    context, message.getSelfDefineContentString());
        }
    }

    @Override
    public void onNotificationClicked(Context context, MzPushMessage message) {
        // Clicks open the route described by the same self-defined content that the arrival
        // callback reports; a null message is skipped, but a null content string is passed
        // through.
        if (message != null) {
            AndroidPushMessageRouter.openRoute(
                    context, message.getSelfDefineContentString());
        }
    }

    private void handleMessage(Context context, String message) {
        // Null or whitespace-only pass-through messages are dropped before routing.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        AndroidPushMessageRouter.handleRawPayload(context, message);
    }
}
