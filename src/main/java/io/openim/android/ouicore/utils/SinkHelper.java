package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Immersive status bar: content drawn under a transparent status bar. */
public final class SinkHelper {
    private final Activity activity;

    private SinkHelper(Activity activity) {
        this.activity = activity;
    }

    public static SinkHelper get(Activity activity) {
        return new SinkHelper(activity);
    }

    /** Makes the status bar transparent; {@code topView}, when given, is padded below it. */
    @SuppressWarnings("deprecation")
    public void setTranslucentStatus(View topView) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (topView != null) {
            topView.setPadding(topView.getPaddingLeft(), topView.getPaddingTop() + getStatusBarHeight(),
                    topView.getPaddingRight(), topView.getPaddingBottom());
        }
    }

    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
