/*
 * Counts consecutive read failures, sets a backoff retry time and keeps the last error code, which
 * sorts failures into timeouts, rate limits and persistent failures. reset clears all three
 * values.
 */
package io.openim.android.demo.ui.audit;

final class AuditReadRecovery {
    private int failures;
    private long retryAt;
    private int lastCode;

    /**
     * A code of -1 counts as retryable and is neither a timeout nor a rate limit.
     */
    void failed(long now) { failed(-1, now); }

    void failed(int code, long now) {
        lastCode = code;
        // The delay doubles with each failure and is capped: 5000, 10000, 20000 ms, then 40000 is
        // clipped to 30000 from the fourth failure on.
        retryAt = now + Math.min(30000, 5000L << Math.min(failures++, 3));
    }

    static boolean timeout(int code) { return code == 408 || code == 504; }

    boolean timedOut() { return timeout(lastCode); }

    /**
     * Input can trigger a retry at any time unless the last failure was a rate limit, which must
     * first wait out its delay.
     */
    boolean canRetryOnInput(long now) { return !rateLimited() || remaining(now) == 0; }

    long remaining(long now) { return Math.max(0, retryAt - now); }

    static boolean retryable(int code) {
        return code <= 0 || code == 408 || code == 429 || code >= 500 && code <= 599;
    }

    boolean persistent() { return failures >= 2; }

    boolean rateLimited() { return lastCode == 429; }

    boolean recovering() { return failures > 0; }

    void reset() { failures = 0; retryAt = 0; lastCode = 0; }
}
