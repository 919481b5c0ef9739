/*
 * Receives Huawei HMS push callbacks: both token callbacks forward the token to VendorPushHelper
 * under "huawei", and incoming messages are passed on to AndroidPushMessageRouter.
 */
package io.openim.android.demo.services;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import io.openim.android.demo.push.AndroidPushMessageRouter;

import java.util.Map;

public final class HuaweiPushService extends HmsMessageService {
    @Override
    public void onNewToken(String pushToken) {
        // Differs from the two-argument overload only in the source label passed on with the
        // token; the extras bundle there is not read.
        handleToken(pushToken, "huawei_callback_legacy");
    }

    @Override
    public void onNewToken(String pushToken, Bundle extras) {
        handleToken(pushToken, "huawei_callback");
    }

    private void handleToken(String pushToken, String callbackSource) {
        VendorPushHelper.onVendorToken(
                getApplicationContext(),
                "huawei",
                pushToken,
                callbackSource);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message == null) {
            return;
        }
        // The key-value data map is preferred; the raw data string is used only when the map is
        // null or empty, and a null or blank string is dropped.
        Map<String, String> data = message.getDataOfMap();
        if (data != null && !data.isEmpty()) {
            AndroidPushMessageRouter.handleDataMap(getApplicationContext(), data);
            return;
        }
        String rawData = message.getData();
        if (rawData != null && !rawData.trim().isEmpty()) {
            AndroidPushMessageRouter.handleRawPayload(getApplicationContext(), rawData);
        }
    }
}
