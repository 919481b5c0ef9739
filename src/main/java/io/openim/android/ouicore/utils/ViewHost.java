package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/** Whether a view's context can still show things: not a finishing or destroyed activity. */
public final class ViewHost {
    public static boolean usable(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) break;
            context = base;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }

    private ViewHost() {}
}
