package io.openim.android.ouicore.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * The retention policies of the bound actor and token, by peer. A newer version always replaces an
 * older one. A full refresh is skipped while the last one is fresh, and a failed one is retried
 * with a growing delay for as long as the binding lasts.
 */
public final class RetentionPolicyCache {
    private static final long FRESH_MS = 60_000L;
    private static final long FIRST_RETRY_MS = 2_000L;
    private static final long MAX_RETRY_MS = 60_000L;

    public interface Scheduler {
        void schedule(long delayMillis, Runnable action);
    }

    public interface Refresher {
        /** current turns false once the cache was rebound or cleared. */
        void refresh(BooleanSupplier current, RetentionPolicySync.Callback callback);
    }

    private final LongSupplier clock;
    private final Scheduler scheduler;
    private final Map<String, RetentionPolicy> policies = new HashMap<>();
    private String actor = "";
    private String token = "";
    /** Moves on every rebind and clear; refreshes started under an older value are dropped. */
    private long generation;
    private boolean refreshing;
    private long refreshedAt = -1;
    private long retryDelay = FIRST_RETRY_MS;

    public RetentionPolicyCache(LongSupplier clock, Scheduler scheduler) {
        this.clock = clock;
        this.scheduler = scheduler;
    }

    public synchronized void bind(String newActor, String newToken) {
        String actorValue = Objects.toString(newActor, "");
        String tokenValue = Objects.toString(newToken, "");
        if (actor.equals(actorValue) && token.equals(tokenValue)) return;
        clear();
        actor = actorValue;
        token = tokenValue;
    }

    public synchronized void clear() {
        generation++;
        actor = "";
        token = "";
        policies.clear();
        refreshing = false;
        refreshedAt = -1;
        retryDelay = FIRST_RETRY_MS;
    }

    public synchronized RetentionPolicy get(String peer) {
        return peer == null ? null : policies.get(peer);
    }

    /** Keeps the policy unless an entry of a higher version is held, or nothing is bound. */
    public synchronized void remember(RetentionPolicy policy) {
        if (policy == null || actor.isEmpty()) return;
        RetentionPolicy held = policies.get(policy.peerUserID);
        if (held == null || held.version <= policy.version) {
            policies.put(policy.peerUserID, policy);
        }
    }

    public synchronized void refresh(Refresher refresher) {
        if (actor.isEmpty() || token.isEmpty() || refreshing
            || refreshedAt >= 0 && clock.getAsLong() - refreshedAt < FRESH_MS) {
            return;
        }
        refreshing = true;
        long expected = generation;
        BooleanSupplier current = () -> isGeneration(expected);
        try {
            refresher.refresh(current, new RetentionPolicySync.Callback() {
                @Override
                public void success(List<RetentionPolicy> list) {
                    synchronized (RetentionPolicyCache.this) {
                        if (generation != expected) return;
                        for (RetentionPolicy policy : list) remember(policy);
                        refreshing = false;
                        refreshedAt = clock.getAsLong();
                        retryDelay = FIRST_RETRY_MS;
                    }
                }

                @Override
                public void failure(String message) {
                    retry(expected, refresher);
                }
            });
        } catch (RuntimeException e) {
            retry(expected, refresher);
        }
    }

    private synchronized boolean isGeneration(long expected) {
        return generation == expected;
    }

    private synchronized void retry(long expected, Refresher refresher) {
        if (generation != expected) return;
        refreshing = false;
        long delay = retryDelay;
        retryDelay = Math.min(MAX_RETRY_MS, retryDelay * 2);
        scheduler.schedule(delay, () -> {
            if (isGeneration(expected)) refresh(refresher);
        });
    }
}
