// Stand-in for the Meizu push SDK's manager (com.meizu.cloud.pushsdk.PushManager), which no
// registry here serves. register gives this install a push id (made once, kept in the app's
// preferences) and sends it, as the vendor's service does, to the app's MzPushMessageReceiver:
// a broadcast ACTION_MESSAGE, message_type "register", extra "push_id", to the app's package,
// after register returns.
package com.meizu.cloud.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PushManager {
    private PushManager() {
    }

    public static void register(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences("meizu_push", Context.MODE_PRIVATE);
        String pushId = preferences.getString("push_id", null);
        if (pushId == null) {
            pushId = "mz" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("push_id", pushId).apply();
        }
        Intent intent = new Intent(MzPushMessageReceiver.ACTION_MESSAGE)
                .setPackage(app.getPackageName())
                .putExtra(MzPushMessageReceiver.EXTRA_MESSAGE_TYPE, "register")
                .putExtra(MzPushMessageReceiver.EXTRA_PUSH_ID, pushId);
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(intent));
    }
}
