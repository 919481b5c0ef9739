/*
 * Forwards presentation events to one optional Handler held in a volatile static field. With no
 * handler set, acknowledgment does nothing and suppression reports false.
 */
package io.openim.android.ouicore.im;

import android.content.Context;

import io.openim.android.sdk.models.Message;

/** Forwards message presentation events to an optional handler. */
public final class MessagePushPresentationReporter {
    public interface Handler {
        void acknowledgeForegroundMessage(Context context, Message message);

        boolean shouldSuppressBackgroundLocalNotification(Context context);
    }
    private static volatile Handler handler;

    private MessagePushPresentationReporter() {}

    /**
     * Replaces any previous handler; passing null turns forwarding off.
     */
    public static void setHandler(Handler nextHandler) {
        handler = nextHandler;
    }

    public static void acknowledgeForegroundMessage(Context context,
            Message message) {
        // Reading the field once into a local keeps a concurrent setHandler(null) between the
        // check and the call from causing a null dereference.
        Handler current = handler;
        if (current != null) {
            current.acknowledgeForegroundMessage(context, message);
        }
    }

    public static boolean shouldSuppressBackgroundLocalNotification(Context context) {
        Handler current = handler;
        return current != null
                && current.shouldSuppressBackgroundLocalNotification(context);
    }
}
