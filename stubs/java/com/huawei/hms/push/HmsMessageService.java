// Stand-in for the Huawei push SDK's message service (com.huawei.hms.push.HmsMessageService), which
// no registry here serves. The app's subclass is declared in the manifest; the push service on the
// phone starts it with an Intent, and this base class decodes that Intent into the callbacks.
//
// A run delivers as the vendor would by starting the service with action ACTION_MESSAGING_EVENT:
//   - a token: extra "push_token" (String), optional extra "token_extras" (Bundle)
//     -> onNewToken(token, extras), which by default passes on to onNewToken(token);
//   - a data message: extra "message_data" (String; a JSON object also reads as a key/value map)
//     -> onMessageReceived(RemoteMessage).
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class HmsMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.huawei.push.action.MESSAGING_EVENT";
    public static final String EXTRA_PUSH_TOKEN = "push_token";
    public static final String EXTRA_TOKEN_EXTRAS = "token_extras";
    public static final String EXTRA_MESSAGE_DATA = "message_data";

    public void onNewToken(String token) {
    }

    public void onNewToken(String token, Bundle extras) {
        onNewToken(token);
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_PUSH_TOKEN)) {
                Bundle extras = intent.getBundleExtra(EXTRA_TOKEN_EXTRAS);
                onNewToken(intent.getStringExtra(EXTRA_PUSH_TOKEN),
                        extras != null ? extras : new Bundle());
            } else if (intent.hasExtra(EXTRA_MESSAGE_DATA)) {
                onMessageReceived(new RemoteMessage(intent.getStringExtra(EXTRA_MESSAGE_DATA)));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
