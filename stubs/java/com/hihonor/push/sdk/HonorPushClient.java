// Stand-in for the Honor push SDK's client (com.hihonor.push.sdk.HonorPushClient), which no
// registry here serves. init(context, true) turns on automatic initialisation: the vendor's
// service then gives this install a token (made once, kept in the app's preferences) and starts
// the app's HonorMessageService with it (action MESSAGING_EVENT, extra "push_token"), after init
// returns. A JVM host runs no started service by itself: a run follows the started Intent.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class HonorPushClient {
    private static final HonorPushClient INSTANCE = new HonorPushClient();

    private HonorPushClient() {
    }

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean isAutoInitEnabled) {
        if (!isAutoInitEnabled) {
            return;
        }
        Context app = context.getApplicationContext();
        SharedPreferences preferences = app.getSharedPreferences("honor_push", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = "honor" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).apply();
        }
        Intent intent = new Intent(HonorMessageService.ACTION_MESSAGING_EVENT)
                .setPackage(app.getPackageName()).putExtra(HonorMessageService.EXTRA_PUSH_TOKEN, token);
        new Handler(Looper.getMainLooper()).post(() -> {
            for (ResolveInfo service : app.getPackageManager().queryIntentServices(intent, 0)) {
                app.startService(new Intent(intent).setClassName(
                        service.serviceInfo.packageName, service.serviceInfo.name));
            }
        });
    }
}
