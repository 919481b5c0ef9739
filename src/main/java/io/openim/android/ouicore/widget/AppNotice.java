/*
 * Shows a short notice as a non-touchable PopupWindow over the resumed activity's decor view. When
 * no attached window exists, or the popup fails to show, it falls back to a system Toast. show and
 * cancel may be called from any thread; display and teardown run on the main looper through the
 * shared handler. The static current field lets each newly displayed notice dismiss the one
 * showing before it. Each notice schedules its own hide after a duration that Android Q and later
 * may lengthen for accessibility. Values given to setGravity are stored and applied to the popup,
 * not to the Toast.
 */
package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.UserErrorMessage;

public final class AppNotice extends Toast {
    /**
     * Main-thread handler shared by all notices; the show and hide runnables are posted here so
     * removeCallbacks can drop a pending one.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The notice on screen across all instances; it is read and written only in showOnMain and
     * cancelOnMain, which run on the main thread.
     */
    private static AppNotice current;
    /**
     * Fixed runnable instances, so removeCallbacks matches exactly what was posted earlier.
     */
    private final Runnable showTask = this::showOnMain;
    private final Runnable hideTask = this::cancelOnMain;
    private final Context appContext;
    private final CharSequence message;
    private Toast systemToast;
    private PopupWindow popup;
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycle;
    private int noticeGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    private int offsetX;
    private int offsetY;
    private String source = "unknown";

    private AppNotice(Context context, CharSequence message, int duration) {
        super(context);
        this.appContext = context.getApplicationContext();
        // The message is normalized once here; if the result is empty, showOnMain skips the
        // display entirely.
        this.message = UserErrorMessage.forNotice(context, message);
        setDuration(duration);
    }

    public static AppNotice makeText(Context context,
                                     CharSequence text,
                                     int duration) {
        // A null context falls back to BaseApp.inst(), so callers without a context can still post
        // a notice.
        Context source = context == null ? BaseApp.inst() : context;
        return new AppNotice(source, text, duration);
    }

    public static AppNotice makeText(Context context,
                                     int textRes,
                                     int duration) {
        Context source = context == null ? BaseApp.inst() : context;
        return makeText(source, source.getText(textRes), duration);
    }

    @Override
    public void show() {
        // The stack is captured on the calling thread, before posting, so the recorded source
        // points at the code that asked for the notice rather than at the handler.
        source = RecoveryTrace.noticeSource(
            new Throwable().getStackTrace());
        // Removing the queued show first means repeated show calls before the main thread runs
        // collapse into one display.
        MAIN.removeCallbacks(showTask);
        MAIN.post(showTask);
    }

    @Override
    public void cancel() {
        // A show that is still queued is dropped so it cannot appear after cancel; on the main
        // thread teardown runs at once, elsewhere it is posted.
        MAIN.removeCallbacks(showTask);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelOnMain();
        } else {
            MAIN.post(hideTask);
        }
    }

    private void showOnMain() {
        // Tears down this instance's earlier popup, toast, hide timer and lifecycle callback, so a
        // re-show starts from a cleared state.
        cancelOnMain();
        if (message.length() == 0) return;
        RecoveryTrace.notice(appContext, message, source);
        // Only one notice is on screen at a time: the previous one is dismissed before this one
        // becomes current.
        if (current != null) current.cancelOnMain();
        current = this;

        var activity = ActivityManager.currentResumedActivity();
        var anchor = activity == null
            ? null : activity.getWindow().getDecorView();
        // A popup needs an attached decor view to anchor to, so without a resumed, attached
        // activity the system Toast is used instead.
        if (anchor == null || !anchor.isAttachedToWindow()) {
            showSystemToast();
            return;
        }

        var text = new TextView(activity);
        text.setText(message);
        text.setTextSize(14);
        text.setTextColor(activity.getColor(R.color.txt_black));
        text.setGravity(Gravity.CENTER);
        text.setIncludeFontPadding(false);
        text.setLineSpacing(dp(activity, 2), 1);
        // The width cap is 360dp and keeps 24dp free on each side. For example, at density 2 on a
        // 720px anchor, min(720, 720 - 96) gives 624px. Display width is used before layout, and
        // the result is never below 1.
        int maximumWidth = anchor.getWidth() > 0
            ? anchor.getWidth()
            : activity.getResources().getDisplayMetrics().widthPixels;
        text.setMaxWidth(Math.max(1, Math.min(
            dp(activity, 360), maximumWidth - dp(activity, 48))));
        text.setPadding(dp(activity, 20), dp(activity, 14),
            dp(activity, 20), dp(activity, 14));
        text.setBackgroundResource(R.drawable.bg_modern_dialog);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // The popup is neither focusable nor touchable, so taps and keys reach the activity
        // underneath.
        popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The window animation is off; the fade-in below animates the text view's alpha instead.
        popup.setAnimationStyle(0);

        // Keep the notice clear of system bars and the keyboard.
        int yOffset = offsetY;
        var insets = ViewCompat.getRootWindowInsets(anchor);
        var safe = insets == null ? Insets.NONE : insets.getInsets(
            WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.ime());
        // Only BOTTOM or TOP vertical gravity gets an extra margin. For example, BOTTOM with
        // offsetY 0, a 48px navigation bar inset and density 2 gives 48 + 176 = 224px.
        int vertical = noticeGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vertical == Gravity.BOTTOM) {
            yOffset += safe.bottom + dp(activity, 88);
        } else if (vertical == Gravity.TOP) {
            yOffset += safe.top + dp(activity, 24);
        }
        try {
            popup.showAtLocation(anchor, noticeGravity, offsetX, yOffset);
            // Callbacks are registered only once the popup is showing, so pausing or destroying
            // the host dismisses it.
            observeHost(activity);
            text.setAlpha(0f);
            text.animate().alpha(1f).setDuration(120).start();
            MAIN.postDelayed(hideTask, displayDuration(activity));
        } catch (RuntimeException failure) {
            cancelOnMain();
            current = this;
            showSystemToast();
        }
    }

    private int displayDuration(Context context) {
        // LENGTH_LONG maps to 3500 ms and anything else to 2000 ms; on Q and later the
        // accessibility service may return a longer recommended timeout for text.
        int baseDuration = getDuration() == Toast.LENGTH_LONG
            ? 3500 : 2000;
        var accessibility = (AccessibilityManager)
            context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            && accessibility != null
            ? accessibility.getRecommendedTimeoutMillis(
            baseDuration, AccessibilityManager.FLAG_CONTENT_TEXT)
            : baseDuration;
    }

    private void showSystemToast() {
        systemToast = Toast.makeText(appContext, message, getDuration());
        systemToast.show();
        // The Toast runs on its own schedule; this timer cancels it and clears current when the
        // computed duration ends.
        MAIN.postDelayed(hideTask, displayDuration(appContext));
    }

    /**
     * Pause and destroy of the host activity, compared by identity, both dismiss the notice;
     * events from other activities are ignored.
     */
    private void observeHost(Activity host) {
        application = host.getApplication();
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (activity == host) cancelOnMain();
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (activity == host) cancelOnMain();
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity,
                                          Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(
                @NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycle);
    }

    private void cancelOnMain() {
        // Every step checks for null first, so repeated calls, or a call on a notice never shown,
        // do nothing for parts already cleared.
        MAIN.removeCallbacks(hideTask);
        if (application != null && lifecycle != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycle);
        }
        application = null;
        lifecycle = null;
        // The field is cleared before dismissal, and the running fade is cancelled so the
        // animation does not outlive the window.
        var currentPopup = popup;
        popup = null;
        if (currentPopup != null) {
            currentPopup.getContentView().animate().cancel();
            currentPopup.dismiss();
        }
        if (systemToast != null) {
            systemToast.cancel();
            systemToast = null;
        }
        // current is cleared only when it still points here, so cancelling an older notice never
        // drops a newer one.
        if (current == this) current = null;
    }

    private static int dp(Context context, int value) {
        // For example, 14dp at density 2.75 is 38.5, which rounds to 39px.
        return Math.round(value
            * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        // These values are stored rather than passed to Toast and read when the posted show runs,
        // so calls made just after show still take effect.
        noticeGravity = gravity;
        offsetX = xOffset;
        offsetY = yOffset;
    }
}
