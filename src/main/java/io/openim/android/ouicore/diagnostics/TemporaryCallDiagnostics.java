/*
 * Holds at most one active call capture in a static field, tied to the diagnostics owner and
 * account generation at creation. begin reuses the active capture for the same room while it is
 * live and otherwise replaces it. active and snapshot only return a capture that is current and
 * not ended. Because collecting returns false, begin returns null and supported and
 * Capture.current are false. frames turns a stack trace into at most 12 module-tagged entries.
 */
package io.openim.android.ouicore.diagnostics;

import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;

import java.util.UUID;

/** Call diagnostics bridge; one active room capture owns the call evidence. */
public final class TemporaryCallDiagnostics {
    private TemporaryCallDiagnostics() {}

    /**
     * volatile so that readers outside the class lock, such as active(), see the latest capture.
     */
    private static volatile Capture active;
    private static volatile String supportedBase = "";

    public static void capability(String base, boolean supported) {
        // The base is kept only when supported; supported() then also requires it to equal the
        // current chat token URL.
        supportedBase = supported ? base : "";
    }

    public static boolean supported() {
        return collecting() && !supportedBase.isEmpty() &&
                supportedBase.equals(Constants.getChatTokenUrl());
    }

    /** Whether now lies within a start/expiry window of at most seven days. */
    public static boolean window(long now, long startAt, long expiresAt) {
        // Example: with start 1000 and expiry 1000 + 86,400,000, any now from 1000 up to but not
        // including the expiry is inside. A start of zero or less, or an expiry not after the
        // start, is rejected.
        return startAt > 0 && expiresAt > startAt && expiresAt - startAt <= 604_800_000L &&
                now >= startAt && now < expiresAt;
    }

    // Collection is disabled, so no capture is ever started.
    public static boolean collecting() { return false; }

    public static synchronized Capture begin(String room) {
        // A null or empty room, or an empty owner, yields null.
        if (!collecting() || room == null || room.isEmpty() ||
                ClientDiagnostics.owner().isEmpty()) return null;
        Capture current = active;
        // The same room, not ended and still current, returns the existing instance.
        if (current != null && !current.ended && current.current() && room.equals(current.room))
            return current;
        return active = new Capture(room, UUID.randomUUID().toString());
    }

    public static Capture active() {
        Capture current = active;
        return current == null || !current.current() || current.ended ? null : current;
    }

    public static JsonObject snapshot(String room) {
        Capture current = active();
        return current != null && current.room.equals(room) ? current.snapshot() : null;
    }

    public static JsonArray frames(Throwable throwable) {
        JsonArray array = new JsonArray();
        if (throwable == null) return array;
        for (StackTraceElement frame : throwable.getStackTrace()) {
            String name = frame.getClassName();
            String symbol = name + "." + frame.getMethodName();
            // Frames whose class.method text fails the pattern are skipped and do not count toward
            // the 12.
            if (!symbol.matches("[A-Za-z_$][A-Za-z0-9_.$<>:+-]{0,127}")) continue;
            // The first matching prefix wins, so "io.openim.android.sdk." is tested before the
            // general "io.openim.".
            String module = name.startsWith("io.livekit.") ? "livekit" :
                    name.startsWith("io.openim.android.sdk.") ? "openim" :
                            name.startsWith("io.openim.") || name.startsWith("com.zucuzu.") ? "app" :
                                    name.startsWith("android.") || name.startsWith("java.") ? "platform" : "other";
            JsonObject item = new JsonObject();
            item.addProperty("module", module);
            item.addProperty("symbol", symbol);
            // Negative line numbers, which mark unknown or native frames, are left out.
            if (frame.getLineNumber() >= 0 && frame.getLineNumber() <= 1_000_000)
                item.addProperty("line", frame.getLineNumber());
            array.add(item);
            if (array.size() == 12) break;
        }
        return array;
    }

    public static final class Capture {
        public final String room;
        public final String owner;
        public final long generation;
        public final CallEvidence evidence;
        /**
         * bound marks a capture already handed to a room; ended stops repeated end reporting.
         */
        private boolean bound, ended;
        Capture(String room, String attemptID) {
            this.room = room;
            owner = ClientDiagnostics.owner();
            generation = AppEndpoints.accountGeneration();
            // The evidence gets a monotonic clock and this capture's current() as its liveness
            // check.
            evidence = new CallEvidence(attemptID, SystemClock::elapsedRealtime, this::current);
        }
        public boolean current() {
            return TemporaryCallDiagnostics.collecting() && owner.equals(ClientDiagnostics.owner()) &&
                    generation == AppEndpoints.accountGeneration();
        }
        public synchronized Capture bindRoom() {
            // The first call marks this capture bound and returns it. A later call, or one made
            // after end, returns a new bound capture with the same attempt ID, which takes the
            // active slot only if this capture held it.
            if (!bound && !ended) { bound = true; return this; }
            Capture next = new Capture(room, evidence.attemptID);
            next.bound = true;
            if (active == this) active = next;
            return next;
        }
        public void event(String code, String phase, String reason, String symbol) {
            evidence.event(code, phase, reason, symbol);
        }
        public JsonObject snapshot() { return current() && supported() ? evidence.snapshot() : null; }
        public synchronized void end(String reason) {
            if (ended) return;
            event("disconnect_call", "app", reason, null);
            // The disconnect event is logged before endCode is read, so the end code can take it
            // into account; the record is written only when both the end code and a snapshot
            // exist.
            String result = evidence.endCode();
            ended = true;
            JsonObject evidence = snapshot();
            if (result != null && evidence != null)
                ClientDiagnostics.recordEvidence(result, this.evidence.instanceID, owner, generation, evidence);
        }
    }
}
