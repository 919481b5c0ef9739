/*
 * Gathers diagnostic evidence for a manual feedback report, limited to the signed-in user and the
 * current build. An uncaught-exception hook stores the last crash as compact class and method
 * frames, and account records when the current user was first seen. capture then combines that
 * crash, the recovery and push traces, and recent process exits into one event list.
 * manualLogCrashes keeps only the crash-like events from that list. User IDs are stored only as
 * SHA-256 digests, and every text value passes through safe, which blanks anything that does not
 * look like an identifier.
 */
package io.openim.android.demo.feedback;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.BuildConfig;
import io.openim.android.demo.services.PushRegistrationTrace;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.entity.LoginCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedbackEvidence {
    private static final String PREFS = "manual_feedback_evidence_v1";
    private static final long DAY = 86_400_000L;
    /**
     * Guarded by the class lock in install, so the hook is added at most once per process.
     */
    private static boolean installed;

    private FeedbackEvidence() {}

    /**
     * Returns an empty string when no app or certificate is present, and callers treat that as "no
     * user".
     */
    private static String owner() {
        LoginCertificate certificate = BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
        return certificate == null || certificate.userID == null ? "" : certificate.userID;
    }

    /**
     * Lower-case hex of the SHA-256 of the UTF-8 bytes, 64 characters; on any failure it returns
     * an empty string.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            for (byte item : bytes) encoded.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return encoded.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String safe(String value) {
        // Accepts 1 to 200 characters starting with a letter, underscore or dollar sign; anything
        // else, such as free text with spaces, becomes an empty string.
        return value == null || !value.matches("[A-Za-z_$][A-Za-z0-9_.$:#<>+\\-]{0,199}") ? "" : value;
    }

    public static synchronized void install(Context context) {
        if (installed) return;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // With no existing handler nothing is installed and installed stays false, so a later call
        // can try again.
        if (previous == null) return;
        Context application = context.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            try {
                saveCrash(application, owner(), throwable, System.currentTimeMillis());
            } catch (Throwable ignored) {
            }
            // Delegating after saving keeps the platform's crash behaviour; save failures are
            // swallowed so they never block that handoff.
            previous.uncaughtException(thread, throwable);
        });
        installed = true;
    }

    /**
     * The write uses commit rather than apply because the process is about to die and an
     * asynchronous write could be lost.
     */
    static void saveCrash(Context context, String userId, Throwable throwable, long now) {
        if (userId.isEmpty() || throwable == null) return;
        JSONObject crash = new JSONObject();
        crash.put("at", now);
        crash.put("kind", "uncaught_exception");
        List<Throwable> chain = new ArrayList<>();
        // Follows causes at most four deep and stops on a cycle, where a cause repeats an earlier
        // throwable.
        for (int depth = 0; throwable != null && depth < 4 && !chain.contains(throwable); depth++) {
            chain.add(throwable);
            throwable = throwable.getCause();
        }
        // After reversing, the deepest cause comes first, so its class becomes the symbol and its
        // frames fill the 24 slots before outer exceptions.
        Collections.reverse(chain);
        crash.put("symbol", safe(chain.get(0).getClass().getName()));
        JSONArray frames = new JSONArray();
        for (Throwable item : chain) for (StackTraceElement element : item.getStackTrace()) {
            // Negative line numbers, as for native frames, are recorded as 0.
            String frame = safe(element.getClassName() + "." + element.getMethodName() + ":" + Math.max(0, element.getLineNumber()));
            // Frames that fail safe are skipped, and they do not count toward the 24 limit.
            if (!frame.isEmpty() && frames.size() < 24) frames.add(frame);
            if (frames.size() == 24) break;
        }
        crash.put("frames", frames);
        // The stored crash is tagged with this build's version code and only reported back for that build.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("crashOwner", digest(userId)).putInt("crashBuild", BuildConfig.VERSION_CODE)
            .putString("crash", crash.toJSONString()).commit();
    }

    /**
     * When the signed-in user changes, the digest and a fresh "since" time are stored, so capture
     * ignores events from before this user was seen.
     */
    public static synchronized void account(Context context) {
        try {
            String user = owner();
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // A signed-out state stores an empty owner, so signing back in counts as a change and
            // resets "since".
            String scope = user.isEmpty() ? "" : digest(user);
            if (!scope.equals(preferences.getString("owner", "")))
                preferences.edit()
                    .putString("owner", scope)
                    .putLong("since", System.currentTimeMillis())
                    .apply();
        } catch (RuntimeException ignored) {
            // Account partitioning is best-effort.
        }
    }

    /**
     * Always returns an object with version, capturedAt, events and logState, even when the user
     * does not match or collection fails.
     */
    public static JSONObject capture(Context context, String expectedUserId) {
        long now = System.currentTimeMillis();
        JSONObject evidence = new JSONObject();
        evidence.put("version", 1);
        evidence.put("capturedAt", now);
        evidence.put("events", new JSONArray());
        evidence.put("logState", "unavailable");
        // Any failure while collecting leaves the evidence collected so far.
        try {
            String currentUserId = owner();
            // A mismatched or empty user returns the empty evidence, so one account never receives
            // another's events.
            if (!expectedUserId.equals(currentUserId) || expectedUserId.isEmpty()) return evidence;
            account(context);
            SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            long since = preferences.getLong("since", now);
            // The window is the last 24 hours, cut shorter if the user was first seen more
            // recently; for example, a user seen 2 hours ago gets a 2-hour window.
            long windowStart = Math.max(now - DAY, since);
            JSONArray events = evidence.getJSONArray("events");
            String rawCrash = preferences.getString("crash", "");
            // The stored crash is used only if its owner digest matches this user, its build
            // matches and its raw text is under 16,000 characters.
            if (digest(expectedUserId).equals(preferences.getString("crashOwner", ""))
                && preferences.getInt("crashBuild", 0) == BuildConfig.VERSION_CODE && rawCrash.length() < 16_000) {
                JSONObject stored = JSON.parseObject(rawCrash);
                // Stored crashes are dated against a plain 24-hour limit, not windowStart, and
                // future timestamps are rejected.
                if (stored != null && stored.getLongValue("at") >= now - DAY && stored.getLongValue("at") <= now) {
                    JSONObject event = new JSONObject();
                    event.put("at", stored.getLongValue("at"));
                    event.put("kind", "uncaught_exception");
                    String symbol = safe(stored.getString("symbol"));
                    if (!symbol.isEmpty()) event.put("symbol", symbol);
                    JSONArray frames = new JSONArray(), rawFrames = stored.getJSONArray("frames");
                    if (rawFrames != null) for (int index = 0; index < Math.min(24, rawFrames.size()); index++) {
                        String frame = safe(rawFrames.getString(index));
                        if (!frame.isEmpty()) frames.add(frame);
                    }
                    event.put("frames", frames);
                    events.add(event);
                }
            }
            // Events are appended in this order: stored crash, recovery traces, push traces, then
            // process exits.
            appendTrace(events, RecoveryTrace.snapshot(context), "recovery", windowStart, now);
            appendTrace(events, PushRegistrationTrace.snapshot(context), "push", windowStart, now);
            if (Build.VERSION.SDK_INT >= 30) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // At most the four most recent exit records are read; exits outside the window or
                // from other processes, where the name differs from the package, are dropped.
                if (activityManager != null) for (ApplicationExitInfo exit : activityManager.getHistoricalProcessExitReasons(context.getPackageName(), 0, 4)) {
                    if (exit.getTimestamp() < windowStart || exit.getTimestamp() > now || !context.getPackageName().equals(exit.getProcessName())) continue;
                    JSONObject event = new JSONObject();
                    event.put("at", exit.getTimestamp());
                    event.put("kind", "process_exit");
                    event.put("code", exit.getReason());
                    // Only ANR exits carry a trace stream, whose main-thread frames are attached.
                    if (exit.getReason() == ApplicationExitInfo.REASON_ANR)
                        try (InputStream trace = exit.getTraceInputStream()) {
                            if (trace != null) event.put("frames", anrFrames(trace));
                        } catch (IOException ignored) {
                        }
                    events.add(event);
                }
            }
            while (events.size() > 96) events.remove(events.size() - 1);
        } catch (RuntimeException ignored) {
        }
        // Events beyond 96 were trimmed from the end, so the latest-added kinds, such as process
        // exits, are lost first.
        return evidence;
    }

    /**
     * Keeps at most the first five crash or process-exit events, then drops from the end until the
     * serialized result is at most 16,000 characters.
     */
    public static JSONObject manualLogCrashes(Context context, String userId) {
        JSONObject captured = capture(context, userId);
        JSONObject crashLog = new JSONObject();
        crashLog.put("version", 1);
        crashLog.put("capturedAt", captured.getLongValue("capturedAt"));
        JSONArray crashes = new JSONArray();
        for (Object item : captured.getJSONArray("events")) {
            if (!(item instanceof JSONObject)) continue;
            JSONObject event = (JSONObject) item;
            String kind = event.getString("kind");
            if ("uncaught_exception".equals(kind) || "process_exit".equals(kind)) crashes.add(event);
            if (crashes.size() == 5) break;
        }
        crashLog.put("events", crashes);
        while (crashLog.toJSONString().length() > 16_000 && !crashes.isEmpty())
            crashes.remove(crashes.size() - 1);
        return crashLog;
    }

    /**
     * Reads at most 262,144 bytes in 4 KiB chunks, so a huge trace file cannot exhaust memory.
     */
    static JSONArray anrFrames(InputStream trace) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] data = new byte[4096];
        while (buffer.size() < 262_144) {
            int length = trace.read(data, 0, Math.min(data.length, 262_144 - buffer.size()));
            if (length <= 0) break; buffer.write(data, 0, length);
        }
        JSONArray frames = new JSONArray(); boolean main = false;
        Pattern frame = Pattern.compile("^\\s*at ([A-Za-z_$][A-Za-z0-9_.$<>]+)\\((?:[A-Za-z0-9_$]+\\.java:(\\d+)|Native method|Unknown Source)\\).*$");
        for (String line : new String(buffer.toByteArray(), StandardCharsets.UTF_8).split("\\n")) {
            // Frames are taken only from the block that starts at the quoted "main" thread header
            // and ends at the next quoted header.
            if (line.startsWith("\"main\"")) { main = true; continue; }
            if (main && line.startsWith("\"")) break;
            if (!main) continue;
            Matcher matcher = frame.matcher(line);
            if (matcher.matches()) {
                // Produces "class.method:line", using 0 for native or unknown-source frames, for
                // example "android.os.Looper.loop:0".
                String symbol = safe(matcher.group(1) + ":" + (matcher.group(2) == null ? "0" : matcher.group(2)));
                if (!symbol.isEmpty()) frames.add(symbol);
            }
            if (frames.size() == 24) break;
        }
        return frames;
    }

    /**
     * Accepts only trace text of at most 16,000 characters, and considers only its last 40
     * entries.
     */
    static void appendTrace(JSONArray target, String raw, String kind, long start, long end) {
        if (raw == null || raw.length() > 16_000) return;
        JSONArray source = JSON.parseArray(raw);
        for (int index = Math.max(0, source.size() - 40); index < source.size(); index++) {
            JSONObject trace = source.getJSONObject(index);
            long at = trace.getLongValue("at");
            if (at < start || at > end) continue;
            JSONObject event = new JSONObject();
            event.put("at", at); event.put("kind", kind);
            // Push traces become provider.stage.failure; other traces become event or
            // event.detail, and safe blanks results containing spaces or other disallowed
            // characters.
            String symbol = safe("push".equals(kind)
                ? trace.getString("provider") + "." + trace.getString("stage") + "." + trace.getString("failure")
                : trace.getString("event") + (trace.getString("detail") == null ? "" : "." + trace.getString("detail")));
            if (!symbol.isEmpty()) event.put("symbol", symbol);
            // code is copied only when it is numeric, and the timing fields only when numeric and
            // not negative.
            if (trace.get("code") instanceof Number) event.put("code", trace.getLongValue("code"));
            for (String field : new String[]{"elapsedMs", "uptimeMs"})
                if (trace.get(field) instanceof Number && trace.getLongValue(field) >= 0) event.put(field, trace.getLongValue(field));
            target.add(event);
        }
    }
}
