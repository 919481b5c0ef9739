// Stand-in for the Xiaomi push SDK's client (com.xiaomi.mipush.sdk.MiPushClient), which no
// registry here serves. registerPush gives this install a register ID (made once, kept in the
// app's preferences) and sends it, as the vendor's service does, to the app's PushMessageReceiver:
// a broadcast ACTION_COMMAND_RESULT, command "register", result code 0, the ID as the first
// argument, to the app's package, after registerPush returns.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {
    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = preferences.getString("reg_id", null);
        if (regId == null) {
            regId = "mi" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("reg_id", regId).apply();
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT)
                .setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
                .putStringArrayListExtra(PushMessageReceiver.EXTRA_COMMAND_ARGUMENTS,
                        new ArrayList<>(Collections.singletonList(regId)));
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(intent));
    }
}
