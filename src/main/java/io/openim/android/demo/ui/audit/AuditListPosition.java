package io.openim.android.demo.ui.audit;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * Snapshot of the item keys and first visible index, used to restore the scroll position after the
 * list changes.
 */
final class AuditListPosition {
    final int offset;
    final boolean atTop;
    private final List<String> before;
    private final int first;

    AuditListPosition(List<String> before, int first, int offset, boolean atTop) {
        this.before = new ArrayList<>(before);
        // A negative first index is clamped to 0.
        this.first = Math.max(0, first);
        this.offset = offset;
        this.atTop = atTop;
    }

    /**
     * An empty list gives -1 and atTop gives 0. Otherwise search forward, then backward, from the
     * old anchor for a key still present. For example, before [a,b,c] with first 1 and after [a,c]
     * gives 1, the index of c. If no key survives, the old index is clamped to the new size.
     */
    int resolve(List<String> after) {
        if (after.isEmpty()) return -1;
        if (atTop) return 0;
        for (int i = first; i < before.size(); i++) {
            int current = after.indexOf(before.get(i));
            if (current >= 0) return current;
        }
        for (int i = Math.min(first - 1, before.size() - 1); i >= 0; i--) {
            int current = after.indexOf(before.get(i));
            if (current >= 0) return current;
        }
        return Math.min(first, after.size() - 1);
    }

    boolean anchoredOn(String uid) {
        // False when the anchor index lies beyond the snapshot.
        return first < before.size() && Objects.equals(before.get(first), uid);
    }

    <T> void preserveOrder(List<T> items, Function<T, String> keyResolver) {
        AuditStableListOrder.preserve(items, before, keyResolver, uid -> uid);
    }
}
