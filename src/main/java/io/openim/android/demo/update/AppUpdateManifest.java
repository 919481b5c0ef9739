/*
 * Models the server's latest-version record and decides whether it describes an update this
 * install may accept. parseLatest unwraps the response envelope, then decodes the record's text
 * field a second time into Metadata. fromJson and toJson round-trip the whole record, metadata
 * included, for storage. Two channel checks exist: an APK-backed channel (schema 1, a fixed
 * download URL, two SHA-256 hashes) and a website channel (schema 2, an HTTPS link limited to two
 * hosts). isAvailableForClient picks one of them from the installed package. Hash helpers
 * normalise hex text so that comparisons, artifactName and sameArtifact agree whatever case or
 * separators the server uses.
 */
package io.openim.android.demo.update;

import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

/** Strict latest-release contract. Only one APK URL and two server hashes are accepted. */
public final class AppUpdateManifest {
    public static final String PLATFORM_ANDROID = "android";
    public static final String PLATFORM_WEBSITE = "android-im";
    /** Legacy package served by the APK-backed update channel. */
    public static final String LEGACY_PACKAGE = "com.zucuzu.aiyu";
    /** Package served by the website update channel. */
    public static final String IM_PACKAGE = "im.rallevik.chat";
    public static final String STABLE_APK_URL = "https://download.example/download/android/aiyu-latest.apk";
    public static final String OFFICIAL_WEBSITE = "https://www.website.example/";

    public String id;
    public String version;
    public String platform;
    public String url;
    /**
     * Holds the metadata as a JSON string; parseLatest decodes it into the metadata field.
     */
    public String text;
    public boolean latest;
    public boolean force;
    public boolean hot;
    public long createTime;
    public Metadata metadata;

    public static final class Metadata {
        public int schemaVersion;
        public String packageName;
        public long versionCode;
        public long fileSize;
        public String sha256;
        public String certificateSha256;
        public String releaseNotes;
        public boolean migrateLegacy;
        public long minVersionCode;
    }

    /**
     * Throws on a null envelope or a non-zero errCode, using errDlt as the message before errMsg.
     * Returns null when data or its version is absent. If text is null or empty, Gson yields null
     * metadata, which every availability check rejects.
     */
    public static AppUpdateManifest parseLatest(String json) {
        Envelope envelope = new Gson().fromJson(json, Envelope.class);
        if (envelope == null) throw new IllegalArgumentException("empty update response");
        if (envelope.errCode != 0) {
            String error = nonEmpty(envelope.errDlt) ? envelope.errDlt : envelope.errMsg;
            throw new IllegalArgumentException(nonEmpty(error) ? error : "update request failed");
        }
        AppUpdateManifest manifest = envelope.data == null ? null : envelope.data.version;
        if (manifest == null) return null;
        // Replaces any metadata object in the response with the decode of text, so text is the
        // only source used.
        manifest.metadata = new Gson().fromJson(manifest.text, Metadata.class);
        return manifest;
    }

    public static AppUpdateManifest fromJson(String json) {
        return new Gson().fromJson(json, AppUpdateManifest.class);
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static String updatePlatform(String packageName) {
        if (LEGACY_PACKAGE.equals(packageName)) return PLATFORM_ANDROID;
        if (IM_PACKAGE.equals(packageName)) return PLATFORM_WEBSITE;
        throw new IllegalArgumentException("Unsupported update package");
    }

    /** Picks the update channel check that matches the installed package. */
    public boolean isAvailableForClient(long currentVersionCode, String packageName) {
        if (LEGACY_PACKAGE.equals(packageName)) return isAvailable(currentVersionCode, packageName);
        return IM_PACKAGE.equals(packageName) && isWebsiteAvailable(currentVersionCode, packageName);
    }

    /** True only when an official, APK-backed update metadata block matches the installed package. */
    public boolean isAvailable(long currentVersionCode, String expectedPackage) {
        // The version code must be strictly newer: installed 41 with metadata 42 passes, and 42
        // with 42 fails. The URL must equal the fixed constant exactly.
        return latest
                && PLATFORM_ANDROID.equals(platform)
                && metadata != null
                && metadata.schemaVersion == 1
                && metadata.versionCode > currentVersionCode
                && metadata.fileSize > 0
                && STABLE_APK_URL.equals(url)
                && nonEmpty(version)
                && expectedPackage.equals(metadata.packageName)
                && isSha256(metadata.sha256)
                && isSha256(metadata.certificateSha256);
    }

    /**
     * Website update metadata is an official HTTPS Web URL, never an arbitrary APK endpoint.
     * Legacy installs accept it only when migrateLegacy is set; the IM package requires a
     * newer version code.
     */
    public boolean isWebsiteAvailable(long currentVersionCode, String expectedPackage) {
        // minVersionCode must lie in 0..versionCode, so min 5 with version 3 is rejected. A legacy
        // install needs migrateLegacy and ignores its own version code. The IM package needs a
        // strictly newer version code.
        return latest
                && PLATFORM_WEBSITE.equals(platform)
                && metadata != null
                && metadata.schemaVersion == 2
                && metadata.versionCode > 0
                && metadata.minVersionCode >= 0
                && metadata.minVersionCode <= metadata.versionCode
                && nonEmpty(version)
                && IM_PACKAGE.equals(metadata.packageName)
                && isOfficialWebsite(url)
                && (LEGACY_PACKAGE.equals(expectedPackage)
                ? metadata.migrateLegacy
                : IM_PACKAGE.equals(expectedPackage) && metadata.versionCode > currentVersionCode);
    }

    /**
     * Only the scheme, host, user info, port, query and fragment are checked, and the path is
     * free. A default port (-1) or 443 passes. A URI without a parsable host has a null host,
     * which fails both host comparisons. Malformed text returns false.
     */
    public static boolean isOfficialWebsite(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            String host = uri.getHost();
            return "https".equalsIgnoreCase(uri.getScheme())
                    && ("www.website.example".equalsIgnoreCase(host) || "website.example".equalsIgnoreCase(host))
                    && uri.getRawUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getRawQuery() == null
                    && uri.getRawFragment() == null;
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    public boolean isMandatory(long currentVersionCode) {
        // Example: with minVersionCode 40 and installed 39 the update is mandatory even when force
        // is false.
        return force || (metadata != null && metadata.minVersionCode > currentVersionCode);
    }

    public String normalizedSha256() {
        return normalizeHash(metadata == null ? null : metadata.sha256);
    }

    public String normalizedCertificateSha256() {
        return normalizeHash(metadata == null ? null : metadata.certificateSha256);
    }

    /**
     * Needs non-null metadata. Version 42 with size 1000 gives the prefix, "42", the 64-char
     * lowercase hash and "1000" joined by dashes. This is the long form that
     * AppUpdateStore.cleanupUpdateFiles matches.
     */
    String artifactName() {
        return "aiyu-" + metadata.versionCode + "-" + normalizedSha256() + "-"
                + metadata.fileSize + ".apk";
    }

    boolean sameArtifact(AppUpdateManifest other) {
        // Hashes are compared after normalisation, so colon or case differences don't count, while
        // url and packageName must match exactly. A null other or any null metadata gives false.
        return other != null && metadata != null && other.metadata != null
                && metadata.versionCode == other.metadata.versionCode
                && metadata.fileSize == other.metadata.fileSize
                && normalizedSha256().equals(other.normalizedSha256())
                && normalizedCertificateSha256().equals(other.normalizedCertificateSha256())
                && Objects.equals(metadata.packageName, other.metadata.packageName)
                && Objects.equals(url, other.url);
    }

    static boolean isSha256(String value) {
        // null becomes "" and fails. Uppercase or colon-separated input passes once normalised.
        return normalizeHash(value).matches("[a-f0-9]{64}");
    }

    static String normalizeHash(String value) {
        // "AB:CD" becomes "abcd". Locale.US keeps lowercasing independent of the device locale.
        return value == null ? "" : value.replace(":", "").trim().toLowerCase(Locale.US);
    }

    private static boolean nonEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Mirrors the response wrapper, which Gson fills by field name.
     */
    private static final class Envelope {
        int errCode;
        String errMsg;
        String errDlt;
        Data data;
    }

    private static final class Data {
        AppUpdateManifest version;
    }
}
