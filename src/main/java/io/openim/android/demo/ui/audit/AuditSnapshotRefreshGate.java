/*
 * Tracks whether a refresh is running, when the last one completed and whether a forced request
 * arrived meanwhile; it has no synchronization, so all calls must come from one thread.
 */
package io.openim.android.demo.ui.audit;

/**
 * Serializes snapshot refreshes. Overlapping requests collapse to one
 * execution; a forced request arriving during execution schedules one
 * follow-up. After a successful run, non-forced requests are skipped for the
 * freshness period until the snapshot is invalidated.
 */
final class AuditSnapshotRefreshGate {
    private final long freshnessMillis;
    private boolean running;
    private boolean invalidated;
    /**
     * -1 means no completed run counts as fresh.
     */
    private long completedAt = -1L;

    AuditSnapshotRefreshGate(long freshnessMillis) {
        this.freshnessMillis = freshnessMillis;
    }

    boolean start(long nowMillis, boolean mustRefresh) {
        if (running) {
            invalidated |= mustRefresh;
            return false;
        }
        // With a freshness of 1000 and a completion at 5000, a non-forced start at 5500 returns
        // false and one at 6000 returns true.
        if (!mustRefresh && completedAt >= 0 && nowMillis - completedAt < freshnessMillis) return false;
        running = true;
        invalidated = false;
        return true;
    }

    /** @return whether the completed request must be followed once. */
    boolean finish(long nowMillis, boolean keepFreshness) {
        running = false;
        // Passing false clears the stamp, so the next non-forced start runs at once.
        completedAt = keepFreshness ? nowMillis : -1L;
        boolean followUp = invalidated;
        invalidated = false;
        return followUp;
    }

    void invalidate() {
        completedAt = -1L;
        // Outside a run only the stamp is cleared; during a run the flag makes finish return true.
        if (running) invalidated = true;
    }

    void reset() {
        running = false;
        invalidated = false;
        completedAt = -1L;
    }
}
