/*
 * Caches presence snapshots by user ID for one scope at a time, bounded to MAX_USERS in
 * least-recently-used order. Each query takes a rising sequence number from beginQuery. replace
 * skips a result when the stored entry came from a later query or holds a newer checkedAt. Every
 * method synchronizes on the instance.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.entity.AuditPresenceSnapshot;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Bounded presence cache per scope. Responses merge by query order and
 * snapshot check time, so older results never replace newer ones.
 */
final class AuditPresenceCache {
    static final long FRESH_MS = 15_000;
    private static final int MAX_USERS = 256;

    /**
     * Access order is on, so get and put move an entry to the end, and the eviction in replace
     * drops the least recently used first.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(32, .75f, true);
    private long sequence;
    private Object scope;

    synchronized void useScope(Object value) {
        // Compares by identity; any new scope object discards all entries.
        if (scope != value) {
            entries.clear();
            scope = value;
        }
    }

    synchronized AuditPresenceSnapshot get(String userId, long now) {
        Entry entry = entries.get(userId);
        // An entry is fresh for 15000 ms after receipt; at exactly 15000 ms it is stale.
        return entry == null || now - entry.receivedAt >= FRESH_MS ? null : entry.value;
    }

    synchronized long remaining(String userId, long now) {
        Entry entry = entries.get(userId);
        return entry == null || entry.value == null ? 0
                : Math.max(0, FRESH_MS - (now - entry.receivedAt));
    }

    synchronized long beginQuery() { return ++sequence; }

    /**
     * Example: query 5 has stored a user and query 4's late response arrives, so that user is
     * skipped. A requested user missing from the result is stored with a null snapshot, replacing
     * an older value. Afterwards the oldest entries are evicted down to 256.
     */
    synchronized void replace(List<String> requested,
                              Map<String, AuditPresenceSnapshot> result,
                              long querySequence, long receivedAt) {
        // Results are dropped until useScope has set a scope.
        if (scope == null) return;
        for (String userId : requested) {
            Entry current = entries.get(userId);
            AuditPresenceSnapshot incoming = result.get(userId);
            if (current != null && (current.sequence > querySequence
                    || incoming != null && current.value != null
                    && incoming.checkedAt < current.value.checkedAt)) {
                continue;
            }
            entries.put(userId, new Entry(incoming, receivedAt, querySequence));
        }
        while (entries.size() > MAX_USERS) entries.remove(entries.keySet().iterator().next());
    }

    private static final class Entry {
        final AuditPresenceSnapshot value;
        final long receivedAt, sequence;

        Entry(AuditPresenceSnapshot value, long receivedAt, long sequence) {
            this.value = value;
            this.receivedAt = receivedAt;
            this.sequence = sequence;
        }
    }
}
