/*
 * Picks one HTTPS API host from a candidate list by probing a fixed path on each, publishes the
 * winner as the verified route and keeps watching it. ensure() returns the verified host or waits
 * on one shared select() task, and publish() stores the winner and runs listeners when the host or
 * network changed. Failure reports and the HTTP interceptor clear the verified flag, sometimes
 * with a per-host cooldown, then call wake() to reselect in the background. While a later
 * candidate is in use and no call lease is open, checkPreferredRoute probes earlier candidates and
 * switches back once one stays ready. All mutable state is guarded by LOCK, and network, policy,
 * account and endpoint generation counters let late work see that it is stale.
 */
package io.openim.android.ouicore.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import io.openim.android.ouicore.diagnostics.ClientDiagnostics;
import io.openim.android.ouicore.diagnostics.ManualHttpTrace;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.diagnostics.RtcRequestEvidence;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionService;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Probes, selects and exposes the one verified API endpoint for this process. */
public final class AppEndpoints {
    /**
     * Guards the maps, lists and plain fields below; resetForTest also waits on it until
     * backgroundChecks reaches zero, which wake() signals with notifyAll.
     */
    private static final Object LOCK = new Object();
    /**
     * Runs background ensure() calls, select() itself, its per-host probe tasks and recovery
     * checks; select blocks on probes submitted to this same pool, which works because a cached
     * pool adds threads instead of queueing.
     */
    private static final ExecutorService WORK = Executors.newCachedThreadPool();
    /**
     * One daemon thread fires delayed retry wakes and preferred-route rechecks; its tasks hold
     * LOCK only briefly and push real work to WORK.
     */
    private static final ScheduledExecutorService RETRY =
        Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "endpoint-retry");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Probe DNS lookups run here so a hung resolver can be abandoned at the probe deadline; with
     * at most five threads and a SynchronousQueue, a sixth concurrent lookup is rejected and
     * lookupProbeHost turns that into UnknownHostException.
     */
    private static final ExecutorService PROBE_DNS = new ThreadPoolExecutor(
        0, 5, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
        task -> {
            Thread thread = new Thread(task, "endpoint-probe-dns");
            thread.setDaemon(true);
            return thread;
        });
    /**
     * Base probe client: no retries or redirects, so a probe answer comes from the candidate
     * itself; 2 s connect and 6.5 s call timeouts match the 6500 ms cap in probe().
     */
    private static final OkHttpClient PROBES = new OkHttpClient.Builder()
        .dns(AppDns.INSTANCE)
        .eventListenerFactory(ManualHttpTrace.factory(ManualHttpTrace.Scope.PROBE))
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(2, TimeUnit.SECONDS)
        .callTimeout(6500, TimeUnit.MILLISECONDS)
        .build();
    /**
     * Swapped by probeTransportForTest and restored by resetForTest; each probe builds a client
     * from it with a deadline-bounded DNS.
     */
    private static volatile OkHttpClient probeClient = PROBES;
    /**
     * Host to monotonic millisecond time before which select() skips that host; written by
     * markFailed.
     */
    private static final Map<String, Long> cooldown = new HashMap<>();
    /**
     * Per-host failure count, capped at 4 by markFailed, which sets how long the next cooldown
     * lasts.
     */
    private static final Map<String, Integer> failures = new HashMap<>();
    /**
     * Probe calls in flight, so cancelProbes can abort them when network, policy or backoff
     * changes.
     */
    private static final List<Call> probes = new ArrayList<>();
    /**
     * Copy-on-write so listeners can run outside LOCK while others add or remove.
     */
    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    /**
     * Consecutive 502, 503 or 504 responses per host, counted only for the selected host.
     */
    private static final Map<String, Integer> serverErrors = new HashMap<>();
    /**
     * Number of wake() tasks queued or running.
     */
    private static int backgroundChecks;
    /**
     * The shared selection; concurrent ensure() callers all wait on this one future.
     */
    private static Future<String> running;
    private static Context context;
    private static Network network;
    /**
     * Volatile so rewrite, resource and host read it without LOCK; it can hold a host restored
     * from preferences that is not yet verified.
     */
    private static volatile String selected;
    /**
     * Set by publish and socketRecovered; ensure returns selected without probing only while this
     * is true.
     */
    private static boolean verified;
    /**
     * Monotonic time before which ensure refuses to start a selection and probes give up; raised
     * by 429 answers and by selections that found nothing.
     */
    private static long retryAt;
    /**
     * Host at which the next selection starts its rotation after a selection timed out.
     */
    private static String resumeHost;
    private static ScheduledFuture<?> retryWake;
    private static long retryWakeAt;
    /**
     * Count of open CallLease objects; any nonzero value blocks switching back to an earlier
     * candidate.
     */
    private static int callLeases;
    private static Future<?> recoveryCheck;
    private static long recoveryCheckAt;
    /**
     * Pending preferred-route recheck on RETRY; schedulePreferredCheck keeps at most one.
     */
    private static ScheduledFuture<?> recoveryWake;
    /**
     * Earlier candidate that last passed a recovery probe, with recoveryReadyAt as the time it
     * first passed.
     */
    private static String recoveryReady;
    private static long recoveryReadyAt;
    /**
     * How long the same earlier candidate must keep passing before the route switches to it.
     */
    private static long recoveryStabilityMs = 5000L;
    /**
     * Snapshot taken by socketFailed so socketRecovered can undo that one quarantine.
     */
    private static SocketFailure socketFailure;
    /**
     * Last AppDiscovery revision seen; reconcilePolicy compares against it.
     */
    private static String policyRevision = "";
    private static volatile long policyGeneration;
    /**
     * When set, replaces EndpointPolicy.candidates() as the probe order.
     */
    private static volatile List<String> testCandidateOrder;
    /**
     * How long the first candidate gets before a probe of another candidate may win.
     */
    private static volatile long primaryProbeBudgetMs = 3_000L;
    /**
     * Network generation of the last publish, so publish runs listeners again after a network
     * change even when the host is unchanged.
     */
    private static long publishedNetworkGeneration;
    /**
     * When set, probes call this instead of the network; a probe passes when it returns the host
     * name.
     */
    private static volatile Function<String, String> testProbe;
    private static volatile long networkGeneration;
    private static volatile long accountGeneration;
    private static volatile long generation;
    /**
     * Bumped by cancelRetry so a retry wake that already started sees it was cancelled.
     */
    private static long retryWakeGeneration;

    /**
     * Token for callers that need the route to stay put; while any lease is open no switch back to
     * an earlier candidate happens. close() may be called repeatedly but releases once, and on
     * release reschedules the preferred check.
     */
    public static final class CallLease implements AutoCloseable {
        private boolean closed;

        /**
         * Only holdCallRoute creates leases, and it holds LOCK, so this increment is guarded.
         */
        private CallLease() {
            callLeases++;
        }

        @Override
        public void close() {
            synchronized (LOCK) {
                if (!closed) {
                    closed = true;
                    callLeases--;
                    schedulePreferredCheck();
                }
            }
        }
    }

    public static CallLease holdCallRoute() {
        synchronized (LOCK) {
            return new CallLease();
        }
    }

    /**
     * Probes candidates ranked before the current one and switches back to the first that passes
     * twice over the stability window. It returns the in-flight check, or a completed future when
     * nothing is due, so callers never start overlapping checks.
     */
    public static Future<?> checkPreferredRoute() {
        synchronized (LOCK) {
            if (recoveryCheck != null && !recoveryCheck.isDone()) return recoveryCheck;
            // Picks up a new discovery revision first, so the candidate order below is current.
            reconcilePolicy();
            List<String> candidates = new ArrayList<>(testCandidateOrder != null
                ? testCandidateOrder : EndpointPolicy.candidates());
            int current = candidates.indexOf(selected);
            // Nothing to do when the route is unverified, already first (index 0), absent from the
            // list (index -1) or pinned by a lease.
            if (!verified || current <= 0 || callLeases != 0) {
                return CompletableFuture.completedFuture(null);
            }
            // Not due yet, either throttled after the last check or in backoff; re-arm the timer
            // instead.
            if (now() < recoveryCheckAt || now() < retryAt) {
                schedulePreferredCheck();
                return CompletableFuture.completedFuture(null);
            }
            // Only hosts ranked above the current one, in preference order.
            List<String> earlier = new ArrayList<>(candidates.subList(0, current));
            long networkId = networkGeneration;
            long policyId = policyGeneration;
            long accountId = accountGeneration;
            long endpointId = generation;
            // Snapshot of every generation; the task quits once any changes, the route loses
            // verification or the app leaves the foreground.
            BooleanSupplier active = () -> networkId == networkGeneration
                && policyId == policyGeneration && accountId == accountGeneration
                && endpointId == generation && verified && ClientDiagnostics.isForeground();
            // Throttle first, so a failed or abandoned check waits 60 s before the next one.
            recoveryCheckAt = now() + 60_000L;
            schedulePreferredCheck();
            return recoveryCheck = WORK.submit(() -> {
                // 8 s overall budget; each probe also gets at most primaryProbeBudgetMs within it.
                long deadline = now() + 8_000L;
                String ready = null;
                for (String candidate : earlier) {
                    if (now() >= deadline) break;
                    synchronized (LOCK) {
                        if (!active.getAsBoolean()) return;
                    }
                    RecoveryProbeResult result = recoveryProbe(
                        candidate, Math.min(deadline, now() + primaryProbeBudgetMs));
                    synchronized (LOCK) {
                        if (!active.getAsBoolean()) return;
                        // A 429 from any earlier host postpones the whole check past its
                        // Retry-After and restarts stability tracking.
                        if (result.retryAfterMs > 0) {
                            recoveryCheckAt = Math.max(
                                recoveryCheckAt, now() + result.retryAfterMs);
                            recoveryReady = null;
                            schedulePreferredCheck();
                            return;
                        }
                    }
                    // Candidates are ordered, so the first passing one is the best available.
                    if (result.ready) {
                        ready = candidate;
                        break;
                    }
                }
                synchronized (LOCK) {
                    if (!active.getAsBoolean()) return;
                    if (ready == null) {
                        recoveryReady = null;
                        return;
                    }
                    // A different ready host restarts the stability clock. With 5000 ms, a first
                    // pass at t=0 records the host and rechecks at t=5000; a second pass then
                    // switches.
                    if (!ready.equals(recoveryReady)) {
                        recoveryReady = ready;
                        recoveryReadyAt = now();
                    }
                    // An open lease also defers the switch by one stability period.
                    if (now() - recoveryReadyAt < recoveryStabilityMs || callLeases != 0) {
                        recoveryCheckAt = now() + recoveryStabilityMs;
                        schedulePreferredCheck();
                        return;
                    }
                    // Discovery may have removed the host while it was being probed.
                    if (!EndpointPolicy.allowedHost(ready)) return;
                    selected = ready;
                    // Bumping generation makes every owner token handed out for the old host
                    // stale, so its late failure reports are ignored.
                    generation++;
                    recoveryReady = null;
                    cooldown.remove(ready);
                    failures.remove(ready);
                    // Error counts belonged to the previous host.
                    serverErrors.clear();
                    if (context != null) {
                        context.getSharedPreferences("app_endpoints_v1", Context.MODE_PRIVATE)
                            .edit().putString("last", ready).apply();
                    }
                }
                // Listeners run outside LOCK.
                for (Runnable listener : listeners) listener.run();
            });
        }
    }

    /**
     * Caller holds LOCK. Replaces any pending recheck with one due when both the throttle and the
     * backoff have passed, and schedules nothing when no switch back is possible.
     */
    private static void schedulePreferredCheck() {
        if (recoveryWake != null) recoveryWake.cancel(false);
        recoveryWake = null;
        List<String> candidates = testCandidateOrder != null
            ? testCandidateOrder : EndpointPolicy.candidates();
        if (context == null || !verified || callLeases != 0
            || candidates.indexOf(selected) <= 0 || !ClientDiagnostics.isForeground()) {
            return;
        }
        long networkId = networkGeneration;
        long policyId = policyGeneration;
        long accountId = accountGeneration;
        recoveryWake = RETRY.schedule(() -> {
            synchronized (LOCK) {
                recoveryWake = null;
                // The endpoint generation is not compared here; checkPreferredRoute rechecks
                // verification and index itself.
                if (networkId != networkGeneration
                    || policyId != policyGeneration || accountId != accountGeneration
                    || !ClientDiagnostics.isForeground()) return;
                checkPreferredRoute();
            }
        }, Math.max(250, Math.max(recoveryCheckAt, retryAt) - now()),
            TimeUnit.MILLISECONDS);
    }

    /**
     * Single-attempt probe for the recovery check. A 429 yields a retry delay in milliseconds; any
     * I/O error only means not ready, with no backoff.
     */
    private static RecoveryProbeResult recoveryProbe(String host, long deadline) {
        Function<String, String> alternate = testProbe;
        if (alternate != null) {
            return new RecoveryProbeResult(host.equals(alternate.apply(host)), 0);
        }
        OkHttpClient base = probeClient;
        OkHttpClient client = base.newBuilder()
            .dns(name -> lookupProbeHost(base.dns(), name, deadline))
            .build();
        Call call = client.newCall(new Request.Builder()
            .url("https://" + host + "/.well-known/rallevik/probe").build());
        call.timeout().timeout(Math.max(1, deadline - now()), TimeUnit.MILLISECONDS);
        try (Response response = call.execute()) {
            if (response.code() == 429) {
                long retry;
                try {
                    // Retry-After is read as seconds with a 60 s floor: "120" gives 120 s, "5"
                    // gives 60 s, and a non-number gives 60 s; the result is capped at one day.
                    retry = Math.max(60, Long.parseLong(
                        response.header("Retry-After", "60")));
                } catch (NumberFormatException ignored) {
                    retry = 60;
                }
                return new RecoveryProbeResult(false, Math.min(retry, 86_400) * 1000L);
            }
            return new RecoveryProbeResult(
                now() < deadline && response.body() != null && EndpointPolicy.validProbe(
                    host, response.code(), response.header("X-Rallevik-Endpoint"),
                    response.peekBody(8193).string()), 0);
        } catch (IOException ignored) {
            return new RecoveryProbeResult(false, 0);
        }
    }

    /**
     * Monotonic milliseconds from nanoTime; every deadline, cooldown and backoff here uses this
     * clock, so none of them can be compared with wall-clock time.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    private static final class RecoveryProbeResult {
        final boolean ready;
        final long retryAfterMs;

        RecoveryProbeResult(boolean ready, long retryAfterMs) {
            this.ready = ready;
            this.retryAfterMs = retryAfterMs;
        }
    }

    /**
     * Waits up to 9 s for wake tasks to finish, then refuses to reset while a selection or
     * recovery check is still running or a lease is open, and otherwise restores every field to
     * its starting value.
     */
    static void resetForTest(Function<String, String> probe, String preferred) {
        synchronized (LOCK) {
            long deadline = now() + 9_000L;
            while (backgroundChecks != 0 && now() < deadline) {
                try {
                    LOCK.wait(Math.max(1, deadline - now()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
            if (backgroundChecks != 0 || (running != null && !running.isDone())) {
                throw new IllegalStateException("selection still running");
            }
            if (recoveryCheck != null && !recoveryCheck.isDone()) {
                throw new IllegalStateException("recovery running");
            }
            if (recoveryWake != null) recoveryWake.cancel(false);
            recoveryWake = null;
            recoveryCheck = null;
            recoveryCheckAt = 0;
            recoveryReady = null;
            recoveryStabilityMs = 5_000L;
            if (callLeases != 0) throw new IllegalStateException("call lease leaked");
            running = null;
            cancelRetry();
            resumeHost = null;
            cancelProbes();
            selected = preferred;
            verified = false;
            socketFailure = null;
            retryAt = 0;
            accountGeneration = 0;
            networkGeneration = 0;
            generation = 0;
            policyGeneration = 0;
            publishedNetworkGeneration = 0;
            policyRevision = AppDiscovery.revision();
            cooldown.clear();
            failures.clear();
            serverErrors.clear();
            listeners.clear();
            testProbe = probe;
            context = null;
            network = null;
            probeClient = PROBES;
            testCandidateOrder = null;
            primaryProbeBudgetMs = 3_000L;
        }
    }

    static void candidateOrderForTest(List<String> candidates) {
        testCandidateOrder = new ArrayList<>(candidates);
    }

    /**
     * Acts like a network change for tests, without resetting DNS, clearing cooldowns or
     * cancelling probes.
     */
    static void invalidateNetworkForTest() {
        synchronized (LOCK) {
            networkGeneration++;
            recoveryReady = null;
            socketFailure = null;
            verified = false;
            retryAt = 0;
            serverErrors.clear();
        }
    }

    /** Count a server's own endpoint-attributed failure twice before rerouting. */
    public static void serverResponse(String host, long owner, int code) {
        // Stamps the report with the current network generation.
        serverResponse(host, owner, networkGeneration, code);
    }

    static void serverResponse(String host, long owner, long network, int code) {
        boolean failed = false;
        synchronized (LOCK) {
            // Reports for an older endpoint generation, an older network or a host other than the
            // selected one are ignored.
            if (owner != generation || network != networkGeneration
                || !Objects.equals(selected, host)) return;
            // Two gateway errors in a row are needed; any other code resets the count, so 503,
            // 200, 503 never fails the host.
            if (code == 502 || code == 503 || code == 504) {
                int count = serverErrors.getOrDefault(host, 0) + 1;
                serverErrors.put(host, count);
                failed = count >= 2;
            } else {
                serverErrors.remove(host);
            }
            if (failed) {
                socketFailure = null;
                // When already unverified, a reselection is pending, so no cooldown is added.
                if (!verified) return;
                markFailed(host);
            }
        }
        // wake() runs outside LOCK.
        if (failed) wake();
    }

    /**
     * Only the first call takes effect. It restores the last published host if the policy still
     * allows it, but leaves it unverified, so the first ensure() still probes.
     */
    public static void initialize(Context appContext) {
        AppDns.initialize();
        synchronized (LOCK) {
            if (context != null) return;
            context = appContext.getApplicationContext();
            String last = context.getSharedPreferences("app_endpoints_v1", Context.MODE_PRIVATE)
                .getString("last", null);
            if (EndpointPolicy.allowedHost(last)) selected = last;
        }
        // The callback is registered outside LOCK because networkChanged takes LOCK itself.
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            network = manager.getActiveNetwork();
            manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network next) { networkChanged(next); }
                @Override public void onLost(Network lost) {
                    // A loss only counts when it is the network currently tracked.
                    if (lost.equals(network)) networkChanged(null);
                }
            });
        }
        wake();
    }

    /**
     * Called when the discovery data may have changed; reconciles it and starts a background
     * check.
     */
    static void discoveryChanged() {
        synchronized (LOCK) { reconcilePolicy(); }
        wake();
    }

    /**
     * Caller holds LOCK. Does nothing while the revision is unchanged; otherwise bumps
     * policyGeneration so running selections, probes and scheduled wakes go stale, and trims
     * cooldowns and failure counts to hosts that are still candidates.
     */
    private static void reconcilePolicy() {
        String revision = AppDiscovery.revision();
        if (revision.equals(policyRevision)) return;
        policyRevision = revision;
        policyGeneration++;
        recoveryReady = null;
        resumeHost = null;
        cancelRetry();
        socketFailure = null;
        retryAt = 0;
        cancelProbes();
        cooldown.keySet().retainAll(EndpointPolicy.candidates());
        failures.keySet().retainAll(EndpointPolicy.candidates());
        serverErrors.clear();
        // A still-allowed selected host keeps its verification across a policy change.
        if (!EndpointPolicy.allowedHost(selected)) verified = false;
    }

    private static void networkChanged(Network next) {
        synchronized (LOCK) {
            // Repeated callbacks for the same network are ignored.
            if (Objects.equals(network, next)) return;
            network = next;
            networkGeneration++;
            recoveryReady = null;
            verified = false;
            retryAt = 0;
            resumeHost = null;
            cancelRetry();
            socketFailure = null;
            AppDns.networkChanged();
            // Cooldowns reset on a new network but failure counts stay, so the next cooldown for a
            // repeat offender still grows.
            cooldown.clear();
            serverErrors.clear();
            cancelProbes();
        }
        // After a loss (null) nothing reselects until a network is available again.
        if (next != null) {
            AppDiscovery.refreshSoon();
            wake();
        }
    }

    /**
     * Makes in-flight interceptor requests from the ending account fail, and makes its socket
     * reports ignored; the route itself stays.
     */
    public static void endAccount() {
        synchronized (LOCK) {
            accountGeneration++;
            recoveryReady = null;
            socketFailure = null;
        }
    }

    public static void addListener(Runnable listener) { listeners.add(listener); }
    public static void removeListener(Runnable listener) { listeners.remove(listener); }

    public static void wake() {
        // Counted before submitting so resetForTest cannot miss a queued task.
        synchronized (LOCK) { backgroundChecks++; }
        WORK.execute(() -> {
            try {
                ensure();
            } catch (IOException ignored) {
                // When reselection failed on a live network, a delayed retry is scheduled.
                synchronized (LOCK) { if (network != null && !verified) scheduleRetry(); }
            } finally {
                synchronized (LOCK) {
                    backgroundChecks--;
                    LOCK.notifyAll();
                }
            }
        });
    }

    /**
     * Ignored until initialize has run.
     */
    public static void onForeground() {
        synchronized (LOCK) { if (context == null) return; }
        checkPreferredRoute();
        wake();
    }

    /**
     * Caller holds LOCK. cancel(false) stops only a wake that has not started; the generation bump
     * stops one that has.
     */
    private static void cancelRetry() {
        retryWakeGeneration++;
        if (retryWake != null) retryWake.cancel(false);
        retryWake = null;
    }

    /**
     * Caller holds LOCK. Fires at retryAt, or at least 250 ms from now, and keeps an existing
     * pending wake that fires no later.
     */
    private static void scheduleRetry() {
        if (!ClientDiagnostics.isForeground()) return;
        long due = Math.max(now() + 250, retryAt);
        if (retryWake != null && !retryWake.isDone() && retryWakeAt <= due) return;
        cancelRetry();
        retryWakeAt = due;
        long networkId = networkGeneration;
        long policyId = policyGeneration;
        long wakeId = retryWakeGeneration;
        retryWake = RETRY.schedule(() -> {
            synchronized (LOCK) {
                if (wakeId != retryWakeGeneration) return;
                retryWake = null;
                // No retry once the route is verified, the network or policy has changed, the
                // network is gone or the app is in the background.
                if (networkId != networkGeneration || policyId != policyGeneration
                    || verified || network == null || !ClientDiagnostics.isForeground()) return;
            }
            wake();
        }, Math.max(1, due - now()), TimeUnit.MILLISECONDS);
    }

    /**
     * Returns the verified host at once; otherwise joins or starts the one shared selection and
     * waits for it. During backoff it throws without probing.
     */
    public static String ensure() throws IOException {
        Future<String> selection;
        synchronized (LOCK) {
            reconcilePolicy();
            if (verified && selected != null) {
                // A verified but non-preferred route also triggers a switch-back check on each
                // call in the foreground.
                if (context != null && ClientDiagnostics.isForeground()) checkPreferredRoute();
                return selected;
            }
            if (running == null) {
                if (now() < retryAt) {
                    throw new IOException("暂时无法连接，请稍后重试");
                }
                long networkId = networkGeneration;
                long policyId = policyGeneration;
                // The selection records the network and policy it started under, so it stops if
                // either changes.
                running = WORK.submit(() -> select(networkId, policyId));
            }
            selection = running;
        }
        // Never hold the lock while waiting for the selection.
        try {
            // 8.5 s, just over select()'s own 8 s deadline, so a normal selection finishes before
            // callers stop waiting.
            return selection.get(8_500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IOException("暂时无法连接，请稍后重试", e);
        } finally {
            synchronized (LOCK) {
                // Only a finished future that is still the current one is cleared, so a caller
                // that timed out does not drop a selection still running.
                if (selection.isDone() && running == selection) running = null;
            }
        }
    }

    /**
     * Probes candidates and publishes the first acceptable one. Order: the first candidate if not
     * cooling down, then the current host, then the rest rotated from resumeHost. With [A,B,C,D],
     * B cooling, D selected and resumeHost C, the order is A, D, C.
     */
    private static String select(long startedNetwork, long startedPolicy)
        throws IOException {
        String preferred;
        List<String> ordered;
        synchronized (LOCK) {
            List<String> all = new ArrayList<>(testCandidateOrder != null
                ? testCandidateOrder : EndpointPolicy.candidates());
            preferred = all.isEmpty() ? null : all.get(0);
            all.removeIf(host -> cooldown.getOrDefault(host, 0L) > now());
            // When the first candidate is cooling there is no primary, and any success wins at
            // once.
            if (!all.contains(preferred)) preferred = null;
            ordered = new ArrayList<>();
            if (preferred != null) ordered.add(preferred);
            if (all.contains(selected) && !ordered.contains(selected)) {
                ordered.add(selected);
            }
            // indexOf gives -1 for an absent or null resumeHost, so the rotation starts at 0.
            int start = Math.max(0, all.indexOf(resumeHost));
            for (int i = 0; i < all.size(); i++) {
                String host = all.get((start + i) % all.size());
                if (!ordered.contains(host)) ordered.add(host);
            }
        }
        CompletionService<String> completed = new ExecutorCompletionService<>(WORK);
        List<Future<String>> tasks = new ArrayList<>();
        long deadline = now() + 8_000L;
        long primaryDeadline = now() + primaryProbeBudgetMs;
        String primary = preferred;
        boolean primaryDue = primary == null;
        int next = 0;
        int active = 0;
        Future<String> primaryTask = null;
        String fallback = null;
        try {
            while (true) {
                if (now() >= deadline) break;
                // Stops when the network or policy changed, when backoff began or when another
                // path already verified a host.
                synchronized (LOCK) {
                    if (startedNetwork != networkGeneration || startedPolicy != policyGeneration) {
                        throw new IOException("network changed");
                    }
                    if (retryAt > now()) throw new IOException("endpoint backoff");
                    if (verified && selected != null) return selected;
                }
                // When the primary's budget runs out its probe is cancelled, and fallbacks may win
                // from then on.
                if (!primaryDue && now() >= primaryDeadline) {
                    if (primaryTask != null) primaryTask.cancel(true);
                    primaryDue = true;
                }
                // Starts the next host when nothing is running; at first that is the primary
                // alone.
                if (active == 0 && next < ordered.size()) {
                    String host = ordered.get(next++);
                    long taskDeadline = host.equals(primary)
                        ? Math.min(deadline, primaryDeadline) : deadline;
                    Future<String> task = completed.submit(() -> probe(
                        host, startedNetwork, startedPolicy, taskDeadline));
                    tasks.add(task);
                    if (host.equals(primary)) primaryTask = task;
                    active++;
                }
                if (active == 0) break;
                // Waits at most 300 ms so the deadlines and stale checks above are rechecked
                // often.
                Future<String> done = completed.poll(
                    Math.min(300, Math.max(1, deadline - now())), TimeUnit.MILLISECONDS);
                if (done != null) {
                    active--;
                    if (done == primaryTask) primaryDue = true;
                    // A cancelled probe counts as no host; an exception from the probe comes out
                    // as ExecutionException and becomes IOException.
                    String host = done.isCancelled() ? null : done.get();
                    if (host != null) {
                        // A primary success wins at once; another host wins only after the primary
                        // finished or ran out of budget.
                        if (host.equals(primary) || primaryDue) {
                            return publish(host, startedNetwork, startedPolicy);
                        }
                        // Held back until the primary is decided.
                        fallback = host;
                    }
                }
                if (fallback != null && primaryDue) {
                    return publish(fallback, startedNetwork, startedPolicy);
                }
                // Until a fallback is found, each pass adds one more probe, up to five running at
                // once.
                if (fallback == null && active < 5 && next < ordered.size()) {
                    String host = ordered.get(next++);
                    tasks.add(completed.submit(() -> probe(
                        host, startedNetwork, startedPolicy, deadline)));
                    active++;
                }
            }
            // Deadline reached or every candidate failed.
            synchronized (LOCK) {
                if (startedNetwork == networkGeneration && startedPolicy == policyGeneration) {
                    if (verified && selected != null) return selected;
                    // Preserve a fresh rotation offset on the next attempt.
                    resumeHost = next < ordered.size() ? ordered.get(next)
                        : ordered.size() > 5 ? ordered.get(5) : null;
                    // Next start is the first host not probed; if all were probed and there are
                    // more than five, the sixth. Selection is then refused for at least 5 s.
                    retryAt = Math.max(retryAt, now() + 5_000L);
                }
            }
            AppDiscovery.refreshSoon();
            throw new IOException("all endpoints unavailable");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e);
        } finally {
            // Every probe future is cancelled and every registered call aborted, whatever the
            // outcome.
            for (Future<String> task : tasks) task.cancel(true);
            synchronized (LOCK) { cancelProbes(); }
        }
    }

    /**
     * Makes a probed host the verified route, unless the network, policy or backoff changed since
     * the probe began.
     */
    private static String publish(String host, long startedNetwork, long startedPolicy)
        throws IOException {
        boolean notify;
        synchronized (LOCK) {
            if (startedNetwork != networkGeneration || startedPolicy != policyGeneration
                || retryAt > now()) {
                throw new IOException("obsolete probe");
            }
            // Discovery can revoke this candidate after its probe completed.
            if (!EndpointPolicy.allowedHost(host)) {
                throw new IOException("obsolete endpoint policy");
            }
            // Another selection or socketRecovered verified a host first; that host stays.
            if (verified && selected != null) return selected;
            boolean changed = !host.equals(selected);
            // Listeners run when the host changed or this is the first publish on the current
            // network.
            notify = changed || publishedNetworkGeneration != startedNetwork;
            publishedNetworkGeneration = startedNetwork;
            selected = host;
            verified = true;
            resumeHost = null;
            cancelRetry();
            socketFailure = null;
            if (changed) generation++;
            // Without a context there is no switch back to earlier candidates, because
            // schedulePreferredCheck then does nothing.
            if (context != null) recoveryCheckAt = now() + 60_000L;
            schedulePreferredCheck();
            failures.remove(host);
            cooldown.remove(host);
            if (context != null) {
                context.getSharedPreferences("app_endpoints_v1", Context.MODE_PRIVATE)
                    .edit().putString("last", host).apply();
            }
        }
        if (notify) {
            for (Runnable listener : listeners) listener.run();
        }
        return host;
    }

    /**
     * Up to two attempts, all within min(6.5 s, deadline). Returns the host when it passes and
     * null otherwise; a 429 also sets the global backoff.
     */
    private static String probe(String host, long startedNetwork, long startedPolicy,
        long deadline) {
        Function<String, String> alternate = testProbe;
        if (alternate != null) return alternate.apply(host);
        long end = Math.min(now() + 6_500L, deadline);
        OkHttpClient base = probeClient;
        OkHttpClient client = base.newBuilder()
            .dns(name -> lookupProbeHost(base.dns(), name, end))
            .build();
        for (int attempt = 0; attempt < 2 && now() < end; attempt++) {
            Call call = client.newCall(new Request.Builder()
                .url("https://" + host + "/.well-known/rallevik/probe").get().build());
            call.timeout().timeout(Math.max(1, end - now()), TimeUnit.MILLISECONDS);
            // Registered under LOCK so cancelProbes can abort it; skipped when interrupted, stale,
            // in backoff or when another probe already won.
            synchronized (LOCK) {
                if (Thread.currentThread().isInterrupted()
                    || startedNetwork != networkGeneration || startedPolicy != policyGeneration
                    || retryAt > now() || verified) return null;
                probes.add(call);
            }
            try {
                try (Response response = call.execute()) {
                    // An answer is ignored once the call was cancelled, the thread interrupted,
                    // the context gone stale or the time budget spent.
                    if (!call.isCanceled()
                        && !Thread.currentThread().isInterrupted() && startedNetwork == networkGeneration
                        && startedPolicy == policyGeneration
                        && now() < end) {
                        // Retry-After is read as seconds, else as an HTTP date, with a 60 s floor
                        // and a one-day cap; a date 30 s ahead gives 60 s, and an unreadable value
                        // also gives 60 s.
                        if (response.code() == 429) {
                            String retryAfter = response.header("Retry-After", "60");
                            long seconds;
                            try {
                                seconds = Math.max(60, Long.parseLong(retryAfter));
                            } catch (NumberFormatException ignored) {
                                seconds = 60;
                                try {
                                    seconds = Math.max(60,
                                        (new SimpleDateFormat(
                                            "EEE, dd MMM yyyy HH:mm:ss z", Locale.US)
                                            .parse(retryAfter).getTime()
                                            - System.currentTimeMillis()) / 1000L);
                                } catch (Exception ignoredDate) {
                                }
                            }
                            synchronized (LOCK) {
                                if (!call.isCanceled() && startedNetwork == networkGeneration
                                    && startedPolicy == policyGeneration) {
                                    retryAt = Math.max(retryAt,
                                        now() + Math.min(seconds, 86_400) * 1000L);
                                    // Backoff aborts every other probe; select() then stops at its
                                    // retryAt check.
                                    cancelProbes();
                                }
                            }
                            return null;
                        }
                        String endpoint = response.header("X-Rallevik-Endpoint");
                        if (response.body() == null || !EndpointPolicy.validProbe(
                            host, response.code(), endpoint, response.peekBody(8193).string())) {
                            // Only rejected 200 answers are traced.
                            if (response.code() == 200) {
                                ManualHttpTrace.probeRejected(response);
                            }
                            return null;
                        }
                        return host;
                    }
                    return null;
                }
            } catch (IOException e) {
                // Cancellation, staleness or an exhausted budget ends the probe without a second
                // attempt.
                if (call.isCanceled() || startedNetwork != networkGeneration
                    || startedPolicy != policyGeneration
                    || Thread.currentThread().isInterrupted()
                    || now() >= end) {
                    return null;
                }
                synchronized (LOCK) {
                    // An address failure is reported to AppDns only when it did not come from the
                    // probe lookup's own timeout, interrupt or rejection wrapped by
                    // lookupProbeHost. The loop then tries once more.
                    if (startedNetwork == networkGeneration && startedPolicy == policyGeneration
                        && AppDns.addressFailure(e)
                        && !(e.getCause() instanceof TimeoutException)
                        && !(e.getCause() instanceof InterruptedException)
                        && !(e.getCause() instanceof RejectedExecutionException)) {
                        AppDns.failed(host);
                    }
                }
            } finally {
                // Deregistered whether the attempt passed or failed.
                synchronized (LOCK) { probes.remove(call); }
            }
        }
        return null;
    }

    /** Give endpoint probes their own isolated DNS worker and cap the wait. */
    private static List<InetAddress> lookupProbeHost(Dns dns, String host,
        long deadline) throws UnknownHostException {
        Future<List<InetAddress>> task = null;
        try {
            long wait = deadline - now();
            // An expired deadline throws here so it takes the same wrapping path as a lookup
            // timeout.
            if (wait <= 0) throw new TimeoutException();
            task = PROBE_DNS.submit(() -> dns.lookup(host));
            return task.get(wait, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            UnknownHostException failure = new UnknownHostException(
                "Endpoint lookup unavailable");
            failure.initCause(e);
            throw failure;
        } finally {
            // An abandoned lookup is interrupted so its thread can return to the pool.
            if (task != null && !task.isDone()) task.cancel(true);
        }
    }

    /**
     * Caller holds LOCK.
     */
    private static void cancelProbes() {
        for (Call probe : probes) probe.cancel();
        probes.clear();
    }

    /**
     * Reports a failure of the selected host; the owner token is the generation read before the
     * request, so reports from a replaced route are ignored.
     */
    public static void failed(String host, long owner) {
        synchronized (LOCK) {
            if (owner != generation || !Objects.equals(selected, host)) return;
            socketFailure = null;
            if (!verified) return;
            markFailed(host);
        }
        AppDiscovery.refreshSoon();
        wake();
    }

    /**
     * Caller holds LOCK. Cooldown doubles with each failure: count 1 gives 60 s, 2 gives 120 s, 3
     * gives 240 s, and 4 gives 480 s capped to 300 s.
     */
    private static void markFailed(String host) {
        serverErrors.remove(host);
        int count = Math.min(4, failures.getOrDefault(host, 0) + 1);
        failures.put(host, count);
        cooldown.put(host, now() + Math.min(5 * 60_000L, 60_000L << (count - 1)));
        verified = false;
    }

    /** Quarantine the selected endpoint after a socket failure and start recovery. */
    public static void socketFailed(String host, long owner, long network, long account) {
        synchronized (LOCK) {
            if (owner != generation || network != networkGeneration
                || account != accountGeneration || !Objects.equals(selected, host)
                || !verified) return;
            // The snapshot is taken before markFailed so it holds the prior failure count and
            // cooldown.
            socketFailure = new SocketFailure(host);
            markFailed(host);
        }
        RecoveryTrace.record("endpoint_probe_started", "socket", 0);
        AppDiscovery.refreshSoon();
        wake();
    }

    /** Undo one stale socket quarantine once the same endpoint is proven live again. */
    public static void socketRecovered(String host, long network, long account) {
        synchronized (LOCK) {
            SocketFailure failed = socketFailure;
            // Undone only if nothing changed since the failure, the host is still the selected one
            // and no backoff is active.
            if (failed == null || failed.endpoint != generation
                || failed.network != networkGeneration
                || failed.account != accountGeneration
                || network != networkGeneration || account != accountGeneration
                || !Objects.equals(host, selected)
                || !Objects.equals(host, failed.host) || retryAt > now()) return;
            socketFailure = null;
            if (failed.previousFailures == null) failures.remove(host);
            else failures.put(host, failed.previousFailures);
            if (failed.previousCooldown == null) cooldown.remove(host);
            else cooldown.put(host, failed.previousCooldown);
            // Verified again without a probe; cancelling probes stops the reselection that
            // socketFailed started.
            verified = true;
            cancelProbes();
        }
        RecoveryTrace.record("endpoint_probe_cancelled", "socket_recovered", 0);
    }

    /** Re-verify without adding quarantine. */
    static void suspect(String host, long owner, long network) {
        synchronized (LOCK) {
            if (owner != generation || network != networkGeneration
                || !Objects.equals(selected, host)) return;
            socketFailure = null;
            if (!verified) return;
            verified = false;
        }
        AppDiscovery.refreshSoon();
        wake();
    }

    public static String rewrite(String url) {
        // Uses the current host even when it is unverified.
        return EndpointPolicy.rewrite(url, selected, false);
    }

    /** Rewrite resource URLs onto the selected host, or the first candidate when it is not allowed. */
    public static String resource(String url) {
        String resourceHost = EndpointPolicy.allowedHost(selected)
            ? selected : EndpointPolicy.candidates().get(0);
        return EndpointPolicy.rewrite(url, resourceHost, true);
    }

    /**
     * The generation values are tokens that callers pass back to failed, socketFailed,
     * serverResponse and socketRecovered.
     */
    public static String host() { return selected; }
    public static long networkGeneration() { return networkGeneration; }
    public static long accountGeneration() { return accountGeneration; }
    public static long generation() { return generation; }
    static void primaryProbeBudgetForTest(long milliseconds) {
        primaryProbeBudgetMs = milliseconds;
    }

    static void probeTransportForTest(OkHttpClient client) {
        probeClient = client;
    }

    static void recoveryStabilityForTest(long milliseconds) {
        recoveryStabilityMs = milliseconds;
    }

    /**
     * Built under LOCK in socketFailed, so it records a consistent set of generations and the
     * host's prior failure state.
     */
    private static final class SocketFailure {
        final String host;
        final long endpoint;
        final long network;
        final long account;
        final Integer previousFailures;
        final Long previousCooldown;

        SocketFailure(String host) {
            this.host = host;
            endpoint = generation;
            network = networkGeneration;
            account = accountGeneration;
            previousFailures = failures.get(host);
            previousCooldown = cooldown.get(host);
        }
    }

    /**
     * Routes every request EndpointPolicy marks as routed onto the selected host, or the host
     * pinned by an RtcEndpointRoute tag. It counts gateway errors for unpinned requests and marks
     * the host suspect on I/O errors.
     */
    public static final Interceptor HTTP = chain -> {
        Request request = chain.request();
        if (!EndpointPolicy.routed(request.url().toString(), false)) {
            return chain.proceed(request);
        }
        // The account is read before ensure(), which can block for up to 8.5 s, so a request
        // outliving its account is dropped.
        long account = accountGeneration;
        // A pinned route skips selection and is left out of server-error and suspect accounting.
        RtcEndpointRoute captured = request.tag(RtcEndpointRoute.class);
        String host;
        if (captured != null) {
            host = captured.host;
        } else {
            host = ensure();
        }
        long owner = generation;
        long currentNetwork = networkGeneration;
        if (account != accountGeneration) throw new ObsoleteAccountRequest();
        Request routed = request.newBuilder()
            .url(captured == null
                ? HttpUrl.get(EndpointPolicy.rewrite(request.url().toString(), host, false))
                : captured.apply(request.url()))
            .build();
        RtcRequestEvidence evidence = routed.tag(RtcRequestEvidence.class);
        // Records which host the request actually went to.
        if (evidence != null) evidence.route(host);
        Response response;
        try {
            response = chain.proceed(routed);
            if (account != accountGeneration) {
                // The response is closed before throwing so its connection is released.
                response.close();
                throw new ObsoleteAccountRequest();
            }
            if (captured == null) serverResponse(host, owner, currentNetwork, response.code());
            return response;
        } catch (IOException exception) {
            synchronized (LOCK) {
                // Only an unpinned, uncancelled call of the current account, endpoint
                // and network may mark its endpoint suspect.
                if (captured == null && !chain.call().isCanceled()
                    && account == accountGeneration
                    && owner == generation && currentNetwork == networkGeneration) {
                    if (AppDns.addressFailure(exception)) AppDns.failed(host);
                    // suspect takes LOCK again; the lock is reentrant, so calling it inside this
                    // block is allowed.
                    suspect(host, owner, currentNetwork);
                }
            }
            throw exception;
        }
    };

    private AppEndpoints() {}
}
