/*
 * Keeps a short, device-local history of push registration steps as a JSON array string in private
 * SharedPreferences. record and failure build one row of enum names, an optional code and
 * timestamps, then append it through the private synchronized record. recent reads the stored rows
 * back and rebuilds each one from checked fields, and snapshot exports that cleaned list. Every
 * read-modify-write holds the class lock, so concurrent callers in one process cannot interleave
 * and lose rows.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import retrofit2.HttpException;

/**
 * Device-local push registration lifecycle trace. Rows hold only enum names, an optional
 * numeric code and timestamps.
 */
public final class PushRegistrationTrace {
  static final String PREFS = "push_registration_trace_v1";
  /**
   * Rows older than 24 hours are dropped on read; the array is capped at 64 rows and 16,000
   * serialized characters.
   */
  private static final long RETENTION_MS = TimeUnit.HOURS.toMillis(24);
  private static final int LIMIT = 64;
  private static final int MAX_CHARS = 16_000;

  enum Provider { HONOR, HUAWEI, XIAOMI, OPPO, VIVO, MEIZU, FCM, NONE }
  enum Stage {
    SDK_REQUEST, TOKEN_READY, TOKEN_EMPTY, UNSUPPORTED, CONFIG_MISSING, SDK_FAILURE,
    GMS_UNAVAILABLE, ENROLL_REQUEST, ENROLL_REJECTED, ENROLL_ACCEPTED, ENROLL_FAILURE,
    DATA_RECEIVED
  }
  enum Failure { NONE, TIMEOUT, NETWORK, HTTP, OTHER }

  /**
   * Trims and upper-cases with Locale.ROOT, so " xiaomi " maps to XIAOMI; null or an unknown id
   * maps to NONE.
   */
  static Provider provider(String id) {
    if (id == null) return Provider.NONE;
    try {
      return Provider.valueOf(id.trim().toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException ignored) {
      return Provider.NONE;
    }
  }

  static void record(Context ctx, Provider provider, Stage stage, Long code) {
    record(ctx, provider, stage, code, Failure.NONE);
  }

  /**
   * Walks at most 8 levels of the cause chain. A timeout or HttpException ends the walk, while an
   * IOException sets NETWORK but keeps looking, so an IOException wrapping a
   * SocketTimeoutException ends as TIMEOUT. Only HTTP failures carry a code.
   */
  static void failure(Context ctx, Provider provider, Stage stage, Throwable error) {
    Failure category = Failure.OTHER;
    Long httpCode = null;
    Throwable cursor = error;
    for (int i = 0; cursor != null && i < 8; i++, cursor = cursor.getCause()) {
      if (cursor instanceof TimeoutException || cursor instanceof SocketTimeoutException) {
        category = Failure.TIMEOUT;
        break;
      }
      if (cursor instanceof HttpException) {
        category = Failure.HTTP;
        httpCode = (long) ((HttpException) cursor).code();
        break;
      }
      if (cursor instanceof IOException) category = Failure.NETWORK;
    }
    record(ctx, provider, stage, httpCode, category);
  }

  private static synchronized void record(
      Context ctx, Provider provider, Stage stage, Long code, Failure failure) {
    // Rows with missing inputs are dropped without error.
    if (ctx == null || provider == null || stage == null) return;
    try {
      SharedPreferences prefs =
          ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      JsonArray rows = recent(prefs, now);
      JsonObject value = new JsonObject();
      value.addProperty("provider", provider.name());
      value.addProperty("stage", stage.name());
      if (code != null) value.addProperty("code", code);
      value.addProperty("failure", failure.name());
      if (rows.size() > 0) {
        // The copy keeps the stored row intact when its timestamps are stripped for the
        // comparison.
        JsonObject previous = rows.get(rows.size() - 1).getAsJsonObject().deepCopy();
        long previousAt = previous.remove("at").getAsLong();
        previous.remove("elapsedMs");
        // Skip a row identical to the previous one recorded within the last 30 seconds.
        if (now - previousAt < 30_000 && previous.equals(value)) return;
      }
      // Timestamps are added only after the duplicate check, so they never stop two rows from
      // matching.
      value.addProperty("at", now);
      value.addProperty("elapsedMs", SystemClock.elapsedRealtime());
      rows.add(value);
      while (rows.size() > LIMIT || rows.toString().length() > MAX_CHARS) rows.remove(0);
      // apply writes asynchronously; the class lock guards only this process's read-modify-write.
      prefs.edit().putString("rows", rows.toString()).apply();
    } catch (RuntimeException ignored) {
      // Trace failures are ignored.
    }
  }

  /**
   * Returns rows from the last 24 hours that are not in the future, each rebuilt from
   * enum-validated fields. Stored text longer than MAX_CHARS is discarded as a whole.
   */
  private static JsonArray recent(SharedPreferences prefs, long now) {
    JsonArray result = new JsonArray();
    try {
      String text = prefs.getString("rows", "[]");
      if (text == null || text.length() > MAX_CHARS) return result;
      for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
        try {
          JsonObject row = element.getAsJsonObject();
          long at = row.get("at").getAsLong();
          // A row whose time lies after now, as after a wall-clock change, is skipped.
          if (at < now - RETENTION_MS || at > now) continue;
          JsonObject normalized = new JsonObject();
          normalized.addProperty("provider", Provider.valueOf(row.get("provider").getAsString()).name());
          normalized.addProperty("stage", Stage.valueOf(row.get("stage").getAsString()).name());
          if (row.has("code")) {
            Long code = numericCode(row.get("code"));
            // A code that is present but not an exact long drops the whole row rather than just
            // the field.
            if (code == null) continue;
            normalized.addProperty("code", code);
          }
          normalized.addProperty("failure", Failure.valueOf(row.get("failure").getAsString()).name());
          normalized.addProperty("at", at);
          normalized.addProperty("elapsedMs", row.get("elapsedMs").getAsLong());
          result.add(normalized);
          while (result.size() > LIMIT) result.remove(0);
        } catch (RuntimeException ignored) {
          // Skip only the corrupted row; later valid rows remain available.
        }
      }
    } catch (RuntimeException ignored) {
      // Unreadable stored rows yield an empty trace.
    }
    return result;
  }

  /**
   * Accepts only JSON numbers that fit exactly in a long: 3.0 gives 3, while 3.5, a value past the
   * long range, or the string "3" give null.
   */
  static Long numericCode(JsonElement element) {
    if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
      return null;
    }
    try {
      return element.getAsBigDecimal().longValueExact();
    } catch (RuntimeException invalid) {
      return null;
    }
  }

  /**
   * Returns the errCode of a JSON object body, or null when the body does not parse or errCode is
   * not an exact long.
   */
  static Long responseCode(String body) {
    try {
      return numericCode(JsonParser.parseString(body).getAsJsonObject().get("errCode"));
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Returns the cleaned rows as a JSON string, or "[]" when reading fails, for example with a null
   * context.
   */
  public static synchronized String snapshot(Context ctx) {
    try {
      return recent(ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE),
          System.currentTimeMillis()).toString();
    } catch (RuntimeException ignored) {
      return "[]";
    }
  }

  private PushRegistrationTrace() {
  }
}
