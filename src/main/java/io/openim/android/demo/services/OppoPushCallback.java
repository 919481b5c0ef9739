/*
 * Handles OPPO push SDK callbacks. Registration results pass a token to VendorPushHelper, and
 * non-zero codes and errors are recorded in PushRegistrationTrace. Only onRegister and onError
 * act; the other callbacks do nothing.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;

import io.openim.android.ouicore.utils.L;

/**
 * OPPO 注册回调只登记厂商 token。
 */
public final class OppoPushCallback implements ICallBackResultService {
    private static final String TAG = "VendorPush";
    private final Context context;

    public OppoPushCallback(Context context) {
        // Keeps the application context for the trace and token calls made from the callbacks.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onRegister(int responseCode, String message, String registerId, String token) {
        // A non-zero code is recorded as an SDK failure, but the code below still tries to find
        // and pass on a token.
        if (responseCode != 0) {
            PushRegistrationTrace.record(context, PushRegistrationTrace.Provider.OPPO,
                    PushRegistrationTrace.Stage.SDK_FAILURE, (long) responseCode);
        }
        // Token order: the manager's stored register ID first, then the callback's token, then its
        // registerId argument.
        String registeredToken = HeytapPushManager.getRegisterID();
        if (TextUtils.isEmpty(registeredToken)) {
            registeredToken = !TextUtils.isEmpty(token) ? token : registerId;
        }
        Log.i("PushHealth", "OPPO registration callback code=" + responseCode
                + " registerIdPresent=" + !TextUtils.isEmpty(registeredToken)
                + " length=" + (registeredToken == null ? 0 : registeredToken.length()));
        if (!TextUtils.isEmpty(registeredToken)) {
            VendorPushHelper.onVendorToken(context, "oppo",
                    registeredToken, "oppo_callback");
        } else if (responseCode != 0) {
            L.e(TAG, "OPPO registration failed code=" + responseCode);
        }
    }

    @Override
    public void onUnRegister(int responseCode, String packageName, String token) {
    }

    @Override
    public void onGetPushStatus(int responseCode, int status) {
    }

    @Override
    public void onGetNotificationStatus(int responseCode, int status) {
    }

    @Override
    public void onSetPushTime(int responseCode, String content) {
    }

    @Override
    public void onError(int responseCode, String registerId, String packageName, String extra) {
        // Every error callback is recorded as an SDK failure with its response code.
        PushRegistrationTrace.record(context, PushRegistrationTrace.Provider.OPPO,
                PushRegistrationTrace.Stage.SDK_FAILURE, (long) responseCode);
        Log.e("PushHealth", "OPPO push callback error code=" + responseCode);
        L.e(TAG, "OPPO push error code=" + responseCode);
    }
}
