/*
 * Debounces raw network quality readings into a visible level. accept records each reading.
 * advance raises or lowers the visible level only after the raw level has held long enough.
 * nextDelay gives the wait until advance can next change something, or -1 when nothing is pending.
 */
package io.openim.android.ouicalling.vm;

// Quality levels: 0 is normal, 1 and 2 are degraded levels.
final class NetworkStateConfirmation {
    private final long warningMs;
    private final long recoveryMs;
    /**
     * Time at which raw last left 0, or -1 while raw is 0; moves between 1 and 2 keep it.
     */
    private long abnormalSince = -1;
    private long stateSince;
    private int raw;
    private int visible;

    NetworkStateConfirmation(long warningMs, long recoveryMs) {
        this.warningMs = warningMs;
        this.recoveryMs = recoveryMs;
    }

    void accept(int quality, long now) {
        if (raw != quality) {
            stateSince = now;
            if (quality == 0) {
                abnormalSince = -1;
            } else if (raw == 0) {
                abnormalSince = now;
            }
            raw = quality;
        }
        advance(now);
    }

    long nextDelay(long now) {
        long dueAt;
        if (raw == 0
            && !isStableNormal(now)) {
            dueAt = stateSince + recoveryMs;
        } else if (raw != 0
            && visible == 0) {
            dueAt = abnormalSince + warningMs;
        } else if (raw == 2
            && visible != 2) {
            dueAt = stateSince + warningMs;
        } else if (raw == 1
            && visible == 2) {
            dueAt = stateSince + recoveryMs;
        } else {
            return -1;
        }
        return Math.max(0, dueAt - now);
    }

    /**
     * Example with warningMs 3000: raw 2 from time 0 keeps visible 0 until 3000 and then shows 2.
     * If raw is 1 from 0 and 2 from 2000, visible becomes 1 at 3000 and 2 at 5000.
     */
    int advance(long now) {
        if (raw == 0) {
            if (now - stateSince >= recoveryMs) visible = 0;
        } else if (raw == 1
            && visible == 2) {
            if (now - stateSince >= recoveryMs) visible = 1;
        } else if (now - abnormalSince < warningMs) {
            // keep current visible state
        } else if (raw == 2
            && now - stateSince >= warningMs) {
            visible = 2;
        } else if (visible != 2
            || raw == 1
            && now - stateSince >= recoveryMs) {
            visible = 1;
        }
        return visible;
    }

    boolean isStableNormal(long now) {
        return raw == 0
            && now - stateSince >= recoveryMs;
    }

    void reset() {
        visible = 0;
        raw = 0;
        abnormalSince = -1;
        stateSince = 0;
    }
}
