package io.openim.android.ouicore.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class TimeUtil {
    /** {@code millis} in the device's time zone, formatted with a SimpleDateFormat pattern. */
    public static String getTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    private TimeUtil() {}
}
