/*
 * Persists update state in a private SharedPreferences file. The file holds the accepted manifest
 * as JSON, a completed download path with its version code, a background download job id with its
 * version code, and the last check time. Methods that read or rewrite the stored manifest are
 * synchronized on the class, so saves, clears and completions don't interleave. Completion and job
 * entries are read back only for a matching version code. Saving a different artifact or clearing
 * the manifest drops them. cleanupUpdateFiles removes old APK and partial files from the
 * app-updates directory.
 */
package io.openim.android.demo.update;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

final class AppUpdateStore {
    private static final String PREFS = "native_app_update";
    private static final String MANIFEST = "manifest";
    private static final String COMPLETED_VERSION = "completed_version";
    private static final String COMPLETED_PATH = "completed_path";
    private static final String LAST_CHECK_AT = "last_check_at";
    /** Legacy key; only ever removed, never read. */
    private static final String LEGACY_DISMISSED_VERSION = "dismissed_version";
    private static final String DOWNLOAD_WORK_ID = "download_work_id";
    private static final String DOWNLOAD_WORK_VERSION = "download_work_version";

    private AppUpdateStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A stored value that no longer parses clears the manifest and its related keys, and the
     * method returns null instead of throwing.
     */
    static AppUpdateManifest manifest(Context context) {
        String json = prefs(context).getString(MANIFEST, "");
        if (json == null || json.isEmpty()) return null;
        try {
            return AppUpdateManifest.fromJson(json);
        } catch (RuntimeException ignored) {
            clearManifest(context);
            return null;
        }
    }

    static synchronized void saveManifest(Context context, AppUpdateManifest next) {
        SharedPreferences store = prefs(context);
        // The "{}" default decodes to a record with null metadata. sameArtifact then returns
        // false, so the first save drops any stale progress keys.
        AppUpdateManifest current = AppUpdateManifest.fromJson(store.getString(MANIFEST, "{}"));
        SharedPreferences.Editor editor = store.edit()
                .putString(MANIFEST, next.toJson())
                .remove(LEGACY_DISMISSED_VERSION);
        // A repeat check for the same version, size, hashes, package and URL keeps the completed
        // path and download job, so finished or running work still applies.
        if (!next.sameArtifact(current)) {
            editor.remove(COMPLETED_PATH)
                    .remove(COMPLETED_VERSION)
                    .remove(DOWNLOAD_WORK_ID)
                    .remove(DOWNLOAD_WORK_VERSION);
        }
        // apply updates memory at once and writes to disk in the background.
        editor.apply();
    }

    static synchronized void clearManifest(Context context) {
        prefs(context).edit()
                .remove(MANIFEST)
                .remove(COMPLETED_PATH)
                .remove(COMPLETED_VERSION)
                .remove(DOWNLOAD_WORK_ID)
                .remove(DOWNLOAD_WORK_VERSION)
                .remove(LEGACY_DISMISSED_VERSION)
                .apply();
    }

    static synchronized boolean markCompleted(Context context, AppUpdateManifest next, String path) {
        AppUpdateManifest current = manifest(context);
        // Refuses when the stored manifest is gone, not latest, or a different artifact. This
        // keeps a download that finishes after the manifest changed from being recorded. The
        // return value tells the caller whether it was recorded.
        if (current == null || !current.latest || !next.sameArtifact(current)) return false;
        prefs(context).edit()
                .putLong(COMPLETED_VERSION, next.metadata.versionCode)
                .putString(COMPLETED_PATH, path)
                .apply();
        return true;
    }

    /**
     * Stores the version code next to the id so downloadWorkId can ignore ids from another
     * version.
     */
    static void saveDownloadWorkId(Context context, long versionCode, UUID id) {
        prefs(context).edit()
                .putLong(DOWNLOAD_WORK_VERSION, versionCode)
                .putString(DOWNLOAD_WORK_ID, id.toString())
                .apply();
    }

    static UUID downloadWorkId(Context context, long versionCode) {
        SharedPreferences store = prefs(context);
        // A missing version reads as 0. Stored 41 with a request for 42 gives null.
        if (store.getLong(DOWNLOAD_WORK_VERSION, 0) != versionCode) return null;
        String raw = store.getString(DOWNLOAD_WORK_ID, "");
        if (raw == null || raw.isEmpty()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            // A malformed id clears both job keys so it isn't parsed again.
            clearDownloadWorkId(context);
            return null;
        }
    }

    static void clearDownloadWorkId(Context context) {
        prefs(context).edit().remove(DOWNLOAD_WORK_ID).remove(DOWNLOAD_WORK_VERSION).apply();
    }

    static File completedFile(Context context, long versionCode) {
        SharedPreferences store = prefs(context);
        // Gives null unless the version matches and the path is still a regular file. A deleted
        // file doesn't clear the keys.
        if (store.getLong(COMPLETED_VERSION, 0) != versionCode) return null;
        String path = store.getString(COMPLETED_PATH, "");
        File file = path == null || path.isEmpty() ? null : new File(path);
        return file != null && file.isFile() ? file : null;
    }

    static long lastCheckAt(Context context) {
        // Gives 0 if no check has been recorded.
        return prefs(context).getLong(LAST_CHECK_AT, 0);
    }

    static void setLastCheckAt(Context context, long value) {
        prefs(context).edit().putLong(LAST_CHECK_AT, value).apply();
    }

    /**
     * keepName is meant to be an artifactName result. Files whose names match neither it nor its
     * .part form are deleted if they follow either the short or the long download naming. Other
     * files are left alone.
     */
    static void cleanupUpdateFiles(Context context, String keepName) {
        File[] files = new File(context.getFilesDir(), "app-updates").listFiles();
        // listFiles returns null when the directory doesn't exist.
        if (files == null) return;
        String keepPart = keepName + ".part";
        for (File file : files) {
            if (file.isFile()
                    && file.getName().matches("aiyu-[0-9]+(?:-[a-f0-9]{64}-[0-9]+)?\\.apk(?:\\.part)?")
                    && !file.getName().equals(keepName)
                    && !file.getName().equals(keepPart)) {
                file.delete();
            }
        }
    }
}
