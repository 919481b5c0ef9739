// Stand-in for the OPPO (HeyTap) push SDK's manager (com.heytap.msp.push.HeytapPushManager), which
// no registry here serves. Registration gets a register ID as the vendor's service would give one:
// the first registration of an install makes one and keeps it in the app's preferences, later ones
// return the same. The ID is then answered by getRegisterID() and delivered to the callback's
// onRegister(0, "success", registerId, registerId) on the main thread, after register() returns.
package com.heytap.msp.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public final class HeytapPushManager {
    private static final String PREFERENCES = "heytap_push";
    private static final String KEY_REGISTER_ID = "register_id";
    private static volatile String registerId;

    private HeytapPushManager() {
    }

    public static void register(Context context, String appKey, String appSecret,
            ICallBackResultService callback) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(KEY_REGISTER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_REGISTER_ID, id).apply();
        }
        String assigned = id;
        new Handler(Looper.getMainLooper()).post(() -> {
            registerId = assigned;
            if (callback != null) {
                callback.onRegister(0, "success", assigned, assigned);
            }
        });
    }

    /** The register ID of this install once a registration has completed, else null. */
    public static String getRegisterID() {
        return registerId;
    }
}
