package io.openim.android.demo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import io.openim.android.ouicore.base.BaseApp;

/** The installation's device ID: the one the login sends, made once and kept in preferences. */
public final class DeviceIdUtil {
    private DeviceIdUtil() {
    }

    public static synchronized String getDeviceID() {
        SharedPreferences preferences =
                BaseApp.inst().getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
