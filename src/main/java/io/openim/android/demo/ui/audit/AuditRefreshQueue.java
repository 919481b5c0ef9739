package io.openim.android.demo.ui.audit;

/** Coalesces refresh requests so that at most one refresh runs at a time. */
final class AuditRefreshQueue {
    private boolean inFlight;
    private boolean pending;

    /**
     * hasUpdate re-arms the queue. A request made while the refresh was running is kept.
     */
    void finished(boolean hasUpdate) {
        inFlight = false;
        pending |= hasUpdate;
    }

    void request() {
        pending = true;
    }

    /**
     * Returns true only when the caller should start exactly one refresh now.
     */
    boolean startIfReady(boolean allowed) {
        if (!allowed || !pending || inFlight) return false;
        pending = false;
        inFlight = true;
        return true;
    }
}
