/*
 * Receives Honor push callbacks: a new push token is handed to VendorPushHelper labelled "honor"
 * with source "honor_callback", and a message with a non-blank data string goes to
 * AndroidPushMessageRouter as a raw payload.
 */
package io.openim.android.demo.services;

import com.hihonor.push.sdk.HonorMessageService;
import com.hihonor.push.sdk.HonorPushDataMsg;

import io.openim.android.demo.push.AndroidPushMessageRouter;
import io.openim.android.ouicore.utils.L;

public final class HonorPushService extends HonorMessageService {
    private static final int MESSAGE_TYPE_VOIP = 2;
    private static final String TAG = "HonorPush";

    @Override
    public void onNewToken(String pushToken) {
        VendorPushHelper.onVendorToken(
                getApplicationContext(),
                "honor",
                pushToken,
                "honor_callback");
    }

    @Override
    public void onMessageReceived(HonorPushDataMsg message) {
        if (message == null || message.getData() == null
                || message.getData().trim().isEmpty()) {
            return;
        }
        // VoIP-type messages only get an extra log line and then take the same routing path as
        // every other message.
        if (message.getType() == MESSAGE_TYPE_VOIP) {
            L.i(TAG, "[HONOR_VOIP_RECEIVED]");
        }
        AndroidPushMessageRouter.handleRawPayload(
                getApplicationContext(), message.getData());
    }
}
