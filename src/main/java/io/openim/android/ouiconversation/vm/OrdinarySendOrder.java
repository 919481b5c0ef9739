/*
 * Runs actions in the order their turns were reserved, not the order they were submitted: reserve
 * appends a Turn, submit stores its action, and drain runs actions from the front only while the
 * head turn has one. A later turn therefore waits until every earlier turn submits or skips. The
 * class also hands out strictly increasing creation times. It has no locking.
 */
package io.openim.android.ouiconversation.vm;

import io.openim.android.sdk.models.Message;

import java.util.ArrayDeque;

/** Runs submitted send actions in the order their turns were reserved. */
public final class OrdinarySendOrder {
    private long lastCreated;
    private boolean draining;
    private final ArrayDeque<Turn> waiting = new ArrayDeque<>();

    /**
     * Never repeats or goes back; two calls with now = 1000 return 1000, then 1001.
     */
    public long nextCreationTime(long now) {
        lastCreated = Math.max(now, lastCreated + 1);
        return lastCreated;
    }

    public static boolean handles(int type) {
        // Five fixed content-type codes.
        return type == 101 || type == 114 || type == 102
                || type == 103 || type == 104;
    }

    /** Uses the creation time for handled messages sent to otherID, else the send time. */
    public static long timelineTime(Message message, String otherID) {
        return otherID != null && otherID.equals(message.getRecvID())
                && !otherID.equals(message.getSendID())
                && handles(message.getContentType())
                && message.getCreateTime() > 0
                ? message.getCreateTime() : message.getSendTime();
    }

    public Turn reserve() {
        Turn turn = new Turn();
        waiting.addLast(turn);
        return turn;
    }

    private void drain() {
        // Stops re-entry when an action submits another turn; the running loop then picks that
        // turn up.
        if (draining) return;
        draining = true;
        RuntimeException failure = null;
        try {
            while (!waiting.isEmpty() && waiting.peekFirst().action != null) {
                try {
                    waiting.removeFirst().action.run();
                } catch (RuntimeException e) {
                    // Keep running later turns; the first failure is rethrown afterwards.
                    if (failure == null) failure = e;
                }
            }
        } finally {
            draining = false;
        }
        if (failure != null) throw failure;
    }

    public final class Turn {
        private Runnable action;

        public void submit(Runnable action) {
            // Only the first submit counts, and later ones are ignored.
            if (this.action != null) return;
            this.action = action;
            drain();
        }

        /**
         * Submits a no-op so that later turns are not blocked behind this one.
         */
        public void skip() {
            submit(() -> {
            });
        }
    }
}
