/*
 * Opens an announcement link in an installed browser, or copies it when no browser can be
 * launched. The URL is validated again, browser apps are queried, and one VIEW intent is built per
 * exported browser package. A single intent is launched directly; several go through a chooser.
 * With no candidates, or when launching throws ActivityNotFoundException or SecurityException, the
 * URL goes to the clipboard and a notice is shown.
 */
package io.openim.android.demo.announcement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.AppNotice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AnnouncementBrowser {
    static void open(Activity activity, String url) {
        if (!AndroidAnnouncement.validWebsite(url)) {
            return;
        }
        Intent browserIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER);
        List<ResolveInfo> candidates = activity.getPackageManager().queryIntentActivities(browserIntent, 0);
        ArrayList<Intent> initialIntents = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo candidate : candidates) {
            // Non-exported activities are skipped, and a package with several browser activities
            // contributes only one intent.
            if (candidate.activityInfo == null || !candidate.activityInfo.exported
                    || !seen.add(candidate.activityInfo.packageName)) {
                continue;
            }
            initialIntents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setPackage(candidate.activityInfo.packageName));
        }
        try {
            if (initialIntents.isEmpty()) {
                // Throwing sends the no-browser case into the same clipboard fallback.
                throw new ActivityNotFoundException();
            }
            // The first intent becomes the chooser's main entry and the rest become initial
            // intents, so three browsers give one primary and two extras, each listed once.
            Intent primary = initialIntents.remove(0);
            Intent target = initialIntents.isEmpty() ? primary
                    : Intent.createChooser(primary, activity.getString(R.string.announcement_browser))
                            .putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents.toArray(new Intent[0]));
            activity.startActivity(target);
        } catch (ActivityNotFoundException | SecurityException ignored) {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Activity.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.announcement_website), url));
            }
            AppNotice.makeText(activity,
                    R.string.app_update_website_copied, Toast.LENGTH_LONG).show();
        }
    }
}
