package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.Map;

/** Runs an action once the given permissions are granted, asking for them first when needed. */
public class HasPermissions {
    private final Activity activity;
    private final String[] permissions;
    private final ActivityResultLauncher<String[]> launcher;
    private Runnable pending;

    /** Must be made before the activity is started (in onCreate), as it registers for the result. */
    public HasPermissions(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
        launcher = activity instanceof ComponentActivity
                ? ((ComponentActivity) activity).registerForActivityResult(
                        new ActivityResultContracts.RequestMultiplePermissions(), this::onResult)
                : null;
    }

    private boolean isAllGranted() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    public void safeGo(Runnable action) {
        if (isAllGranted()) {
            action.run();
        } else if (launcher != null) {
            pending = action;
            launcher.launch(permissions);
        }
    }

    private void onResult(Map<String, Boolean> result) {
        Runnable action = pending;
        pending = null;
        if (action != null && isAllGranted()) action.run();
    }
}
