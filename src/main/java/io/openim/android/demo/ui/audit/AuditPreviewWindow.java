/*
 * Predicts which list positions to prefetch from the direction and speed of scrolling. moved
 * updates an anchor row, a timestamp and a smoothed rows-per-millisecond speed. positions turns
 * these and the visible range into an ordered, duplicate-free list of in-range positions, nearest
 * ahead first. reset returns to an unmoving, downward state.
 */
package io.openim.android.demo.ui.audit;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

final class AuditPreviewWindow {
    static final int MIN_FORWARD = 16;
    static final int MAX_FORWARD = 32;

    private int direction = 1;
    private int anchor = -1;
    private long observedAt;
    private double rowsPerMs;

    void moved(int first, int delta, long now) {
        if (first < 0 || delta == 0) return;
        int nextDirection = delta > 0 ? 1 : -1;
        // A reversal, no anchor, or a gap over 500 ms restarts the speed estimate. An unchanged
        // first row returns early without touching observedAt, so a slow drift is measured over
        // the whole time since the anchor moved.
        if (nextDirection != direction || anchor < 0 || now - observedAt > 500) {
            rowsPerMs = 0;
        } else if (first == anchor) {
            return;
        } else if (now > observedAt) {
            // Speed is capped at 0.12 rows per ms and averaged with the previous value. Example:
            // anchor 10 at 1000 ms and first 30 at 1200 ms measure 20 / 200 = 0.1.
            double measured = Math.min(0.12, (double) Math.abs(first - anchor) / (now - observedAt));
            rowsPerMs = rowsPerMs == 0 ? measured : (rowsPerMs + measured) / 2;
        }
        direction = nextDirection;
        anchor = first;
        observedAt = now;
    }

    List<Integer> positions(int first, int last, int count, long now) {
        if (first < 0 || last < first || last >= count) return new ArrayList<>();
        int visibleCount = last - first + 1;
        // Projects how many rows scrolling will cover in about 420 ms, only if the last
        // observation is under 500 ms old.
        int projected = now - observedAt < 500
                ? (int) Math.ceil(rowsPerMs * 420)
                : 0;
        int forward = Math.min(MAX_FORWARD, Math.max(MIN_FORWARD, visibleCount * 5 + projected));
        int base = direction > 0 ? last : first;
        // Priority order: the three nearest rows ahead, then a band around the projected landing
        // point, then the rest of the forward window, then 3 to 6 rows behind. Example: first 10,
        // last 13, count 100, direction 1, no projection: forward is max(16, 20) = 20, giving 14,
        // 15, 16, 17, then 18 through 33, then 9, 8, 7, 6.
        LinkedHashSet<Integer> ordered = new LinkedHashSet<>();
        for (int distance = 1; distance <= Math.min(3, forward); distance++) {
            add(ordered, base + direction * distance, count);
        }
        for (int distance = Math.max(1, Math.min(forward, projected) - 1);
             distance <= Math.min(forward, projected + visibleCount);
             distance++) {
            add(ordered, base + direction * distance, count);
        }
        for (int distance = 1; distance <= forward; distance++) {
            add(ordered, base + direction * distance, count);
        }
        base = direction > 0 ? first : last;
        for (int distance = 1; distance <= Math.min(6, Math.max(3, visibleCount)); distance++) {
            add(ordered, base - direction * distance, count);
        }
        return new ArrayList<>(ordered);
    }

    private static void add(LinkedHashSet<Integer> ordered, int position, int count) {
        if (position >= 0 && position < count) ordered.add(position);
    }

    void reset() {
        anchor = -1;
        direction = 1;
        rowsPerMs = 0;
    }
}
