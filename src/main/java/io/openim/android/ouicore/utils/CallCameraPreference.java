/*
 * Stores per-user camera-policy flags in one private SharedPreferences file, using keys made by
 * appending the user ID to a prefix, and runs registered listeners after each write. Reads resolve
 * the current user from BaseApp's login certificate; with no logged-in user every query returns
 * false and the setter does nothing.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Local camera policy: customer service accounts default OFF, other users default ON. */
public final class CallCameraPreference {
    private static final String PREFS = "call_camera_policy";
    private static final String KEY_ROLE_KNOWN = "role_known_";
    private static final String KEY_CUSTOMER = "customer_";
    private static final String KEY_CAMERA_ALLOWED = "camera_allowed_";
    /**
     * Listeners may be added while notifyChanged iterates over the set, and the same Runnable is
     * kept only once.
     */
    private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();

    private CallCameraPreference() {
    }

    /**
     * Can record the role of any user, not only the current one; apply updates the in-memory
     * preferences at once, so listeners read the new value.
     */
    public static void updateCustomerServiceStatus(String userId, boolean customer) {
        if (TextUtils.isEmpty(userId) || BaseApp.inst() == null) return;
        preferences()
                .edit()
                .putBoolean(KEY_ROLE_KNOWN + userId, true)
                .putBoolean(KEY_CUSTOMER + userId, customer)
                .apply();
        notifyChanged();
    }

    public static boolean isCurrentRoleKnown() {
        String userId = currentUserID();
        return !TextUtils.isEmpty(userId)
                && preferences().getBoolean(KEY_ROLE_KNOWN + userId, false);
    }

    public static boolean isCurrentUserCustomerService() {
        String userId = currentUserID();
        return !TextUtils.isEmpty(userId)
                && preferences().getBoolean(KEY_CUSTOMER + userId, false);
    }

    public static boolean isCameraAllowedForCurrentUser() {
        String userId = currentUserID();
        if (TextUtils.isEmpty(userId)) return false;
        // An unknown role reads as not customer service, so the camera is allowed; only customer
        // service accounts fall back to the stored flag, which defaults to false.
        if (!isCurrentUserCustomerService()) return true;
        return preferences().getBoolean(KEY_CAMERA_ALLOWED + userId, false);
    }

    public static void setCameraAllowedForCurrentUser(boolean allowed) {
        String userId = currentUserID();
        if (TextUtils.isEmpty(userId)) return;
        preferences().edit().putBoolean(KEY_CAMERA_ALLOWED + userId, allowed).apply();
        notifyChanged();
    }

    public static void addListener(Runnable listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    /**
     * Runs listeners synchronously on the calling thread.
     */
    private static void notifyChanged() {
        for (Runnable listener : LISTENERS)
            listener.run();
    }

    /**
     * Requires BaseApp.inst() to be non-null; the readers and the setter reach this only after
     * currentUserID returned a non-empty ID, which implies it.
     */
    private static SharedPreferences preferences() {
        return BaseApp.inst().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String currentUserID() {
        // A null certificate or a null userID both produce "".
        return BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? value(BaseApp.inst().loginCertificate.userID) : "";
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}
