/*
 * Asks the server whether a call has ended for good and answers the caller once with true or
 * false. check sends one status query with a fresh query ID and a 2,000 ms budget. ended accepts a
 * snapshot only if it is version 1, echoes the room and query IDs, arrives within its validity
 * window and matches the generation seen so far. The generation field is the only state kept
 * between calls: the first snapshot that passes these checks fixes it, and later snapshots with a
 * different generation are rejected.
 */
package io.openim.android.ouicalling.livekit;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class CallTerminalConfirmation {
    private String generation;

    public void check(String roomID, String operationToken, Consumer<Boolean> completion) {
        String queryID = UUID.randomUUID().toString();
        long start = SystemClock.elapsedRealtime();
        // The flag ensures completion runs at most once, even if the client both throws and calls
        // back, or calls back twice; every failure path answers false.
        AtomicBoolean finished = new AtomicBoolean();
        Consumer<Boolean> finish = result -> {
            if (finished.compareAndSet(false, true)) completion.accept(result);
        };
        try {
            new CallSessionStatusClient().request(roomID, queryID, operationToken, 2_000L,
                    new CallSessionStatusClient.Callback() {
                        @Override
                        public void onSnapshot(HashMap snapshot) {
                            finish.accept(ended(
                                    snapshot, roomID, queryID, SystemClock.elapsedRealtime() - start));
                        }

                        @Override
                        public void onUnavailable() {
                            finish.accept(false);
                        }
                    });
        } catch (RuntimeException error) {
            // A runtime exception while starting the request counts as the call not being
            // confirmed as ended.
            finish.accept(false);
        }
    }

    boolean ended(Map<?, ?> snapshot, String roomID, String queryID, long elapsedMillis) {
        if (snapshot == null || number(snapshot.get("version")) != 1
                || !roomID.equals(snapshot.get("roomID"))
                || !queryID.equals(snapshot.get("queryID"))) return false;
        long checkedAt = number(snapshot.get("checkedAt"));
        long validUntil = number(snapshot.get("validUntil"));
        // The server's window must be positive and no more than 2,000 ms, and the local round trip
        // must fall inside it. For example, checkedAt 1000 and validUntil 2500 give a 1,500 ms
        // window, so an answer after 1,499 ms passes and one after 1,500 ms fails.
        if (checkedAt <= 0 || validUntil <= checkedAt || validUntil - checkedAt > 2_000
                || elapsedMillis < 0 || elapsedMillis >= validUntil - checkedAt) return false;
        Object observedGeneration = snapshot.get("generation");
        if (!(observedGeneration instanceof String) || ((String) observedGeneration).isEmpty()
                || (generation != null && !generation.equals(observedGeneration))) return false;
        generation = (String) observedGeneration;
        // Only the state ended, terminal true and initialRetryAllowed false together confirm the
        // end; a missing field or a field of a different type counts as not ended.
        return "ended".equals(snapshot.get("state"))
                && Boolean.TRUE.equals(snapshot.get("terminal"))
                && Boolean.FALSE.equals(snapshot.get("initialRetryAllowed"));
    }

    /**
     * Returns a long only for a finite whole number: 1 or 1.0 gives 1, while 1.5, NaN, a string or
     * null gives -1, which each check above rejects.
     */
    private static long number(Object value) {
        if (!(value instanceof Number)) return -1;
        double realValue = ((Number) value).doubleValue();
        if (!Double.isFinite(realValue)) return -1;
        long wholeValue = (long) realValue;
        return realValue == wholeValue ? wholeValue : -1;
    }
}
