package io.openim.android.ouicore.diagnostics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * The steps of one call attempt (code, phase, reason, symbol, time since start), kept only while
 * {@code current} holds. Callers may synchronize on the instance.
 */
public final class CallEvidence {
    private static final int LIMIT = 64;
    public final String attemptID;
    public final String instanceID = UUID.randomUUID().toString();
    private final LongSupplier clock;
    private final BooleanSupplier current;
    private final long started;
    private final JsonArray events = new JsonArray();
    private String participantSID;
    private String endCode;

    public CallEvidence(String attemptID, LongSupplier clock, BooleanSupplier current) {
        this.attemptID = attemptID;
        this.clock = clock;
        this.current = current;
        started = clock.getAsLong();
    }

    public synchronized void event(String code, String phase, String reason, String symbol) {
        if (!current.getAsBoolean()) return;
        // The first disconnect names how the call ended.
        if ("disconnect_call".equals(code) && endCode == null) endCode = reason == null ? code : reason;
        if (events.size() >= LIMIT) return;
        JsonObject event = new JsonObject();
        event.addProperty("code", code);
        event.addProperty("phase", phase);
        if (reason != null) event.addProperty("reason", reason);
        if (symbol != null) event.addProperty("symbol", symbol);
        event.addProperty("atMs", clock.getAsLong() - started);
        events.add(event);
    }

    /** How the attempt ended, or null while it has not. */
    public synchronized String endCode() {
        return endCode;
    }

    public synchronized void participant(String sid) {
        participantSID = sid;
    }

    public synchronized String participantSID() {
        return participantSID;
    }

    public synchronized JsonObject snapshot() {
        JsonObject snapshot = new JsonObject();
        snapshot.addProperty("attemptID", attemptID);
        snapshot.addProperty("instanceID", instanceID);
        if (participantSID != null) snapshot.addProperty("participantSID", participantSID);
        snapshot.add("events", events.deepCopy());
        return snapshot;
    }
}
