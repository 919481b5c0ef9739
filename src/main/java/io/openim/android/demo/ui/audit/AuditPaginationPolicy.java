/*
 * Governs automatic loading of older or newer audit history pages. userAction refills a budget of
 * AUTO_PAGE_BUDGET pages, a manual scroll guarantees at least one, and each beginAppend spends
 * one. Failures and missing or repeated cursors empty the budget and set flags that block appends
 * until a head reload succeeds with reset. Scroll speed and page latency estimates size how far
 * ahead of the visible rows loading should start.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.HashSet;
import java.util.Set;

/** Budgeted automatic loading of audit history pages. */
final class AuditPaginationPolicy {
    static final int AUTO_PAGE_BUDGET = 4;

    /**
     * Cursors already appended since the last reset; seeing one again means the server is looping.
     */
    private final Set<String> completedCursors = new HashSet<>();
    CustomerServiceRepository.AuditCursor confirmedConversationTail;
    private int remaining, lastScrollRow = -1;
    private long lastScrollAt, pageMs = 850;
    private double rowsPerMs;
    private boolean failed, restartRequired, failedHead, hasSnapshot;

    void scrolledTo(int row, long now, boolean automatic) {
        if (row < 0 || row == lastScrollRow) return;
        long elapsed = now - lastScrollAt;
        // Example: row 10 at t=1000, then row 40 at t=1200 gives 30/200 = .15, capped to .12.
        // Backward moves, gaps of 500 ms or more, and the first sample reset the speed to 0.
        if (lastScrollRow >= 0 && row > lastScrollRow && elapsed > 0 && elapsed < 500) {
            double observed = Math.min(.12, (row - lastScrollRow) / (double) elapsed);
            rowsPerMs = rowsPerMs == 0 ? observed : (rowsPerMs + observed) / 2;
        } else {
            rowsPerMs = 0;
        }
        lastScrollAt = now;
        lastScrollRow = row;
        if (!automatic) remaining = Math.max(remaining, 1);
    }
    /**
     * Weighted toward the new sample: (850 + 2·400)/3 = 550 ms, clamped to 150..4500.
     */
    void pageArrived(long elapsed) { pageMs = Math.min(4500, Math.max(150, (pageMs + elapsed * 2) / 3)); }
    int lookAhead(int visible, long now) {
        if (lastScrollRow < 0) return 6;
        double velocity = now - lastScrollAt < 500 ? rowsPerMs : 0;
        // Example: .12 rows/ms with pageMs 550 gives ceil(.12·700) = 84, capped to 35. Otherwise
        // the result is at least 6 or twice the visible rows.
        int needed = (int) Math.ceil(velocity * (pageMs + 150));
        return Math.min(35, Math.max(Math.max(6, visible * 2), needed));
    }
    void reset() { scrollStarted(); pageMs = 850; completedCursors.clear(); remaining = 0;
            failed = false; restartRequired = false; failedHead = false; hasSnapshot = false;
            confirmedConversationTail = null; }
    void retry() { failed = false; userAction(); }
    boolean canAutoLoad(boolean ascending, boolean hasOlder, boolean hasNewest) {
        // Ascending lists load automatically when there is nothing older or the newest page is
        // loaded; descending lists need both older pages and the newest loaded.
        return hasAutomaticBudget() && (ascending ? !hasOlder || hasNewest : hasOlder && hasNewest);
    }
    boolean beginAppend(String cursor) {
        if (failed || requiresHead()) return false;
        // A null or repeated cursor cannot advance, so appends stop until a head reload.
        if (cursor == null || completedCursors.contains(cursor)) {
            restartRequired = true; pause(); return false;
        }
        remaining = Math.max(0, remaining - 1); return true;
    }
    void headSucceeded(String nextCursor, boolean hasOlder, boolean reset) {
        hasSnapshot = true;
        if (!reset) return;
        completedCursors.clear(); failed = false; failedHead = false;
        // A reset head with older pages but no cursor cannot be continued, so automatic loading
        // pauses.
        restartRequired = hasOlder && nextCursor == null; if (restartRequired) pause();
    }
    void appendSucceeded(String cursor, String nextCursor, boolean hasOlder) {
        hasSnapshot = true;
        completedCursors.add(cursor); failed = false;
        restartRequired = hasOlder && (nextCursor == null || completedCursors.contains(nextCursor));
        if (restartRequired) pause();
    }
    void failed(boolean head) { failed = true; failedHead = head; pause(); }
    static int browseLimit(boolean compact, int keep) {
        // Compact views fetch 20 rows only while fewer than 50 are kept; otherwise 50.
        return compact && keep < 50 ? 20 : 50;
    }
    boolean blockedCursor() { return restartRequired; }
    boolean failed() { return failed; }
    boolean hasAutomaticBudget() { return remaining > 0 && !failed && !restartRequired && !failedHead; }
    boolean hasSnapshot() { return hasSnapshot; }
    void pause() { remaining = 0; }
    boolean requiresHead() { return restartRequired || failedHead; }
    void scrollStarted() { lastScrollRow = -1; rowsPerMs = 0; }
    void userAction() { remaining = AUTO_PAGE_BUDGET; }
}
