package io.openim.android.ouicore.diagnostics;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppEndpoints;

/**
 * Client diagnostics of the signed-in user: media, call and connection events kept on the device
 * (prefs {@code client_diagnostics_v1}, the latest 100 rows). An event is kept only for the owner
 * and account generation it was captured for.
 */
public final class ClientDiagnostics {
    private static final String PREFS = "client_diagnostics_v1";
    private static final int LIMIT = 100;
    private static final Gson GSON = new Gson();

    /** On while a user is signed in. */
    public static boolean enabled() {
        return !owner().isEmpty();
    }

    public static boolean isForeground() {
        BaseApp app = BaseApp.inst();
        return app != null && !Boolean.TRUE.equals(app.isAppBackground.val());
    }

    /** The signed-in user's ID, "" when none. */
    public static String owner() {
        BaseApp app = BaseApp.inst();
        String userID = app == null || app.loginCertificate == null ? null : app.loginCertificate.userID;
        return userID == null ? "" : userID;
    }

    public static void recordMedia(String owner, long generation, String event, boolean success,
                                   String scope, Map<String, Object> metadata) {
        JsonObject row = row("media", event, owner, generation);
        row.addProperty("success", success);
        row.addProperty("scope", scope);
        row.add("metadata", GSON.toJsonTree(metadata));
        store(owner, generation, row);
    }

    public static void recordEvidence(String result, String instanceID, String owner, long generation,
                                      JsonObject evidence) {
        JsonObject row = row("call_evidence", result, owner, generation);
        row.addProperty("instanceID", instanceID);
        row.add("evidence", evidence);
        store(owner, generation, row);
    }

    public static void record(String event, boolean success, String key, Object value, String product,
                              Map<String, Object> evidence, boolean terminal) {
        record(event, success, key, value, product, evidence, terminal, null);
    }

    public static void record(String event, boolean success, String key, Object value, String product,
                              Map<String, Object> evidence, boolean terminal, String exceptionClass) {
        String owner = owner();
        long generation = AppEndpoints.accountGeneration();
        JsonObject row = row("event", event, owner, generation);
        row.addProperty("success", success);
        row.addProperty("key", key);
        if (value != null) row.add("value", GSON.toJsonTree(value));
        if (product != null) row.addProperty("product", product);
        row.add("evidence", GSON.toJsonTree(evidence));
        row.addProperty("terminal", terminal);
        if (exceptionClass != null) row.addProperty("exceptionClass", exceptionClass);
        store(owner, generation, row);
    }

    private static JsonObject row(String kind, String event, String owner, long generation) {
        JsonObject row = new JsonObject();
        row.addProperty("at", System.currentTimeMillis());
        row.addProperty("kind", kind);
        row.addProperty("event", event);
        row.addProperty("owner", owner);
        row.addProperty("generation", generation);
        row.addProperty("foreground", isForeground());
        return row;
    }

    private static synchronized void store(String owner, long generation, JsonObject row) {
        BaseApp app = BaseApp.inst();
        if (app == null || owner == null || owner.isEmpty() || !owner.equals(owner())
                || generation != AppEndpoints.accountGeneration()) return;
        try {
            SharedPreferences preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JsonArray rows;
            try {
                rows = JsonParser.parseString(preferences.getString("rows", "[]")).getAsJsonArray();
            } catch (RuntimeException corrupt) {
                rows = new JsonArray();
            }
            rows.add(row);
            while (rows.size() > LIMIT) rows.remove(0);
            preferences.edit().putString("rows", rows.toString()).apply();
        } catch (RuntimeException ignored) {
        }
    }

    private ClientDiagnostics() {}
}
