/*
 * Splits message ids into batches of up to 100 that share one source value, with at most one batch
 * pending at a time, and schedules retries for failed batches. next clears all state when the
 * scope changes and drops the pending batch once candidates no longer map its ids to its source.
 * It then returns the pending batch when it is due, or builds a new batch from ids that are not
 * exhausted. failed and succeeded take effect only for the same Batch object that next returned.
 * succeeded frees the pending slot without marking its ids exhausted.
 */
package io.openim.android.demo.ui.audit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AuditReadBatches {
    static final class Batch {
        final List<String> ids;
        final String source;
        int failures;
        /**
         * Starts at 0, so a new batch is due at once; failed moves it forward.
         */
        long dueAt;

        Batch(List<String> ids, String source) {
            // Copied so later changes to the caller's list do not change the batch.
            this.ids = Collections.unmodifiableList(new ArrayList<>(ids));
            this.source = source;
        }
    }

    private String scope = "";
    private Batch pending;
    /**
     * Ids that failed for good or lost ownership; they are skipped until the scope changes or
     * reset is called.
     */
    private final Set<String> exhausted = new HashSet<>();

    void reset() {
        scope = "";
        pending = null;
        exhausted.clear();
    }

    Batch next(String nextScope, Map<String, String> candidates, long now) {
        if (!scope.equals(nextScope)) {
            reset();
            scope = nextScope;
        }
        // Drop the pending batch once any of its ids no longer maps to the batch's source.
        if (pending != null) {
            boolean owned = true;
            for (String id : pending.ids) {
                if (!pending.source.equals(candidates.get(id))) { owned = false; break; }
            }
            if (!owned) {
                exhausted.addAll(pending.ids);
                pending = null;
            }
        }
        // While a batch is waiting for its retry time this returns null instead of building
        // another batch.
        if (pending != null) return now >= pending.dueAt ? pending : null;
        List<String> ids = new ArrayList<>();
        String source = null;
        // The source comes from the first entry that is not exhausted, in map iteration order; ids
        // with other sources wait for a later batch. With 150 ids sharing one source, the first
        // 100 are taken and the other 50 come after this batch is cleared.
        for (Map.Entry<String, String> item : candidates.entrySet()) {
            if (exhausted.contains(item.getKey())) continue;
            if (source == null) source = item.getValue();
            if (source.equals(item.getValue()) && ids.size() < 100) ids.add(item.getKey());
        }
        if (ids.isEmpty()) return null;
        pending = new Batch(ids, source);
        return pending;
    }

    void failed(Batch batch, long now, boolean retryable) {
        // The identity check ignores a batch that a reset, a scope change or a newer batch has
        // replaced.
        if (pending != batch) return;
        // Retryable failures set a delay of 2000 ms after the first failure and 5000 ms after the
        // second; the third, or any non-retryable failure, exhausts the ids.
        if (retryable && ++batch.failures < 3) {
            batch.dueAt = now + (batch.failures == 1 ? 2000 : 5000);
        } else {
            exhausted.addAll(batch.ids);
            pending = null;
        }
    }

    long retryDelay(long now) {
        // Returns -1 when nothing is pending and 0 when the pending batch is already due.
        return pending == null ? -1 : Math.max(0, pending.dueAt - now);
    }

    void succeeded(Batch batch) {
        if (pending == batch) pending = null;
    }
}
