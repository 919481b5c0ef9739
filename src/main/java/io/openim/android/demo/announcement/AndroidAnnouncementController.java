/*
 * Drives the announcement dialog from activity lifecycle callbacks. install registers one instance
 * per process. Each resumed activity becomes the host and starts a pulse that runs tick every 250
 * ms while a host exists. tick starts a fetch at most once per 60 s, and accept turns each result
 * into a session with an expiry. tick then shows or hides the dialog, keeps it hidden during a
 * call, and reports visibility so the countdown advances. close records a dismissal in memory and,
 * for "once" notices, in SharedPreferences keyed by package and build.
 */
package io.openim.android.demo.announcement;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.android.arouter.launcher.ARouter;

import io.openim.android.demo.BuildConfig;
import io.openim.android.demo.update.AppUpdateController;
import io.openim.android.ouicalling.CallingServiceImp;
import io.openim.android.ouicore.widget.WebLinkActions;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

public final class AndroidAnnouncementController implements Application.ActivityLifecycleCallbacks {
    private static final long POLL_MS = 60_000;
    private static final long PULSE_MS = 250;
    private static final long RESUME_THROTTLE_MS = 5_000;

    private static AndroidAnnouncementController instance;

    private final String pkg;
    private final long build;
    private final Fetcher fetcher;
    private final BooleanSupplier calling;
    private final LongSupplier now;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());

    private Activity host;
    private AnnouncementSession session;
    private AnnouncementDialog dialog;
    private boolean fetching;
    /**
     * Starting one poll interval in the past makes the first tick fetch at once.
     */
    private long lastFetch = -POLL_MS;
    private String closedThisLaunch;
    /**
     * The pulse reschedules itself after each tick; schedule stops the loop once the host is
     * cleared.
     */
    private final Runnable pulse = () -> {
        tick();
        schedule();
    };

    AndroidAnnouncementController(Application app, String pkg, long build, Fetcher fetcher, BooleanSupplier calling,
            LongSupplier now) {
        this.pkg = pkg;
        this.build = build;
        this.fetcher = fetcher;
        this.calling = calling;
        this.now = now;
        this.prefs = app.getSharedPreferences("android_announcement_v1", Application.MODE_PRIVATE);
    }

    /**
     * Calling install again is a no-op, so callbacks are never registered twice.
     */
    public static void install(Application app) {
        if (instance != null) {
            return;
        }
        instance = new AndroidAnnouncementController(app, app.getPackageName(), BuildConfig.VERSION_CODE,
                AnnouncementRepository::fetch, () -> {
            Object service = ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
            return service instanceof CallingServiceImp && ((CallingServiceImp) service).isCalling();
        }, SystemClock::elapsedRealtime);
        app.registerActivityLifecycleCallbacks(instance);
    }

    public static boolean isPresenting() {
        AndroidAnnouncementController controller = instance;
        return controller != null && controller.dialog != null && controller.dialog.isShowing();
    }

    void tick() {
        long time = now.getAsLong();
        Activity activity = host;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            hide();
            return;
        }
        // The fetching flag prevents overlapping requests. lastFetch is set when a request starts,
        // so polls are spaced from each request's start.
        if (!fetching && time - lastFetch >= POLL_MS) {
            fetching = true;
            lastFetch = time;
            // The start time is passed through so accept can subtract the request's duration. The
            // extra tick shows the result without waiting for the next pulse.
            fetcher.fetch(pkg, build, result -> {
                fetching = false;
                accept(result, time, now.getAsLong());
                tick();
            });
        }
        // A session ends when its expiry passes or the notice stops matching this install.
        if (session != null && !session.valid(pkg, build, time)) {
            hide();
            session = null;
        }
        boolean activeCall;
        try {
            // If the call check throws, the code assumes a call is in progress and keeps the
            // dialog hidden.
            activeCall = calling.getAsBoolean();
        } catch (RuntimeException ignored) {
            activeCall = true;
        }
        // hide keeps the session, so after a call ends the dialog is rebuilt with its read time
        // preserved.
        if (session == null || activeCall) {
            hide();
            return;
        }
        if (dialog == null) {
            AppUpdateController.pauseForAnnouncement();
            // The website action reads host and session when clicked and routes the URL through
            // WebLinkActions, with AnnouncementBrowser.open as the opener.
            dialog = new AnnouncementDialog(activity, session, this::close,
                    () -> WebLinkActions.show(host, session.notice.websiteUrl,
                            value -> AnnouncementBrowser.open(host, value)));
            try {
                // If show throws, the dialog is dropped and the next tick tries again.
                dialog.show();
            } catch (RuntimeException ignored) {
                hide();
                return;
            }
        }
        // Read time accrues only while the dialog's window has focus, so any window covering it
        // pauses the countdown.
        session.visibility(dialog.isShowing() && dialog.getWindow() != null
                && dialog.getWindow().getDecorView().hasWindowFocus(), time);
        dialog.update();
    }

    /**
     * requestStartedAt is when the request started; time is when the callback ran. A null result (failed
     * fetch) leaves the session until it expires.
     */
    void accept(AndroidAnnouncement.Result result, long requestStartedAt, long time) {
        if (result == null) {
            return;
        }
        AndroidAnnouncement notice = result.notice;
        // A server time earlier than displayFrom means the notice is not due yet, so it is
        // dropped.
        if (notice == null || !notice.matches(pkg, build) || result.serverTime < notice.displayFrom) {
            hide();
            session = null;
            return;
        }
        // Lifetime is capped by the lease and the display window, minus the time the request took.
        long serverLease = Math.min(POLL_MS * 5, result.leaseSeconds * 1000L);
        long serverRemaining = notice.displayUntil > 0
                ? Math.min(serverLease, notice.displayUntil - result.serverTime) : serverLease;
        long valid = serverRemaining - Math.max(0, time - requestStartedAt);
        if (valid <= 0) {
            hide();
            session = null;
            return;
        }
        String key = notice.key(pkg, build);
        // A non-blocking notice stays hidden if it was closed during this launch or if it is
        // "once" and its key is stored. Blocking notices ignore both records. Only one key is
        // stored per package and build, so the latest close overwrites the previous one.
        if (!notice.blocking() && (key.equals(closedThisLaunch) || "once".equals(notice.frequency)
                && key.equals(prefs.getString("closed:" + pkg + ":" + build, "")))) {
            hide();
            session = null;
            return;
        }
        // For the same key only the expiry is extended, so read progress and the open dialog carry
        // over.
        if (session != null && key.equals(session.key)) {
            session.validUntil = time + valid;
            return;
        }
        // A different key replaces the session; the old dialog is dismissed first so the next tick
        // builds one for the new notice.
        hide();
        session = new AnnouncementSession(notice, key, time + valid);
    }

    /**
     * Does nothing while the countdown runs or the notice is blocking.
     */
    void close() {
        if (session == null || !session.canClose()) {
            return;
        }
        closedThisLaunch = session.key;
        if ("once".equals(session.notice.frequency)) {
            prefs.edit().putString("closed:" + pkg + ":" + build, session.key).apply();
        }
        hide();
        session = null;
    }

    /**
     * Visibility is reported before dismissing, so read time up to this moment is banked.
     */
    private void hide() {
        if (session != null) {
            session.visibility(false, now.getAsLong());
        }
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void schedule() {
        main.removeCallbacks(pulse);
        if (host != null) {
            main.postDelayed(pulse, PULSE_MS);
        }
    }

    /**
     * A new host hides the previous activity's dialog. If 5 s or more have passed since the last
     * fetch, lastFetch is reset to force a fetch. Resumes within 5 s keep the normal poll spacing.
     */
    @Override public void onActivityResumed(Activity activity) {
        if (host != activity) {
            hide();
        }
        host = activity;
        if (now.getAsLong() - lastFetch >= RESUME_THROTTLE_MS) {
            lastFetch = -POLL_MS;
        }
        main.removeCallbacks(pulse);
        main.post(pulse);
    }

    /**
     * Only the current host's pause clears it; a late pause from an older activity after another
     * one resumed is ignored.
     */
    @Override public void onActivityPaused(Activity activity) {
        if (host == activity) {
            hide();
            host = null;
            main.removeCallbacks(pulse);
        }
    }

    @Override public void onActivityDestroyed(Activity activity) {
        onActivityPaused(activity);
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}

    interface Fetcher {
        void fetch(String packageName, long buildCode, AnnouncementRepository.Callback callback);
    }
}
