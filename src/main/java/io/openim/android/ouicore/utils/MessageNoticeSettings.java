package io.openim.android.ouicore.utils;

import android.content.Context;

/** The user's in-app message notice choices; both are on unless turned off. */
public final class MessageNoticeSettings {
    private static final String PREFS = "message_notice_settings";

    public static boolean isInAppSoundEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("in_app_sound", true);
    }

    public static boolean isInAppBannerEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("in_app_banner", true);
    }

    private MessageNoticeSettings() {}
}
