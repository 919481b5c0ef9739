/*
 * Stores two boolean switches in private shared preferences. One gates the keep-alive service; the
 * other permits recovery while the app is in the background. Both default to true when never
 * written. The setters use apply, so disk writes are asynchronous, but later reads in the same
 * process see the new value.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;

/** Best-effort background delivery preferences without any business data model. */
public final class BackgroundDeliverySettings {
    private static final String PREFS_NAME = "background_delivery_settings";
    private static final String KEY_KEEP_ALIVE_SERVICE = "keep_alive_service";
    private static final String KEY_BACKGROUND_CONNECTION = "background_connection";

    private BackgroundDeliverySettings() {
    }

    public static boolean isKeepAliveServiceEnabled(Context context) {
        // Defaults to true, so a fresh install runs the service as soon as a session is cached.
        return prefs(context).getBoolean(KEY_KEEP_ALIVE_SERVICE, true);
    }

    public static void setKeepAliveServiceEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_KEEP_ALIVE_SERVICE, enabled).apply();
    }

    public static boolean isBackgroundConnectionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BACKGROUND_CONNECTION, true);
    }

    public static void setBackgroundConnectionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BACKGROUND_CONNECTION, enabled).apply();
    }

    /**
     * Always resolves through the application context, so callers passing any Context share one
     * preference file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
