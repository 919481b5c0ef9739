package io.openim.android.ouicore.utils;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

public final class Common {
    /** Runs work on the main thread. */
    public static final Handler UIHandler = new Handler(Looper.getMainLooper());

    public static int dp2px(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    private Common() {}
}
