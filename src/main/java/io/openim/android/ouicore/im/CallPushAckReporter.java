/*
 * Forwards a displayed call notification's acknowledgement ID to a replaceable handler with the
 * application context, dropping the report when no handler is set or the ID is empty.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.text.TextUtils;

public final class CallPushAckReporter {

    public interface Handler {
        void onCallNotificationDisplayed(Context context, String acknowledgementID);
    }

    private static volatile Handler handler;

    private CallPushAckReporter() {
    }

    public static void reportDisplayed(Context context, String acknowledgementID) {
        Handler current = handler;
        if (current != null && !TextUtils.isEmpty(acknowledgementID)) {
            current.onCallNotificationDisplayed(context.getApplicationContext(), acknowledgementID);
        }
    }

    public static void setHandler(Handler callback) {
        handler = callback;
    }
}
