/*
 * Reorders a list in place so that rows keep the positions they had in an earlier list, matching
 * rows by a string key.
 */
package io.openim.android.demo.ui.audit;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class AuditStableListOrder {
    private AuditStableListOrder() {
    }

    static <T> void preserve(List<T> rows, List<T> previousRows, Function<T, String> keyOf) {
        preserve(rows, previousRows, keyOf, keyOf);
    }

    /**
     * Rows already in the previous list keep their previous relative order.
     * New rows follow them, in their current order.
     */
    static <T, P> void preserve(List<T> rows, List<P> previousRows, Function<T, String> keyOf, Function<P, String> previousKeyOf) {
        Map<String, Integer> ranks = new LinkedHashMap<>();
        // Ranks come from first appearance: previous [b, a] and current [a, c, b] give b 0, a 1, c
        // 2, so the current list becomes [b, a, c].
        for (P row : previousRows) ranks.putIfAbsent(previousKeyOf.apply(row), ranks.size());
        for (T row : rows) ranks.putIfAbsent(keyOf.apply(row), ranks.size());
        // Duplicate keys share their first rank, and List.sort is stable, so rows with equal ranks
        // keep their current order.
        rows.sort((left, right) -> Integer.compare(ranks.get(keyOf.apply(left)), ranks.get(keyOf.apply(right))));
    }
}
