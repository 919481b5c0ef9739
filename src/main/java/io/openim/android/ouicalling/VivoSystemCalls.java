package io.openim.android.ouicalling;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * vivo's system-call path: a call push that vivo's push service presents as a system call. It
 * needs a vivo device, a vivo push SDK that delivers call messages, and the user's consent.
 */
public final class VivoSystemCalls {
    private static final String PREFS = "vivo_system_calls";
    private static volatile Boolean supported;

    private VivoSystemCalls() {
    }

    public static boolean isVivoDevice() {
        String brand = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        return brand.contains("vivo") || brand.contains("iqoo");
    }

    /** The user's choice; on unless turned off. */
    public static boolean enabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    /** Whether the vivo push SDK here delivers call messages; looked up once until reset. */
    public static boolean supported() {
        Boolean known = supported;
        if (known == null) {
            boolean found;
            try {
                Class.forName("com.vivo.push.sdk.CallMessage");
                found = isVivoDevice();
            } catch (ClassNotFoundException missing) {
                found = false;
            }
            supported = known = found;
        }
        return known;
    }

    /** Forgets the looked-up support, so the next question looks again. */
    public static void reset() {
        supported = null;
    }
}
