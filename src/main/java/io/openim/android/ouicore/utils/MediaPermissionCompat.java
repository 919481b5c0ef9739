package io.openim.android.ouicore.utils;

import android.Manifest;
import android.os.Build;

public final class MediaPermissionCompat {
    /** Saving to the shared media collections needs no permission from Android 10 on. */
    public static String[] mediaSavePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new String[0] : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    private MediaPermissionCompat() {}
}
