/*
 * Tracks typing indicators in two directions: Publisher sends typing start and stop payloads for
 * the scope its supplier returns, and Projection turns server reads about one peer into a shown or
 * hidden state. Both take time from an injected LongSupplier and schedule work through Scheduler,
 * whose returned Runnable cancels the pending action. Publisher sends at most one start per
 * two-second pulse per scope key, and it sends a stop two seconds after the latest edit or when
 * the scope changes. Projection runs one read at a time, folds extra refresh calls into one
 * follow-up, and uses a generation counter to drop results made stale by clear().
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Pure typing state machine shared by delegated publication and passive display logic. */
public final class DelegatedTypingState {

    /**
     * The Runnable returned by after() cancels the scheduled action; both classes run it to drop a
     * pending timer before they set a new one.
     */
    public interface Scheduler { Runnable after(long delayMs, Runnable action); }

    /**
     * The transport runs onFailure when a send fails; Publisher reacts to it only for typing=true
     * payloads.
     */
    public interface Sender {
        void send(Scope scope, JSONObject payload, Runnable onFailure);
    }

    public interface Reader { void read(Completion completion); }

    /**
     * Immutable identity of one delegated typing context; two scopes count as the same only when
     * their keys are equal, meaning all seven fields match.
     */
    public static final class Scope {
        public final String actor;
        public final String token;
        public final String a;
        public final String b;
        public final String session;
        public final String selected;
        public final long version;
        public final String key;

        public Scope(String actor, String token, String a, String b, String session,
                     String selected, long version) {
            this.actor = actor;
            this.token = token;
            this.a = a;
            this.b = b;
            this.session = session;
            this.selected = selected;
            this.version = version;
            // Quoting the fields inside a JSON array keeps their boundaries apart, so a value that
            // contains a separator cannot make two different scopes produce the same key.
            this.key = JSON.toJSONString(Arrays.asList(actor, token, a, b,
                    session, selected, Long.toString(version)));
        }

        /**
         * Requires non-empty actor, token, a and b, with a different from b, a session of 16 to
         * 128 characters, a version from 1 to 2^53-1 (the largest integer a JSON number holds
         * exactly), and selected equal to a or b.
         */
        public boolean valid() {
            return actor != null && !actor.isEmpty() && token != null && !token.isEmpty()
                    && a != null && !a.isEmpty() && b != null && !b.isEmpty()
                    && !a.equals(b) && session != null && session.length() >= 16
                    && session.length() <= 128 && version > 0 && version <= 9_007_199_254_740_991L
                    && (a.equals(selected) || b.equals(selected));
        }

        /**
         * Builds the payload that is sent; actor and token are left out and reach the Sender only
         * through the Scope argument.
         */
        public JSONObject body(long sequence, boolean typing) {
            return new JSONObject().fluentPut("userA", a).fluentPut("userB", b)
                    .fluentPut("handlingSessionID", session).fluentPut("selectedUserID", selected)
                    .fluentPut("selectionVersion", version).fluentPut("sequence", sequence)
                    .fluentPut("typing", typing);
        }
    }

    public static final class Publisher {
        private static final long THROTTLE_MS = 2000L;
        private static final long DELEGATED_PULSE_INTERVAL_MS = 2000L;
        private final Supplier<Scope> scope;
        private final Sender send;
        private final LongSupplier now;
        private final Scheduler timer;
        private final Runnable unavailable;
        /**
         * Sequence counters per scope key, starting at 1; each payload for a key, start or stop,
         * carries the next higher number.
         */
        private final Map<String, Long> sequences = new HashMap<>();
        private Scope last;
        private Runnable cancel;
        /**
         * Starting one interval below zero lets the first edit pass the throttle even at clock
         * time 0, because 0 - (-2000) = 2000 is not below 2000.
         */
        private long lastPulse = -DELEGATED_PULSE_INTERVAL_MS;
        /**
         * Key of the scope whose typing=true send failed; edits for that key send nothing while
         * this field still holds it.
         */
        private String blocked;
        /**
         * True after a typing=true has been sent for last and before the matching typing=false.
         */
        private boolean active;
        private boolean disposed;

        public Publisher(Supplier<Scope> scope, Sender send,
                         LongSupplier now, Scheduler timer,
                         Runnable unavailable) {
            this.scope = scope;
            this.send = send;
            this.now = now;
            this.timer = timer;
            this.unavailable = unavailable;
        }

        public void edit(boolean textVisible) {
            if (disposed) return;
            Scope next = scope.get();
            // Hidden text or an invalid scope ends any outstanding start through stop() and sends
            // nothing new.
            boolean eligible = textVisible && next != null && next.valid();
            if (!eligible) {
                stop();
                return;
            }
            // On a scope change the old scope gets its typing=false first, and the throttle resets
            // so the new scope's first edit sends at once.
            if (last == null || !last.key.equals(next.key)) {
                stop();
                lastPulse = -DELEGATED_PULSE_INTERVAL_MS;
            }
            // This check comes after the scope-change stop, so a blocked scope still clears the
            // previous one, but last keeps pointing at the old scope.
            if (next.key.equals(blocked)) return;
            last = next;
            if (cancel != null) cancel.run();
            // Each edit pushes the automatic stop back; edits at 0 ms and 1500 ms make the stop
            // fire at 3500 ms.
            cancel = timer.after(THROTTLE_MS, this::stop);
            // Inside the pulse interval only the stop timer is refreshed; edits at 0, 1500 and
            // 2100 ms send typing=true at 0 and at 2100 ms.
            if (now.getAsLong() - lastPulse < DELEGATED_PULSE_INTERVAL_MS) return;
            active = true;
            lastPulse = now.getAsLong();
            transmit(next, true);
        }

        /**
         * Raises the key's sequence before sending. When a start fails, the key is blocked, active
         * is cleared if that scope is still last so stop() sends no typing=false for it, and
         * unavailable is notified. A failed stop is ignored.
         */
        private void transmit(Scope scope, boolean typing) {
            long sequence = sequences.getOrDefault(scope.key, 0L) + 1;
            sequences.put(scope.key, sequence);
            send.send(scope, scope.body(sequence, typing), () -> {
                if (!typing) return;
                blocked = scope.key;
                if (last != null && last.key.equals(scope.key)) active = false;
                if (unavailable != null) unavailable.run();
            });
        }

        /**
         * Unlike edit, this neither checks valid() nor sends a start; it only clears when the
         * supplied scope is null or no longer matches last.
         */
        public void reconcile() {
            Scope current = scope.get();
            if (current == null || last == null || !current.key.equals(last.key)) stop();
        }

        /**
         * Cancels the pending automatic stop and sends typing=false only while a start is
         * outstanding, so calling it again sends nothing more.
         */
        public void stop() {
            if (cancel != null) {
                cancel.run();
                cancel = null;
            }
            if (active && last != null) {
                Scope cleared = last;
                active = false;
                transmit(cleared, false);
            }
        }

        /**
         * Sends the final stop first; after this, edit() returns at once, while stop() and
         * reconcile() still run.
         */
        public void dispose() {
            stop();
            disposed = true;
        }
    }

    /**
     * Shows whether one peer is typing in one conversation; changed hears only real transitions,
     * never the same value twice in a row.
     */
    public static final class Projection {
        private final BooleanSupplier current;
        private final Reader read;
        private final LongSupplier now;
        private final Scheduler timer;
        private final Consumer<Boolean> changed;
        private final String conversation;
        private final String peer;
        private Runnable cancel;
        /**
         * Raised by clear(); a read captures it when it starts, and its result changes the display
         * only if the value is unchanged.
         */
        private long generation;
        /**
         * Server expiresAt of the last accepted typing=true; deadline is the local clock time at
         * which that display ends.
         */
        private long expiry;
        private long deadline;
        private boolean active;
        /**
         * busy marks a read in flight; again records that refresh() was called during it and must
         * run once more afterwards.
         */
        private boolean busy;
        private boolean again;
        private boolean disposed;

        public Projection(String conversation, String peer, BooleanSupplier current, Reader read,
                          LongSupplier now, Scheduler timer, Consumer<Boolean> changed) {
            this.conversation = conversation;
            this.peer = peer;
            this.current = current;
            this.read = read;
            this.now = now;
            this.timer = timer;
            this.changed = changed;
        }

        private void set(boolean value) {
            if (active == value) return;
            active = value;
            changed.accept(value);
        }

        /**
         * Invalidates any in-flight read, drops a queued follow-up, cancels the hide timer and
         * hides. busy is left alone; the in-flight read's finish() resets it.
         */
        public void clear() {
            generation++;
            again = false;
            if (cancel != null) cancel.run();
            set(false);
        }

        public void refresh() {
            if (disposed || !current.getAsBoolean()) {
                clear();
                return;
            }
            // Several refresh calls during one read collapse into a single follow-up read.
            if (busy) {
                again = true;
                return;
            }
            busy = true;
            long token = generation;
            // Local time at request, used to subtract the round trip from the server-given
            // lifetime.
            long started = now.getAsLong();
            read.read(new Completion() {
                @Override
                public void success(JSONObject object) {
                    try {
                        // A stale or no-longer-current result is dropped without changing the
                        // display; finally still calls finish().
                        if (disposed || token != generation || !current.getAsBoolean()) return;
                        // A mismatched conversation or peer, or a missing or wrongly typed field,
                        // throws into the catch below, which hides the indicator.
                        if (object == null || !conversation.equals(object.get("conversationID"))
                                || !peer.equals(object.get("peerUserID"))
                                || !(object.get("typing") instanceof Boolean)
                                || !(object.get("serverTime") instanceof Number)
                                || !(object.get("expiresAt") instanceof Number)) {
                            throw new IllegalArgumentException();
                        }
                        if (cancel != null) cancel.run();
                        if (!object.getBooleanValue("typing")) {
                            set(false);
                            return;
                        }
                        long serverExpiry = object.getLongValue("expiresAt");
                        long serverTime = object.getLongValue("serverTime");
                        // Lifetime is capped at 5 s, minus local elapsed time: with serverTime
                        // 10000, expiresAt 14000 and a 300 ms round trip, remaining is 4000 - 300
                        // = 3700 ms.
                        long remaining = Math.min(5_000L, serverExpiry - serverTime)
                                - (now.getAsLong() - started);
                        // A result whose expiry is not newer than the accepted one cannot extend
                        // the display; if the deadline is at local 20000 and now is 18000, 3700 ms
                        // becomes 2000 ms.
                        if (serverExpiry <= expiry) {
                            remaining = Math.min(remaining, deadline - now.getAsLong());
                        }
                        if (remaining <= 0) {
                            set(false);
                            return;
                        }
                        expiry = serverExpiry;
                        deadline = now.getAsLong() + remaining;
                        set(true);
                        // The timer hides the indicator when remaining runs out unless a later
                        // read cancels it first.
                        cancel = timer.after(remaining, () -> set(false));
                    } catch (Exception discard) {
                        // Only a read that is still current may hide the indicator after a bad
                        // response.
                        if (token == generation) set(false);
                    } finally {
                        finish();
                    }
                }

                @Override
                public void failure() {
                    // A failed current read hides the indicator and drops its hide timer; a stale
                    // one changes nothing.
                    if (token == generation) {
                        if (cancel != null) cancel.run();
                        set(false);
                    }
                    finish();
                }

                // Runs after every completion, stale or not, so busy is released, then runs the
                // queued refresh only if it is still wanted.
                private void finish() {
                    busy = false;
                    if (again && !disposed && current.getAsBoolean()) {
                        again = false;
                        refresh();
                    }
                }
            });
        }

        /**
         * Clears first so changed reports a final false if the indicator was shown; later refresh
         * calls only call clear().
         */
        public void dispose() {
            clear();
            disposed = true;
        }
    }

    /**
     * A Reader reports each read through success with the response object or through failure;
     * either path ends in finish().
     */
    public interface Completion {
        void success(JSONObject data);

        void failure();
    }
}
