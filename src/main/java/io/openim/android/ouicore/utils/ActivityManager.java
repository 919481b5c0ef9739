package io.openim.android.ouicore.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** The app's open activities, oldest first, and the resumed one; fed by BaseApp's lifecycle callbacks. */
public final class ActivityManager {
    private static final List<WeakReference<Activity>> STACK = new ArrayList<>();
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    public static synchronized void push(Activity activity) {
        STACK.add(new WeakReference<>(activity));
    }

    public static synchronized void remove(Activity activity) {
        STACK.removeIf(reference -> reference.get() == null || reference.get() == activity);
        if (resumed.get() == activity) resumed = new WeakReference<>(null);
    }

    public static synchronized void resumed(Activity activity) {
        resumed = new WeakReference<>(activity);
    }

    public static synchronized void paused(Activity activity) {
        if (resumed.get() == activity) resumed = new WeakReference<>(null);
    }

    /** The activity in the foreground, or null. */
    public static synchronized Activity currentResumedActivity() {
        return resumed.get();
    }

    /** A copy of the open activities, oldest first. */
    public static synchronized List<Activity> getActivityStack() {
        List<Activity> activities = new ArrayList<>();
        for (WeakReference<Activity> reference : STACK) {
            Activity activity = reference.get();
            if (activity != null) activities.add(activity);
        }
        return activities;
    }

    private ActivityManager() {}
}
