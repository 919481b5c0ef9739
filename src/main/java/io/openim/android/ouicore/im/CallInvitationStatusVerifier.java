/*
 * Holds one replaceable handler that checks whether a call room is still valid and reports VALID,
 * INVALID or UNAVAILABLE through the callback. verify returns false, and never invokes the
 * callback itself, when no handler is set or the room ID is empty. It returns true after passing
 * the request to the handler with the application context. The handler field is volatile, so
 * setHandler is seen by other threads.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.text.TextUtils;

/**
 * Optional hook that checks whether a call invitation is still valid.
 */
public final class CallInvitationStatusVerifier {

    public enum Result {
        VALID,
        INVALID,
        UNAVAILABLE,
    }

    public interface Callback {
        void onResult(Result result);
    }

    public interface Handler {
        void verify(Context context, String roomID, Callback callback);
    }

    private static volatile Handler handler;

    private CallInvitationStatusVerifier() {
    }

    public static boolean verify(Context context, String roomID, Callback callback) {
        Handler current = handler;
        if (current == null || TextUtils.isEmpty(roomID)) {
            return false;
        }
        current.verify(context.getApplicationContext(), roomID, callback);
        return true;
    }

    public static void setHandler(Handler callback) {
        handler = callback;
    }
}
