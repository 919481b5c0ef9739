package io.openim.android.demo.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.AppNotice;

/**
 * Opens the official website of the website update channel in a browser, or copies the address
 * when no browser can be started.
 */
final class AppUpdateWebsite {
    private AppUpdateWebsite() {}

    static void open(Activity activity, String url) {
        // Only the official website is opened, whatever address reached this point.
        if (!AppUpdateManifest.isOfficialWebsite(url)) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException | SecurityException ignored) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        activity.getString(R.string.app_update_action_website), url));
            }
            AppNotice.makeText(activity, R.string.app_update_website_copied, Toast.LENGTH_LONG).show();
        }
    }
}
