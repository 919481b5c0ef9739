/*
 * Decides whether a call push should be acknowledged: type must be 1, the ID exactly 24 letters,
 * digits, underscores or hyphens, and the expiry either unset (zero or negative) or later than
 * now.
 */
package io.openim.android.ouicore.im;

public final class CallPushAckPolicy {

    private CallPushAckPolicy() {
    }

    public static boolean isValidId(String id) {
        return id != null && id.matches("^[A-Za-z0-9_-]{24}$");
    }

    public static boolean shouldAcknowledge(int notificationType, String id,
            long expiresAtMillis, long nowMillis) {
        return notificationType == 1
                && isValidId(id)
                && (expiresAtMillis <= 0L || expiresAtMillis > nowMillis);
    }
}
