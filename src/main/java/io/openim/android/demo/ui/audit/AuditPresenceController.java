/*
 * Keeps per-view audit presence badges in sync with a shared process-wide cache, polling the
 * repository only while the lifecycle owner is resumed and the user may read real presence. Views
 * register through bind, and each render pushes the cached snapshot or null to every binding's
 * callback. A tick collects the ids of the views now on screen and queries them in batches of 100.
 * An integer generation stamp and a cache scope token let late callbacks from cancelled or
 * out-of-scope reads drop their results. Lifecycle, capability and connection events all cancel
 * the current read, render and schedule a new one.
 */
package io.openim.android.demo.ui.audit;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.sdk.listener.OnConnListener;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

final class AuditPresenceController {
    private static final AuditPresenceCache CACHE = new AuditPresenceCache();
    private static CustomerServiceRepository.AuditSession cachedSession;
    private static String cachedEndpoint;
    private static long cachedVisibility = -1;
    private static Object cacheOwner;

    /**
     * Returns an identity token for the current audit context, or null when reading is not
     * allowed. A new session capture and token are made whenever the session stops being current,
     * the chat token endpoint or visibility generation changes, or eligibility is lost.
     * CACHE.useScope then follows each new token. Callers compare tokens by reference, so a
     * different object means cached data from an earlier context must not be shown.
     */
    private static synchronized Object cacheScope() {
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        CustomerServiceRepository.Capabilities capabilities =
                repository.capabilities.val();
        String endpoint = Constants.getChatTokenUrl();
        boolean eligible = capabilities != null
                && capabilities.canReadAuditRealPresence()
                && repository.auditVisibility.isAuditEnabled();
        if (cachedSession == null
                || !cachedSession.isCurrent()
                || !Objects.equals(endpoint, cachedEndpoint)
                || cachedVisibility != repository.auditVisibility.generation()
                || !eligible) {
            cachedSession = repository.captureAuditSession();
            cachedEndpoint = endpoint;
            cachedVisibility = repository.auditVisibility.generation();
            cacheOwner = eligible && cachedSession.isCurrent() ? new Object() : null;
            CACHE.useScope(cacheOwner);
        }
        // Covers eligibility returning without any change to session, endpoint or generation: the
        // first block is then skipped, so a token is minted here instead.
        if (cacheOwner == null
                && eligible
                && cachedSession.isCurrent()) {
            cacheOwner = new Object();
            CACHE.useScope(cacheOwner);
        }
        return cacheOwner;
    }

    /**
     * Drops the token without touching the session fields, so the next cacheScope call mints a
     * fresh token through its second branch if still eligible.
     */
    private static synchronized void clearCache() {
        cacheOwner = null;
        CACHE.useScope(null);
    }

    private static final class Binding {
        final String id;
        final Consumer<AuditPresenceSnapshot> render;

        Binding(String id, Consumer<AuditPresenceSnapshot> render) {
            this.id = id;
            this.render = render;
        }
    }

    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    /**
     * Captured once at construction; allowed() stays false for this controller whenever this
     * session is not current.
     */
    private final CustomerServiceRepository.AuditSession session = repository.captureAuditSession();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, Binding> bindings = new LinkedHashMap<>();
    private final SerialDisposable request = new SerialDisposable();
    private final Runnable tick = this::refresh;
    private final Runnable expiry = this::render;
    /**
     * Bumped by cancelRead; each read carries the value it started with and is ignored once they
     * differ.
     */
    private int generation;
    private boolean resumed;
    private boolean denied;
    /**
     * busy is true from refresh until the last batch succeeds or a batch fails; pending records a
     * schedule(0) request made during that time.
     */
    private boolean busy;
    private boolean pending;
    private boolean disposed;
    private Object observedScope;

    private final OnConnListener connection = new OnConnListener() {
        @Override
        public void onConnecting() {
        }

        @Override
        public void onConnectSuccess() {
            // Posted so that all state changes run on the main thread, the same thread the
            // lifecycle and LiveData callbacks use.
            handler.post(() -> {
                cancelRead();
                render();
                schedule(0);
            });
        }

        @Override
        public void onConnectFailed(int errCode, String errMsg) {
        }

        @Override
        public void onKickedOffline() {
            handler.post(AuditPresenceController.this::invalidate);
        }

        @Override
        public void onUserTokenExpired() {
            handler.post(AuditPresenceController.this::invalidate);
        }

        @Override
        public void onUserTokenInvalid(String errMsg) {
            handler.post(AuditPresenceController.this::invalidate);
        }
    };

    AuditPresenceController(LifecycleOwner owner) {
        // Pause stops polling and drops the connection listener; destroy also clears bindings and
        // disposes the request holder for good.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                resume();
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                resumed = false;
                cancelRead();
                IMEvent.getInstance().removeConnListener(connection);
            }
            if (event == Lifecycle.Event.ON_DESTROY) {
                disposed = true;
                cancelRead();
                bindings.clear();
                IMEvent.getInstance().removeConnListener(connection);
                request.dispose();
            }
        });
        // A changed scope token cancels the in-flight read, whose data belongs to the old context.
        // A change in capabilities also clears denied, so a denial is retried here: with
        // deniedBefore true a poll starts even if the scope did not change.
        repository.capabilities.observe(owner, capabilities -> {
            Object scope = cacheScope();
            boolean changed = scope != observedScope;
            boolean deniedBefore = denied;
            if (changed) {
                cancelRead();
                observedScope = scope;
            }
            denied = false;
            render();
            if (changed || deniedBefore) schedule(0);
        });
        // Registering an observer on an already-resumed owner may not deliver ON_RESUME in a way
        // this code relies on, so resume is called directly here.
        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) resume();
    }

    private void resume() {
        if (disposed) return;
        Object scope = cacheScope();
        if (scope != observedScope) {
            cancelRead();
            observedScope = scope;
        }
        resumed = true;
        IMEvent.getInstance().addConnListener(connection);
        render();
        schedule(0);
    }

    /**
     * Calls cacheScope, so checking permission can also replace the session capture and the cache
     * scope as a side effect.
     */
    private boolean allowed() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return !disposed
                && resumed
                && !denied
                && session.isCurrent()
                && capabilities != null
                && capabilities.canReadAuditRealPresence()
                && cacheScope() != null;
    }

    void bind(View view, String id, Consumer<AuditPresenceSnapshot> render) {
        if (disposed || view == null) return;
        // A null id becomes empty; refresh skips empty ids, so such a view only ever receives
        // cached or null snapshots.
        String normalized = id == null ? "" : id.trim();
        Binding previous = bindings.put(view, new Binding(normalized, render));
        render.accept(allowed() ? CACHE.get(normalized, SystemClock.elapsedRealtime()) : null);
        // A poll is requested when the view is new, its id changed, or nothing fresh is cached for
        // it. view.post delays this until the view has had a chance to be laid out and attached,
        // which refresh requires.
        if (previous == null
                || !Objects.equals(previous.id, normalized)
                || CACHE.get(normalized, SystemClock.elapsedRealtime()) == null) {
            view.post(() -> schedule(0));
        }
        scheduleExpiry();
    }

    private void invalidate() {
        clearCache();
        cancelRead();
        render();
    }

    private void cancelRead() {
        generation++;
        busy = false;
        pending = false;
        // Removes every pending runnable on this handler, including tick, expiry and posted batch
        // continuations, not just the read itself.
        handler.removeCallbacksAndMessages(null);
        request.set(null);
    }

    private void render() {
        boolean allowed = allowed();
        long now = SystemClock.elapsedRealtime();
        // Iterates a copy so a render callback that calls bind does not modify the map during
        // iteration.
        for (Binding binding : new ArrayList<>(bindings.values())) {
            binding.render.accept(allowed ? CACHE.get(binding.id, now) : null);
        }
        scheduleExpiry();
    }

    /**
     * Wakes render when the soonest cached entry among the bound ids expires, so stale presence is
     * hidden. Example: remaining values of 0, 3000 and 800 ms post expiry in 800 ms. Zero or
     * negative values are skipped.
     */
    private void scheduleExpiry() {
        handler.removeCallbacks(expiry);
        if (!allowed()) return;
        long now = SystemClock.elapsedRealtime();
        long next = Long.MAX_VALUE;
        for (Binding binding : bindings.values()) {
            long remaining = CACHE.remaining(binding.id, now);
            if (remaining > 0) next = Math.min(next, remaining);
        }
        if (next != Long.MAX_VALUE) handler.postDelayed(expiry, next);
    }

    private void schedule(long delay) {
        if (!allowed()) return;
        // While a read runs, only an immediate request is remembered; delayed requests such as the
        // 1 s idle retry are dropped because the end of the read schedules again.
        if (busy) {
            if (delay == 0) pending = true;
            return;
        }
        // Replaces any earlier tick so at most one poll is pending.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, delay);
    }

    private void refresh() {
        if (!allowed()) {
            cancelRead();
            render();
            return;
        }
        if (busy) return;
        Set<String> identifiers = new LinkedHashSet<>();
        Rect visible = new Rect();
        // Only views attached, shown and at least partly on screen are queried; the set removes
        // duplicate ids while keeping bind order.
        for (Map.Entry<View, Binding> entry : bindings.entrySet()) {
            View view = entry.getKey();
            String id = entry.getValue().id;
            if (!id.isEmpty()
                    && view.isAttachedToWindow()
                    && view.isShown()
                    && view.getGlobalVisibleRect(visible)) identifiers.add(id);
        }
        render();
        // With nothing visible, polling continues every second until a bound view appears on
        // screen.
        if (identifiers.isEmpty()) {
            schedule(1000);
            return;
        }
        busy = true;
        pending = false;
        query(new ArrayList<>(identifiers), 0, generation, cacheScope());
    }

    private void query(List<String> identifiers, int offset, int stamp, Object scope) {
        if (!currentRead(stamp, scope)) return;
        // Batches of at most 100 ids. Example: 250 ids give offsets 0, 100 and 200, with sizes
        // 100, 100 and 50.
        List<String> batch = new ArrayList<>(identifiers.subList(
                offset, Math.min(identifiers.size(), offset + 100)));
        // Each batch takes its own order value from the cache before the request, which replace
        // receives back.
        long queryOrder = CACHE.beginQuery();
        request.set(repository.getAuditRealPresence(session, batch, new CustomerServiceRepository.Callback<Map<String, AuditPresenceSnapshot>>() {
            @Override
            public void onSuccess(Map<String, AuditPresenceSnapshot> data) {
                if (!currentRead(stamp, scope)) return;
                CACHE.replace(batch, data, queryOrder, SystemClock.elapsedRealtime());
                render();
                if (offset + batch.size() < identifiers.size()) {
                    // The next batch is posted rather than called so it runs after this callback
                    // returns, with the same stamp and scope.
                    handler.post(() -> query(identifiers, offset + batch.size(), stamp, scope));
                    return;
                }
                busy = false;
                // After the last batch the next poll comes in 10 s, or at once if a request
                // arrived while busy.
                schedule(pending ? 0 : 10_000);
            }

            @Override
            public void onError(int code, String message) {
                if (!currentRead(stamp, scope)) return;
                busy = false;
                // These codes mark the reader as denied and clear the shared cache. allowed() then
                // fails, so the schedule(2000) below does nothing until the capabilities observer
                // resets denied. Other errors retry after 2 s.
                if (code == 401
                        || code == 403
                        || code == 1002
                        || code == 1004
                        || code == 1501
                        || code == 1503
                        || code == 1504) {
                    denied = true;
                    clearCache();
                }
                render();
                schedule(2000);
            }
        }));
    }

    /**
     * A mismatched stamp or disposal drops the result silently. A changed scope instead cancels,
     * switches to the new token and starts a fresh read, because the result belongs to an old
     * context.
     */
    private boolean currentRead(int stamp, Object scope) {
        if (stamp != generation || disposed) return false;
        Object current = cacheScope();
        if (scope != current) {
            cancelRead();
            observedScope = current;
            render();
            schedule(0);
            return false;
        }
        return allowed();
    }
}
