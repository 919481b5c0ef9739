/*
 * Parses, checks and stores navigation data for message-audit notifications. capture looks for the
 * encoded route in an intent extra, directly or nested inside JSON extras, and validates it with
 * decode. It then saves the raw string with a timestamp in preferences. consume later reads and
 * clears that entry. It returns the route only for the matching reviewer within a day.
 */
package io.openim.android.demo.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import java.nio.charset.StandardCharsets;

/** Bounded navigation data for message audit notifications. */
public final class AuditNotificationRoute {
  public static final String EXTRA = "aiyu_audit_push";

  public String conversationID;
  public String messageID;
  public String reviewerUserID;
  public String userA;
  public String userB;
  public String notificationID;

  public static AuditNotificationRoute decode(String raw) {
    // Input longer than 8,192 characters is rejected. Text not starting with "{" is decoded as
    // URL-safe, unpadded Base64 of UTF-8 JSON.
    if (raw == null || raw.length() > 8_192) return null;
    try {
      JSONObject object = JSON.parseObject(
          raw.startsWith("{") ? raw : new String(
              Base64.decode(raw, Base64.URL_SAFE
                  | Base64.NO_PADDING | Base64.NO_WRAP),
              StandardCharsets.UTF_8));
      // schemaVersion must be the integer 1 and route must be "message_audit".
      if (!Integer.valueOf(1).equals(object.get("schemaVersion"))
          || !"message_audit".equals(object.getString("route"))) return null;
      // Each of these four must be a non-empty string of at most 256 characters, with no
      // surrounding whitespace and no NUL character.
      for (String key : new String[] {
          "reviewerUserID", "userA", "userB", "messageID"}) {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).isEmpty()
            || ((String) value).length() > 256 || !value.equals(((String) value).trim())
            || ((String) value).indexOf(0) >= 0) return null;
      }
      AuditNotificationRoute route = object.toJavaObject(
          AuditNotificationRoute.class, new JSONReader.Feature[0]);
      // userA must sort strictly before userB, and conversationID must equal "si_" + userA + "_" +
      // userB; userA "a" and userB "b" require "si_a_b". notificationID must be 64 lowercase hex
      // characters.
      if (route.userA.compareTo(route.userB) >= 0
          || !("si_" + route.userA + "_" + route.userB).equals(route.conversationID)
          || route.notificationID == null || !route.notificationID.matches("[0-9a-f]{64}")) {
        return null;
      }
      return route;
    } catch (Exception ignored) {
      return null;
    }
  }

  /** Stores a valid audit route found in the intent. Returns false when there is none. */
  public static boolean capture(Context context, Intent intent) {
    if (intent == null) return false;
    String value = intent.getStringExtra(EXTRA);
    if (value == null) {
      for (String key : new String[] {"data", "custom_content", "action_parameters"}) {
        try {
          JSONObject data = JSON.parseObject(intent.getStringExtra(key));
          value = data == null ? null : data.getString(EXTRA);
        } catch (Exception ignored) {}
        if (value != null) break;
      }
    }
    AuditNotificationRoute route = decode(value);
    if (route == null) return false;
    // The raw string, not the decoded route, is stored, so consume validates it again.
    context.getSharedPreferences("audit_notification_route", Context.MODE_PRIVATE)
        .edit().putString("route", value)
        .putLong("at", System.currentTimeMillis()).apply();
    // Only the top-level extra is removed; copies nested inside the JSON extras stay in the
    // intent.
    intent.removeExtra(EXTRA);
    return true;
  }

  /** Consumes the stored route if it belongs to the given reviewer and is at most a day old. */
  public static AuditNotificationRoute consume(Context context, String originator) {
    SharedPreferences prefs = context.getSharedPreferences(
        "audit_notification_route", Context.MODE_PRIVATE);
    AuditNotificationRoute route = decode(prefs.getString("route", null));
    long age = System.currentTimeMillis() - prefs.getLong("at", 0L);
    // The entry is cleared before the checks, so a stored route is read at most once even when it
    // is rejected.
    prefs.edit().clear().apply();
    // A negative age, after the clock moved back, is rejected; 86,400,000 ms is 24 hours.
    return route != null && route.reviewerUserID.equals(originator)
        && age >= 0 && age <= 86_400_000L ? route : null;
  }
}
