/*
 * Keeps a rolling log of recovery and network events as a JSON array under one shared-preferences
 * key. Each record call first filters the event name and the detail. It then reloads the stored
 * rows, dropping any outside the last day, and appends a row holding wall-clock and monotonic
 * times, the foreground flag and the power flags. Finally it trims the array and writes it back.
 * The two-argument record and snapshot share the class lock, so their reads and writes do not
 * interleave within one process. notice maps a displayed message to a small code and records its
 * source, which noticeSource can derive from a stack trace.
 */
package io.openim.android.ouicore.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Stores recent recovery facts in shared preferences, each row with the device power state. */
public final class RecoveryTrace {
    /**
     * At most this many rows are kept; RETENTION_MS limits them to the last 24 hours.
     */
    private static final int LIMIT = 64;
    private static final String PREFS = "recovery_trace_v1";
    private static final long RETENTION_MS = 24L * 60L * 60L * 1000L;
    /**
     * Any event name outside this set is dropped without a trace.
     */
    private static final Set<String> EVENTS = new HashSet<>(Arrays.asList(
            "foreground_recovery", "manual_recovery", "connection_failed", "connection_recovered", "connection_start", "transport_recovery",
            "connection_error_visible", "cached_login_failed", "sync_failed", "sync_complete", "endpoint_probe_started",
            "endpoint_probe_cancelled", "endpoint_switch", "notice", "call_failure", "app_foreground", "app_background",
            "http_failure", "http_response", "http_result"));

    public static void record(String event, String detail, int code) {
        BaseApp app = BaseApp.inst();
        // Nothing is recorded when no application instance exists.
        if (app != null) record(app, event, detail, code);
    }

    static synchronized void record(Context context, String event, String detail, int code) {
        // The detail must be 1 to 200 characters drawn from letters, digits and _.$:#<>-. A detail
        // containing a space or a slash is dropped entirely rather than cleaned.
        if (!EVENTS.contains(event) || detail == null
                || !detail.matches("[A-Za-z0-9_.$:#<>-]{1,200}")) return;
        try {
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            JsonArray rows = recent(preferences, now);
            JsonObject row = new JsonObject();
            row.addProperty("at", now);
            row.addProperty("elapsedMs", SystemClock.elapsedRealtime());
            // elapsedRealtime counts deep sleep while uptimeMillis does not, so the change in
            // their gap between two rows shows time spent asleep.
            row.addProperty("uptimeMs", SystemClock.uptimeMillis());
            row.addProperty("foreground", ClientDiagnostics.isForeground());
            addPowerState(context, row);
            row.addProperty("event", event);
            row.addProperty("detail", detail);
            row.addProperty("code", code);
            rows.add(row);
            while (rows.size() > LIMIT || rows.toString().length() > 16_000) rows.remove(0);
            // apply() writes asynchronously; the lock only orders in-memory reads and writes.
            preferences.edit().putString("rows", rows.toString()).apply();
        } catch (RuntimeException ignored) { }
    }

    private static void addPowerState(Context context, JsonObject row) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power == null) return;
            row.addProperty("interactive", power.isInteractive());
            row.addProperty("powerSave", power.isPowerSaveMode());
            row.addProperty("deviceIdle", power.isDeviceIdleMode());
        } catch (RuntimeException ignored) { }
    }

    /**
     * Drops rows stamped after now, as after a clock change, or more than a day old. If the stored
     * text cannot be parsed, or a row lacks "at", the exception ends the loop and only the rows
     * kept so far are returned.
     */
    private static JsonArray recent(SharedPreferences preferences, long now) {
        JsonArray rows = new JsonArray();
        try {
            JsonArray source = JsonParser.parseString(preferences.getString("rows", "[]")).getAsJsonArray();
            for (JsonElement value : source) {
                long at = value.getAsJsonObject().get("at").getAsLong();
                if (at >= now - RETENTION_MS && at <= now) rows.add(value);
            }
        } catch (RuntimeException ignored) { }
        return rows;
    }

    public static synchronized String snapshot(Context context) {
        try {
            return recent(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), System.currentTimeMillis()).toString();
        } catch (RuntimeException ignored) { return "[]"; }
    }

    /** Names the business caller, skipping this class, the notice widget and the shared base classes. */
    public static String noticeSource(StackTraceElement[] frames) {
        // Returns the first matching frame as class#method:line, for example
        // "io.openim.android.x.Foo#onClick:42". It returns "unknown" when no frame qualifies.
        for (StackTraceElement frame : frames) {
            String name = frame.getClassName();
            if (name.startsWith("io.openim.android.") && !name.equals(RecoveryTrace.class.getName())
                    && !name.equals("io.openim.android.ouicore.widget.AppNotice")
                    && !name.equals("io.openim.android.ouicore.base.BaseActivity")
                    && !name.equals("io.openim.android.ouicore.base.BasicActivity")
                    && !name.equals("io.openim.android.ouicore.base.BaseFragment")
                    && !name.equals("io.openim.android.ouicore.base.BaseViewModel")
                    && !name.equals("io.openim.android.ouicore.base.vm.injection.BaseVM")) {
                return name + "#" + frame.getMethodName() + ":" + frame.getLineNumber();
            }
        }
        return "unknown";
    }

    public static void notice(Context context, CharSequence message, String source) {
        try {
            // The code is the 1-based position in this array of the first string equal to the
            // message, or 0 if none matches. For example, the sync_err text yields 5, so
            // reordering the array changes the recorded codes.
            int[] messages = {R.string.friendly_error_network_unavailable, R.string.friendly_error_server_unavailable,
                    R.string.friendly_error_operation_failed, R.string.conn_failed, R.string.sync_err,
                    R.string.friendly_error_permission_denied};
            int code = 0;
            for (int index = 0; index < messages.length; index++) {
                if (context.getText(messages[index]).toString().contentEquals(message)) { code = index + 1; break; }
            }
            // The source must still pass record's detail pattern; noticeSource output uses only
            // allowed characters, such as # and :.
            record(context, "notice", source, code);
        } catch (RuntimeException ignored) { }
    }

    private RecoveryTrace() { }
}
