package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import io.openim.android.ouicore.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

/** Safely classify web addresses and repair text URLs copied without a scheme. */
public final class WebLinkActions {
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]*:");
    /**
     * Text like "example.com:8080/path" also matches SCHEME, because dots are allowed in a scheme;
     * requiring a dot before the colon and 1 to 5 digits after it treats such text as host:port
     * and not as a scheme such as "mailto:".
     */
    private static final Pattern HOST_PORT =
            Pattern.compile("^[^/: ]+\\.[^/: ]+:[0-9]{1,5}(?:[/?#]|$)");

    private WebLinkActions() {}

    public static String webAddress(String address) {
        if (address == null) return null;
        String candidate = address.trim();
        if (candidate.isEmpty()) return null;

        boolean hasScheme = SCHEME.matcher(candidate).find();
        if (!hasScheme || HOST_PORT.matcher(candidate).find()) {
            candidate = "https://" + candidate;
        }

        try {
            // java.net.URI throws on bad syntax and gives the raw authority, while android.net.Uri
            // gives the host that show later displays.
            URI uri = new URI(candidate);
            Uri parsed = Uri.parse(candidate);
            if (!("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    || uri.getRawAuthority() == null
                    || uri.getRawAuthority().contains("@")
                    || parsed.getHost() == null
                    || parsed.getHost().isEmpty()) {
                return null;
            }
            return candidate;
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static boolean externalAddress(String address) {
        if (address == null) return false;
        Uri uri = Uri.parse(address);
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        switch (scheme.toLowerCase(Locale.ROOT)) {
            case "about":
            case "blob":
            case "chrome":
            case "content":
            case "data":
            case "file":
            // http and https give false here because show only uses this result when webAddress
            // has already rejected the text.
            case "http":
            case "https":
            case "intent":
            case "javascript":
            case "resource":
            case "android-app":
            case "android.resource":
                return false;
            case "mailto":
            case "tel":
            case "sms":
            case "ftp":
            case "geo":
                return uri.getSchemeSpecificPart() != null
                        && !uri.getSchemeSpecificPart().isEmpty();
            default:
                return address.regionMatches(
                        true, scheme.length(), "://", 0, "://".length());
        }
    }

    /**
     * Web addresses open in WebViewActivity, titled with their host.
     */
    public static void show(Context context, String address) {
        show(
                context,
                address,
                url ->
                        context.startActivity(
                                new Intent(context, WebViewActivity.class)
                                        .putExtra("loadUrl", url)
                                        .putExtra("title", Uri.parse(url).getHost())));
    }

    public static void show(
            Context context, String address, Consumer<String> openInternal) {
        // A finishing or destroyed activity cannot host a new dialog, so nothing is shown.
        if (context instanceof Activity activity) {
            if (activity.isFinishing() || activity.isDestroyed()) return;
        }
        if (address == null || address.trim().isEmpty()) return;
        // Only an activity has a decor view to hold the showing dialog, so for other contexts
        // repeated calls are not blocked.
        View decor =
                context instanceof Activity activity ? activity.getWindow().getDecorView() : null;
        if (decor != null
                && decor.getTag(R.id.webLinkAddress) instanceof Dialog existing
                && existing.isShowing()) {
            return;
        }
        String target = address.trim();
        String internalAddress = webAddress(target);
        // external is only true when webAddress returned null, so an address never takes both open
        // paths.
        boolean external = internalAddress == null && externalAddress(target);
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sheet_web_link);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setGravity(Gravity.BOTTOM);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setDimAmount(0.36f);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width is capped at 560 dp: at density 2.0 the cap is 1120 px, so a 1440 px wide screen
        // gets a 1120 px sheet and a 1080 px one uses its full width.
        int maximumWidth = Math.round(560 * metrics.density);
        window.setLayout(
                Math.min(metrics.widthPixels, maximumWidth),
                ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView host = dialog.findViewById(R.id.webLinkHost);
        // The heading shows the host for web addresses and the scheme, such as "mailto",
        // otherwise, with a generic title when neither exists.
        String displayName =
                internalAddress == null
                        ? Uri.parse(target).getScheme()
                        : Uri.parse(internalAddress).getHost();
        if (displayName == null || displayName.isEmpty()) {
            host.setText(R.string.web_link_title);
        } else {
            host.setText(displayName);
        }
        TextView addressView = dialog.findViewById(R.id.webLinkAddress);
        addressView.setText(target);
        // Lets a long address scroll inside its text view.
        addressView.setMovementMethod(ScrollingMovementMethod.getInstance());
        dialog.findViewById(R.id.webLinkClose).setOnClickListener(view -> dialog.dismiss());
        dialog.findViewById(R.id.webLinkCopy)
                .setOnClickListener(
                        view -> {
                            dialog.dismiss();
                            ClipboardManager clipboard =
                                    context.getSystemService(ClipboardManager.class);
                            if (clipboard != null) {
                                // The trimmed text as entered is copied, not the https-prefixed
                                // form.
                                clipboard.setPrimaryClip(ClipData.newPlainText("", target));
                            }
                        });
        View open = dialog.findViewById(R.id.webLinkOpen);
        // With neither kind of address accepted, the button is disabled and dimmed to 45 percent
        // opacity.
        open.setEnabled(internalAddress != null || external);
        if (!open.isEnabled()) {
            open.setAlpha(0.45f);
        }
        open.setOnClickListener(
                view -> {
                    dialog.dismiss();
                    try {
                        if (external) {
                            Uri uri = Uri.parse(target);
                            // tel links open the dialer with the number filled in, not a call.
                            // Other schemes use VIEW with the BROWSABLE category, so only
                            // activities that accept browsable intents match.
                            Intent intent = "tel".equalsIgnoreCase(uri.getScheme())
                                    ? new Intent(Intent.ACTION_DIAL, uri)
                                    : new Intent(Intent.ACTION_VIEW, uri)
                                            .addCategory(Intent.CATEGORY_BROWSABLE);
                            context.startActivity(intent);
                        } else if (internalAddress != null) {
                            openInternal.accept(internalAddress);
                        }
                    } catch (ActivityNotFoundException unused) {
                        Toast.makeText(context, R.string.web_link_invalid, Toast.LENGTH_SHORT).show();
                    }
                });
        if (decor != null) {
            decor.setTag(R.id.webLinkAddress, dialog);
            // The tag is cleared only while it still points to this dialog, so a newer dialog's
            // entry is not wiped.
            dialog.setOnDismissListener(
                    closed -> {
                        if (decor.getTag(R.id.webLinkAddress) == dialog) {
                            decor.setTag(R.id.webLinkAddress, null);
                        }
                    });
        }
        dialog.show();
    }
}
