// Stand-in for the Honor push SDK's message service (com.hihonor.push.sdk.HonorMessageService),
// which no registry here serves. The app's subclass is declared in the manifest; the push service
// on the phone starts it with an Intent, and this base class decodes that Intent into the
// callbacks.
//
// A run delivers as the vendor would by starting the service with action ACTION_MESSAGING_EVENT:
//   - a token: extra "push_token" (String) -> onNewToken(token);
//   - a data message: extra "message_data" (String), optional extra "message_type" (int, 0 when
//     absent) -> onMessageReceived(HonorPushDataMsg).
package com.hihonor.push.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class HonorMessageService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.hihonor.push.action.MESSAGING_EVENT";
    public static final String EXTRA_PUSH_TOKEN = "push_token";
    public static final String EXTRA_MESSAGE_DATA = "message_data";
    public static final String EXTRA_MESSAGE_TYPE = "message_type";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(HonorPushDataMsg message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            if (intent.hasExtra(EXTRA_PUSH_TOKEN)) {
                onNewToken(intent.getStringExtra(EXTRA_PUSH_TOKEN));
            } else if (intent.hasExtra(EXTRA_MESSAGE_DATA)) {
                onMessageReceived(new HonorPushDataMsg(
                        intent.getIntExtra(EXTRA_MESSAGE_TYPE, 0),
                        intent.getStringExtra(EXTRA_MESSAGE_DATA)));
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
