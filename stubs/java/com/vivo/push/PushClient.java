// Stand-in for the vivo push SDK's client (com.vivo.push.PushClient), which no registry here
// serves. After initialize, turnOnPush answers its listener with state 0 and gives this install a
// reg id (made once, kept in the app's preferences), which it sends, as the vendor's service does,
// to the app's OpenClientPushMessageReceiver: a broadcast ACTION_RECEIVE, message_type "reg_id",
// extra "reg_id", to the app's package, after turnOnPush returns. Without initialize it answers
// state 1 and sends nothing.
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import java.util.UUID;

public final class PushClient {
    private static PushClient instance;
    private final Context context;
    private boolean initialized;

    private PushClient(Context context) {
        this.context = context;
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new PushClient(context.getApplicationContext());
        }
        return instance;
    }

    public void initialize() {
        initialized = true;
    }

    public void turnOnPush(IPushActionListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        if (!initialized) {
            main.post(() -> listener.onStateChanged(1));
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("vivo_push", Context.MODE_PRIVATE);
        String regId = preferences.getString("reg_id", null);
        if (regId == null) {
            regId = "vivo" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("reg_id", regId).apply();
        }
        Intent intent = new Intent(OpenClientPushMessageReceiver.ACTION_RECEIVE)
                .setPackage(context.getPackageName())
                .putExtra(OpenClientPushMessageReceiver.EXTRA_MESSAGE_TYPE, "reg_id")
                .putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, regId);
        main.post(() -> {
            listener.onStateChanged(0);
            context.sendBroadcast(intent);
        });
    }
}
