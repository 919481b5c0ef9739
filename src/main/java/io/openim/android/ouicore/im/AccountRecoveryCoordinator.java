/*
 * Makes display actions and listener notifications wait until a history sync and then an identity
 * sync have both succeeded for the current login identity. Callers register keyed display actions
 * through beforeDisplay, and these wait in waiters until a Run settles with both syncs successful.
 * They are then delivered once in insertion order, followed by the listeners. A failed Run
 * schedules a forced retry with exponential backoff capped at 30 s. The epoch counter, bumped by
 * clearSession, and identity comparison make queued work from an older session or account drop
 * out. Only registrations is locked; the other state is touched only inside tasks given to the
 * runtime's queue.
 */
package io.openim.android.ouicore.im;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.repository.RetentionRepository;
import io.openim.android.ouicore.utils.Common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class AccountRecoveryCoordinator {

    /**
     * Supplies the identity source, the task queue and the two sync steps with their success
     * queries; AndroidRuntime is the production implementation.
     */
    interface Runtime {
        Identity currentIdentity();

        void post(Runnable task);

        void postDelayed(Runnable task, long delayMillis);

        void removeCallbacks(Runnable task);

        void syncHistory(Runnable onDone);

        default void clearPolicies() {
        }

        void syncIdentity(Runnable onDone);

        boolean historySucceeded();

        boolean identitySucceeded();
    }

    /**
     * A null account becomes "", which start treats as logged out; tokens take part in equality,
     * so a token change counts as a different identity.
     */
    static final class Identity {
        final String account;
        final String chatToken;
        final String imToken;

        Identity(String account, String chatToken, String imToken) {
            this.account = Objects.toString(account, "");
            this.chatToken = chatToken;
            this.imToken = imToken;
        }

        boolean sameAs(Identity other) {
            return other != null
                    && account.equals(other.account)
                    && Objects.equals(chatToken, other.chatToken)
                    && Objects.equals(imToken, other.imToken);
        }
    }

    /**
     * Holder idiom: the singleton and its AndroidRuntime are created on the first getInstance
     * call.
     */
    private static final class Holder {
        static final AccountRecoveryCoordinator INSTANCE =
                new AccountRecoveryCoordinator(new AndroidRuntime());
    }

    private final Runtime runtime;
    /**
     * Displays waiting for a successful run, keyed, in insertion order, which is their delivery
     * order.
     */
    private final Map<Object, Display> waiters = new LinkedHashMap<>();
    /**
     * Source of truth for live displays: a Display is acted on only while it is still the exact
     * object mapped to its key, so registering a key again supersedes the older one.
     */
    private final Map<Object, Display> registrations = new LinkedHashMap<>();
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final AtomicLong epoch = new AtomicLong();
    private Identity owner;
    /**
     * Starts at -1 so the first start for any epoch resets state to its identity.
     */
    private long ownerEpoch = -1L;
    private Run active;
    private boolean ready;
    /**
     * The run whose success set ready; canDisplay requires it, so a display is only delivered
     * against that run.
     */
    private Run displayedRun;
    private Runnable pendingRetry;
    private int retryAttempt;

    AccountRecoveryCoordinator(Runtime runtime) {
        this.runtime = Objects.requireNonNull(runtime);
    }

    public static AccountRecoveryCoordinator getInstance() {
        return Holder.INSTANCE;
    }

    public void addListener(Runnable listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(Runnable listener) {
        listeners.remove(listener);
    }

    public void refresh() {
        enqueue(true);
    }

    /**
     * A null action only triggers an unforced sync; otherwise the action is its own key, so
     * registering the same Runnable twice keeps one entry.
     */
    public void beforeDisplay(Runnable action) {
        if (action == null) {
            enqueue(false);
        } else {
            beforeDisplay(action, action);
        }
    }

    public void beforeDisplay(Object key, Runnable action) {
        Objects.requireNonNull(key);
        Objects.requireNonNull(action);
        // Epoch and identity are captured before the lock; clearSession bumps the epoch under the
        // same lock, so a clear that lands in between is caught by the check inside.
        long captured = epoch.get();
        Identity identity = runtime.currentIdentity();
        Display display = new Display(key, action, identity, captured);
        synchronized (registrations) {
            if (!isCurrent(identity, captured)) {
                return;
            }
            registrations.put(key, display);
        }
        runtime.post(() -> start(display, false, identity, captured));
    }

    public void cancelDisplay(Object key) {
        synchronized (registrations) {
            registrations.remove(key);
        }
        // The waiter is dropped on the queue, and only when it is no longer the registered
        // display, so a registration made after this cancel keeps its waiter.
        runtime.post(() -> {
            Display pending = waiters.get(key);
            if (pending != null && !isRegistered(pending)) {
                waiters.remove(key, pending);
            }
        });
    }

    public void clearSession() {
        runtime.clearPolicies();
        final long next;
        synchronized (registrations) {
            // Incrementing and clearing together under the lock stops a concurrent beforeDisplay
            // from registering against the old epoch.
            next = epoch.incrementAndGet();
            registrations.clear();
        }
        runtime.post(() -> {
            // Skipped if a newer clearSession followed, or if a start already reset state for this
            // epoch.
            if (next == epoch.get() && ownerEpoch < next) {
                reset(null, next);
            }
        });
    }

    private void enqueue(boolean force) {
        long captured = epoch.get();
        Identity identity = runtime.currentIdentity();
        runtime.post(() -> start(null, force, identity, captured));
    }

    /**
     * Identity must match account and both tokens, so a token refresh also makes captured work
     * stale.
     */
    private boolean isCurrent(Identity identity, long captured) {
        return identity != null && captured == epoch.get() && identity.sameAs(runtime.currentIdentity());
    }

    private boolean isCurrent(Run run) {
        return active == run && isCurrent(run.identity, run.epoch);
    }

    private void reset(Identity identity, long identityEpoch) {
        cancelRetry();
        owner = identity;
        ownerEpoch = identityEpoch;
        active = null;
        displayedRun = null;
        ready = false;
        retryAttempt = 0;
        waiters.clear();
        synchronized (registrations) {
            // Keeps only displays from this epoch and, when an identity is given, for that
            // identity; with null only the epoch filter applies.
            registrations.values().removeIf(display ->
                    display.epoch != identityEpoch
                            || (identity != null && !identity.sameAs(display.identity)));
        }
    }

    private void cancelRetry() {
        if (pendingRetry != null) {
            runtime.removeCallbacks(pendingRetry);
        }
        pendingRetry = null;
    }

    private void start(Display display, boolean force, Identity identity, long captured) {
        // A display cancelled or replaced before this task ran is ignored.
        if (display != null && !isRegistered(display)) {
            return;
        }
        if (!isCurrent(identity, captured)) {
            if (display != null) {
                forget(display);
            }
            return;
        }
        // A new account, new tokens or a new epoch discards the previous run, readiness and
        // waiters.
        if (ownerEpoch != captured || !identity.sameAs(owner)) {
            reset(identity, captured);
        }
        if (identity.account.isEmpty()) {
            if (display != null) {
                forget(display);
            }
            return;
        }
        // Already synced: an unforced request delivers at once without a new sync.
        if (ready && !force) {
            if (display != null) {
                deliver(display);
            }
            return;
        }
        if (display != null) {
            waiters.put(display.key, display);
        }
        // A run in flight will deliver the queued display when it settles.
        if (active != null && !active.settled) {
            return;
        }
        // A waiting display may enqueue while a retry is already scheduled; it must
        // not replace the retry or bypass its backoff.
        if (pendingRetry != null && !force) {
            return;
        }
        cancelRetry();
        // A forced refresh while ready keeps ready and displayedRun, so displays that arrive
        // during the refresh are still delivered at once.
        if (!force || !ready) {
            ready = false;
            displayedRun = null;
        }
        Run run = new Run(identity, captured);
        active = run;
        try {
            // A throwing sync call is recorded as a failed step via a posted result, so the run
            // can still settle and retry.
            runtime.syncHistory(() -> signal(run, true));
        } catch (RuntimeException ignored) {
            runtime.post(() -> finished(run, true, false));
        }
        // If the session or identity changed during syncHistory, the identity sync is skipped; the
        // run stays undispatched, and the next start for the new identity or epoch resets it.
        if (!isCurrent(run)) {
            return;
        }
        try {
            runtime.syncIdentity(() -> signal(run, false));
        } catch (RuntimeException ignored) {
            runtime.post(() -> finished(run, false, false));
        }
        // settle waits for this flag so it cannot complete before both syncs were issued; the call
        // below covers results already recorded.
        run.dispatched = true;
        settle(run);
    }

    /**
     * Runs in the sync completion callback on whatever thread that uses; a throwing success query
     * counts as failure, and the result goes back onto the queue.
     */
    private void signal(Run run, boolean history) {
        boolean result = false;
        try {
            result = history ? runtime.historySucceeded() : runtime.identitySucceeded();
        } catch (RuntimeException ignored) {
        }
        boolean successful = result;
        runtime.post(() -> finished(run, history, successful));
    }

    private void finished(Run run, boolean history, boolean successful) {
        // Results for a superseded or settled run are ignored, and only the first result for each
        // step counts.
        if (!isCurrent(run) || run.settled) {
            return;
        }
        if (history) {
            if (run.historyDone) {
                return;
            }
            run.historyDone = true;
            run.historySucceeded = successful;
        } else {
            if (run.identityDone) {
                return;
            }
            run.identityDone = true;
            run.identitySucceeded = successful;
        }
        settle(run);
    }

    private void settle(Run run) {
        if (!isCurrent(run) || run.settled || !run.dispatched || !run.historyDone || !run.identityDone) {
            return;
        }
        run.settled = true;
        if (run.historySucceeded && run.identitySucceeded) {
            active = null;
            displayedRun = run;
            ready = true;
            retryAttempt = 0;
            // canDisplay is checked before each delivery because a display action may clear the
            // session or start a new run.
            while (!waiters.isEmpty() && canDisplay(run)) {
                Display display = waiters.values().iterator().next();
                waiters.remove(display.key);
                deliver(display);
            }
            // Iterates a snapshot; the contains check skips listeners removed by an earlier
            // listener in this pass.
            for (Runnable listener : listeners) {
                if (!canDisplay(run)) {
                    break;
                }
                if (listeners.contains(listener)) {
                    invoke(listener);
                }
            }
            return;
        }
        // Backoff doubles from 1500 ms: attempts 0 to 4 give 1500, 3000, 6000, 12000 and 24000;
        // attempt 5 would give 48000, so it is capped at 30000, and the counter stays at 5.
        long delay = Math.min(30_000L, 1_500L << Math.min(retryAttempt, 5));
        retryAttempt = Math.min(retryAttempt + 1, 5);
        run.retry = () -> {
            // The retry runs only if it is still the pending one and its run is still active and
            // current; active remains this settled run, so the forced start is not blocked.
            if (isCurrent(run) && pendingRetry == run.retry) {
                pendingRetry = null;
                start(null, true, run.identity, run.epoch);
            }
        };
        pendingRetry = run.retry;
        runtime.postDelayed(pendingRetry, delay);
    }

    private boolean isRegistered(Display display) {
        synchronized (registrations) {
            return registrations.get(display.key) == display;
        }
    }

    /**
     * Returns true only for the caller that removed this exact display, which makes delivery
     * happen at most once.
     */
    private boolean forget(Display display) {
        synchronized (registrations) {
            return registrations.remove(display.key, display);
        }
    }

    private void deliver(Display display) {
        if (!isCurrent(display.identity, display.epoch)) {
            forget(display);
            return;
        }
        // Unregistering before running means a display reached by both the waiter drain and an
        // immediate delivery runs only once.
        if (forget(display)) {
            invoke(display.action);
        }
    }

    private boolean canDisplay(Run run) {
        return ready && active == null && displayedRun == run && isCurrent(run.identity, run.epoch);
    }

    /**
     * Swallows runtime exceptions so one failing action does not stop the remaining deliveries or
     * listeners.
     */
    private void invoke(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ignored) {
        }
    }

    private static final class Display {
        final Object key;
        final Runnable action;
        final Identity identity;
        final long epoch;

        Display(Object key, Runnable action, Identity identity, long epoch) {
            this.key = key;
            this.action = action;
            this.identity = identity;
            this.epoch = epoch;
        }
    }

    /**
     * A run settles only once dispatched is set and both Done flags are true; the Succeeded flags
     * then decide between delivering and scheduling retry.
     */
    private static final class Run {
        final Identity identity;
        final long epoch;
        boolean dispatched;
        boolean historyDone;
        boolean historySucceeded;
        boolean identityDone;
        boolean identitySucceeded;
        boolean settled;
        Runnable retry;

        Run(Identity identity, long epoch) {
            this.identity = identity;
            this.epoch = epoch;
        }
    }

    private static final class AndroidRuntime implements Runtime {
        /**
         * With no app instance or no login certificate, returns an empty-account identity, which
         * start treats as logged out.
         */
        @Override
        public Identity currentIdentity() {
            LoginCertificate certificate = BaseApp.inst() == null
                    ? null : BaseApp.inst().loginCertificate;
            return certificate == null
                    ? new Identity("", null, null)
                    : new Identity(certificate.userID, certificate.chatToken, certificate.imToken);
        }

        @Override
        public void post(Runnable task) {
            Common.UIHandler.post(task);
        }

        @Override
        public void postDelayed(Runnable task, long delayMillis) {
            Common.UIHandler.postDelayed(task, delayMillis);
        }

        @Override
        public void removeCallbacks(Runnable task) {
            Common.UIHandler.removeCallbacks(task);
        }

        @Override
        public void syncHistory(Runnable onDone) {
            RetentionRepository.refreshAccountPolicies();
            HistoryClearManager.getInstance().syncFromServer(onDone);
        }

        @Override
        public void clearPolicies() {
            RetentionRepository.clearPolicySession();
        }

        @Override
        public void syncIdentity(Runnable onDone) {
            IdentityRetirementManager.getInstance().syncFromServer(onDone);
        }

        @Override
        public boolean historySucceeded() {
            return HistoryClearManager.getInstance().wasLastSyncSuccessful();
        }

        /**
         * An identity sync counts as successful when it left no error text.
         */
        @Override
        public boolean identitySucceeded() {
            String error = IdentityRetirementManager.getInstance().lastError();
            return error == null || error.isEmpty();
        }
    }
}
