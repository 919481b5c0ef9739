package io.openim.android.demo.ui.main;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.demo.R;
import io.openim.android.demo.update.AppUpdateController;

/**
 * The About screen (profile row aboutLy): the installed version, the app update banner and a
 * manual update check.
 */
public class AboutActivity extends AppCompatActivity {
    private AppUpdateController updates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about_title);
        TextView version = findViewById(R.id.aboutVersion);
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            long code = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            version.setText(getString(R.string.about_version, info.versionName, code));
        } catch (PackageManager.NameNotFoundException ignored) {
            // The running app's own package is always known.
        }
        updates = new AppUpdateController(this, findViewById(R.id.appUpdateBanner),
                findViewById(R.id.appUpdateTitle), findViewById(R.id.appUpdateStatus),
                findViewById(R.id.appUpdateAction), findViewById(R.id.appUpdateProgress));
        findViewById(R.id.aboutCheckUpdate).setOnClickListener(v -> updates.check(true, null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        updates.onResume();
    }

    @Override
    protected void onDestroy() {
        updates.onDestroy();
        super.onDestroy();
    }
}
