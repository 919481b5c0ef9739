/*
 * Keeps a best-effort background service running or stopped, and triggers OpenIM session recovery
 * in response to lifecycle, push, network and settings events. The public hooks call
 * applyServiceState, which runs the service only when the keep-alive preference is on and a cached
 * login exists. They also call requestRecovery, which throttles requests and posts recoverNow to
 * the main thread. recoverNow either nudges a logged-in SDK through networkChanged or restores the
 * session from the cached certificate. Three static atomics, shared by all callers, track the last
 * accepted recovery time and whether the SDK is connected or already reconnecting; the onSdk hooks
 * and onLoggedOut keep them current.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** Coordinates best-effort background delivery without owning message data. */
public final class BackgroundDeliveryCoordinator {
    private static final String TAG = "BackgroundDelivery";
    /**
     * Minimum gap between two accepted recovery requests on the elapsed-realtime clock. For
     * example, a request at 1000 ms followed by one at 1500 ms is dropped, because 500 < 800.
     */
    private static final long RECOVERY_DEDUP_MS = 800L;

    /**
     * Recovery always runs on the main thread, whatever thread raised the event, such as a
     * connectivity callback.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Zero means no recovery has been accepted since process start or logout, which lets the first
     * request through the throttle.
     */
    private static final AtomicLong LAST_RECOVERY_AT = new AtomicLong();
    private static final AtomicBoolean SDK_CONNECTED = new AtomicBoolean(false);
    /**
     * Set while a reconnect is pending, so concurrent triggers don't call networkChanged twice. It
     * is cleared by the connected or disconnected outcome, or by a failed call.
     */
    private static final AtomicBoolean SDK_RECOVERY_IN_FLIGHT = new AtomicBoolean(false);

    private BackgroundDeliveryCoordinator() {
    }

    public static void initialize(Context context) {
        applyServiceState(context);
    }

    public static void onForeground(Context context) {
        applyServiceState(context);
        // Forced, so returning to the foreground recovers even when the background-connection
        // setting is off.
        requestRecovery(context, "foreground", true);
    }

    public static void onBackground(Context context) {
        applyServiceState(context);
    }

    public static void onPushWake(Context context) {
        applyServiceState(context);
        requestRecovery(context, "vendor_push_wake", true);
    }

    public static void onNetworkAvailable(Context context) {
        // Not forced, so it is dropped while the app is in the background and the
        // background-connection setting is off.
        requestRecovery(context, "network_available", false);
    }

    public static void onSettingsChanged(Context context) {
        applyServiceState(context);
        if (BackgroundDeliverySettings.isBackgroundConnectionEnabled(context)) {
            requestRecovery(context, "settings_enabled", true);
        }
    }

    public static void onLoggedOut(Context context) {
        // Resetting to zero lets the next session's first recovery request pass the throttle at
        // once.
        LAST_RECOVERY_AT.set(0L);
        SDK_CONNECTED.set(false);
        SDK_RECOVERY_IN_FLIGHT.set(false);
        stopService(context);
    }

    /**
     * Marks a reconnect in progress so recoverNow skips a second nudge until the SDK reports
     * connected or disconnected.
     */
    public static void onSdkConnecting() {
        SDK_CONNECTED.set(false);
        SDK_RECOVERY_IN_FLIGHT.set(true);
    }

    public static void onSdkConnected() {
        SDK_CONNECTED.set(true);
        SDK_RECOVERY_IN_FLIGHT.set(false);
    }

    public static void onSdkDisconnected() {
        SDK_CONNECTED.set(false);
        SDK_RECOVERY_IN_FLIGHT.set(false);
    }

    /**
     * Called on nearly every event, so it must be repeatable: a stop when not running and a start
     * when already running are both tolerated.
     */
    public static void applyServiceState(Context context) {
        Context appContext = context.getApplicationContext();
        boolean shouldRun = BackgroundDeliverySettings.isKeepAliveServiceEnabled(appContext)
                && hasCachedSession(appContext);
        if (!shouldRun) {
            stopService(appContext);
            return;
        }
        try {
            // startService can throw at runtime, for instance when the platform refuses a start
            // from the background; the failure is only logged.
            appContext.startService(new Intent(appContext, BackgroundDeliveryService.class));
        } catch (RuntimeException error) {
            L.w(TAG, "service start unavailable: " + error.getClass().getSimpleName());
        }
    }

    private static void requestRecovery(final Context context, final String reason, boolean force) {
        final Context appContext = context.getApplicationContext();
        // Forced requests skip this check. Non-forced ones proceed only in the foreground or with
        // background connection enabled.
        if (!force && isAppBackground() && !BackgroundDeliverySettings.isBackgroundConnectionEnabled(appContext)) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long previous = LAST_RECOVERY_AT.get();
        // A throttle example: previous = 10000 and now = 10300 gives 300 < 800, so the request is
        // dropped.
        if (previous > 0 && now - previous < RECOVERY_DEDUP_MS) {
            return;
        }
        // If two callers read the same previous value, only one wins the swap and posts recovery.
        // The loser returns without retrying.
        if (!LAST_RECOVERY_AT.compareAndSet(previous, now)) {
            return;
        }
        MAIN_HANDLER.post(() -> recoverNow(appContext, reason));
    }

    private static void recoverNow(Context context, String reason) {
        // Credentials are read again because logout or cache changes may happen between the post
        // and this run.
        LoginCertificate cached = LoginCertificate.getCache(context);
        if (cached == null
                || TextUtils.isEmpty(cached.userID)
                || TextUtils.isEmpty(cached.imToken)) {
            return;
        }
        BaseApp base = BaseApp.inst();
        if (base == null) {
            return;
        }
        // The cached certificate is handed to the app before either recovery path runs.
        base.setLoginCertificate(cached);
        if (IMUtil.isLogged()) {
            if (SDK_CONNECTED.get()) {
                L.i(TAG, "skip recovery for healthy OpenIM session reason=" + reason);
                return;
            }
            // Claims the in-flight flag; onSdkConnected or onSdkDisconnected releases it.
            if (!SDK_RECOVERY_IN_FLIGHT.compareAndSet(false, true)) {
                L.i(TAG, "skip duplicate OpenIM recovery reason=" + reason);
                return;
            }
            L.i(TAG, "resume OpenIM session reason=" + reason);
            RecoveryTrace.record("transport_recovery", reason, 0);
            try {
                OpenIMClient.getInstance().networkChanged();
            } catch (RuntimeException error) {
                // Clears the claim so a later request can try again instead of being blocked
                // forever.
                SDK_RECOVERY_IN_FLIGHT.set(false);
                L.w(TAG, "OpenIM recovery unavailable: " + error.getClass().getSimpleName());
            }
            return;
        }
        // Not logged in, so a full login from the cached user is attempted instead of a transport
        // nudge.
        try {
            L.i(TAG, "restore OpenIM session reason=" + reason);
            Easy.find(UserLogic.class).loginCacheUser(null);
        } catch (RuntimeException error) {
            L.w(TAG, "session restore unavailable: " + error.getClass().getSimpleName());
        }
    }

    private static boolean hasCachedSession(Context context) {
        LoginCertificate cached = LoginCertificate.getCache(context);
        return cached != null
                && !TextUtils.isEmpty(cached.userID)
                && !TextUtils.isEmpty(cached.imToken);
    }

    /**
     * Treats an unknown state as background: a missing app instance or any error returns true,
     * which suppresses non-forced recovery when the setting is off.
     */
    private static boolean isAppBackground() {
        try {
            return BaseApp.inst() == null
                    || Boolean.TRUE.equals(BaseApp.inst().isAppBackground.val());
        } catch (Throwable ignored) {
            return true;
        }
    }

    private static void stopService(Context context) {
        try {
            context.getApplicationContext().stopService(
                    new Intent(context.getApplicationContext(), BackgroundDeliveryService.class));
        } catch (RuntimeException error) {
            L.w(TAG, "service stop unavailable: " + error.getClass().getSimpleName());
        }
    }
}
