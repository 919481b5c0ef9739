/*
 * Gson-mapped announcement model with its validation rules. parse unwraps a server envelope
 * holding an error code and a Result, and rejects a non-zero code, missing data, a non-positive
 * server time or a lease outside 1 to 300 seconds. matches then checks every notice field and
 * reports whether the running package and build fall inside a target range. key gives the identity
 * that dismissals are recorded under, and validWebsite is shared with the browser launcher.
 */
package io.openim.android.demo.announcement;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AndroidAnnouncement {
    private static final int MAX_BODY = 4000;
    private static final int MAX_TITLE = 80;
    private static final int MAX_BUTTON = 30;
    private static final int MAX_WEBSITE_BYTES = 2048;
    private static final int MAX_LEASE = 300;
    private static final int MAX_READ = 300;
    private static final int MAX_TARGETS = 2;
    private static final String ID = "android-announcement";

    public String id;
    public long revision;
    public boolean enabled;
    public String title;
    public String body;
    public String mode;
    public String frequency;
    public int readSeconds;
    public long displayFrom;
    public long displayUntil;
    public List<Target> targets;
    public String websiteUrl;
    public String buttonText;

    public boolean matches(String packageName, long buildCode) {
        // The id must equal the fixed constant, and the revision must lie in 1 to
        // Integer.MAX_VALUE.
        if (!enabled || !ID.equals(id) || revision < 1 || revision > Integer.MAX_VALUE) {
            return false;
        }
        // Lengths are counted in code points, so a character stored as a surrogate pair counts
        // once toward the 80 and 4000 limits.
        if (title == null || title.trim().isEmpty() || title.codePointCount(0, title.length()) > MAX_TITLE) {
            return false;
        }
        if (body == null || body.trim().isEmpty() || body.codePointCount(0, body.length()) > MAX_BODY) {
            return false;
        }
        if (!"dismissible".equals(mode) && !"countdown".equals(mode) && !"blocking".equals(mode)) {
            return false;
        }
        if (!"once".equals(frequency) && !"every_launch".equals(frequency)) {
            return false;
        }
        // A countdown needs 1 to 300 seconds; every other mode needs exactly 0, so a countdown
        // with 0 or a dismissible notice with 5 is rejected.
        if (readSeconds < 0 || readSeconds > MAX_READ || ("countdown".equals(mode) ? readSeconds == 0 : readSeconds != 0)) {
            return false;
        }
        // A displayUntil of 0 means open-ended; any other value must be later than displayFrom.
        if (displayFrom < 0 || displayUntil < 0 || (displayUntil > 0 && displayUntil <= displayFrom)) {
            return false;
        }
        // The URL and the button text must both be empty or both be set; null in either rejects
        // the notice.
        if (websiteUrl == null || buttonText == null || websiteUrl.isEmpty() != buttonText.isEmpty()) {
            return false;
        }
        if (buttonText.codePointCount(0, buttonText.length()) > MAX_BUTTON
                || !websiteUrl.isEmpty() && !validWebsite(websiteUrl)) {
            return false;
        }
        if (targets == null || targets.isEmpty() || targets.size() > MAX_TARGETS) {
            return false;
        }
        Set<String> packages = new HashSet<>();
        boolean matchesInstall = false;
        // Each target must name one of the two accepted packages, with no repeats. Build ranges
        // are half-open, so min 10 and max 20 match builds 10 to 19.
        for (Target target : targets) {
            if (target == null || !("com.zucuzu.aiyu".equals(target.packageName)
                    || "im.rallevik.chat".equals(target.packageName))
                    || !packages.add(target.packageName)) {
                return false;
            }
            if (target.minBuild < 0 || target.maxBuildExclusive <= target.minBuild
                    || target.maxBuildExclusive > Integer.MAX_VALUE) {
                return false;
            }
            if (target.packageName.equals(packageName) && buildCode >= target.minBuild
                    && buildCode < target.maxBuildExclusive) {
                matchesInstall = true;
            }
        }
        // Every target is validated even after a match is found, and a build code of 0 or less
        // never matches.
        return matchesInstall && buildCode > 0;
    }

    public String key(String packageName, long buildCode) {
        // Gives values such as "pkg:42:android-announcement:3". Raising the revision changes the
        // key, so an earlier dismissal no longer hides the notice.
        return packageName + ':' + buildCode + ':' + id + ':' + revision;
    }

    public boolean blocking() {
        return "blocking".equals(mode);
    }

    public static boolean validWebsite(String value) {
        try {
            URI uri = new URI(value);
            // Accepts only https with a non-empty host, no user info, no explicit port and at most
            // 2048 chars. A URI syntax error returns false.
            return value.length() <= MAX_WEBSITE_BYTES && "https".equals(uri.getScheme()) && uri.getHost() != null
                    && !uri.getHost().isEmpty() && uri.getUserInfo() == null && uri.getPort() == -1;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static final class Target {
        public String packageName;
        public long minBuild;
        public long maxBuildExclusive;
    }

    public static final class Result {
        public long serverTime;
        public int leaseSeconds;
        public AndroidAnnouncement notice;
    }

    private static final class Envelope {
        Integer errCode;
        Result data;
    }

    /**
     * Runtime exceptions from Gson, such as malformed JSON, are rewrapped so callers handle a
     * single IOException.
     */
    public static Result parse(String json) throws IOException {
        try {
            Envelope envelope = new Gson().fromJson(json, Envelope.class);
            if (envelope == null || envelope.errCode == null || envelope.errCode != 0 || envelope.data == null
                    || envelope.data.serverTime <= 0 || envelope.data.leaseSeconds < 1
                    || envelope.data.leaseSeconds > MAX_LEASE) {
                throw new IOException("Invalid announcement response");
            }
            return envelope.data;
        } catch (RuntimeException error) {
            throw new IOException("Invalid announcement response", error);
        }
    }
}
