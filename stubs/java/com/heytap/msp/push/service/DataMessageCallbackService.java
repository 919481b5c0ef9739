// Stand-in for the OPPO (HeyTap) push SDK's data message service
// (com.heytap.msp.push.service.DataMessageCallbackService), which no registry here serves. The
// app's subclass is declared in the manifest; the push service on the phone starts it with an
// Intent, and this base class decodes that Intent into processMessage.
//
// A run delivers as the vendor would by starting the service with action ACTION_RECEIVE_MESSAGE,
// extras "content" and "data_extra" (String) -> processMessage(service, DataMessage).
package com.heytap.msp.push.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.msp.push.mode.DataMessage;

public abstract class DataMessageCallbackService extends Service {
    public static final String ACTION_RECEIVE_MESSAGE = "com.heytap.msp.push.RECEIVE_DATA_MESSAGE";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_DATA_EXTRA = "data_extra";

    public void processMessage(Context context, DataMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_RECEIVE_MESSAGE.equals(intent.getAction())) {
            processMessage(this, new DataMessage(intent.getStringExtra(EXTRA_CONTENT),
                    intent.getStringExtra(EXTRA_DATA_EXTRA)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
