/*
 * Names recording files in an app-private "audit-recordings" directory by a hash of the task key,
 * with ".part" for a partial download and ".ogg" for a completed one. register() stores an expiry
 * time under the same hash, and cleanup() deletes files whose expiry has passed. Files whose hash
 * was never registered read an expiry of 0 and are kept.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class AuditRecordingDownloadStore {
  private static final String PREFS = "audit_recording_downloads";
  private static final String EXPIRY_PREFIX = "expiry.";

  private AuditRecordingDownloadStore() {
  }

  static File directory(Context context) {
    File dir = new File(context.getFilesDir(), "audit-recordings");
    // The directory is created on first use by any accessor, including cleanup.
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  static File completedFile(Context context, String taskKey) {
    return new File(directory(context), fileKey(taskKey) + ".ogg");
  }

  static File partialFile(Context context, String taskKey) {
    return new File(directory(context), fileKey(taskKey) + ".part");
  }

  static void register(Context context, String taskKey, long expiresAt) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .putLong(EXPIRY_PREFIX + fileKey(taskKey), expiresAt)
        .apply();
  }

  static void cleanup(Context context) {
    SharedPreferences prefs =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    File[] files = directory(context).listFiles();
    if (files == null) return;
    SharedPreferences.Editor editor = prefs.edit();
    for (File file : files) {
      String name = file.getName();
      int dot = name.indexOf('.');
      // Strips everything from the first dot, so "abc.part" and "abc.ogg" both map to the entry
      // for "abc".
      if (dot > 0) name = name.substring(0, dot);
      long expiresAt = prefs.getLong(EXPIRY_PREFIX + name, 0L);
      // Reads go to prefs, not the unapplied editor, so both files of one task are deleted in a
      // single pass; a failed delete keeps the entry for the next run.
      if (expiresAt > 0 && expiresAt <= now && file.delete()) {
        editor.remove(EXPIRY_PREFIX + name);
      }
    }
    editor.apply();
  }

  /**
   * Hex-encodes the first 16 bytes of SHA-256 into 32 lowercase characters; a null key is treated
   * as an empty string, and the fallback uses String.hashCode in hex.
   */
  private static String fileKey(String taskKey) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] value = digest.digest(
          (taskKey == null ? "" : taskKey).getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < 16; i++) {
        builder.append(String.format("%02x", value[i]));
      }
      return builder.toString();
    } catch (Exception e) {
      return Integer.toHexString((taskKey == null ? "" : taskKey).hashCode());
    }
  }
}
