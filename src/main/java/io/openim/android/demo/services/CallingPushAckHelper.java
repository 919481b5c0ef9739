/*
 * Talks to the IM server on behalf of incoming-call pushes: it registers or withdraws this
 * device's calling-push capability, acknowledges that a call push was displayed, and checks
 * whether a call invitation is still ringing. All state is static: one private preferences file
 * holds the capability registration and per-push acknowledgement timestamps, while LOCK guards the
 * in-memory in-flight sets and the invitation status cache. Each background task captures the user
 * id, IM token and SESSION_GENERATION when it starts and rechecks them before acting, so
 * clearLocalState, which bumps the generation, makes pending work drop its outcome. Capability
 * calls block the caller, while acknowledgements and status checks run on daemon executors.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.openim.android.demo.BuildConfig;
import io.openim.android.demo.repository.OpenIMService;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallPushAckPolicy;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public final class CallingPushAckHelper {
    private static final String TAG = "CallingPushAck";
    private static final String PREFS_NAME = "calling_push_ack_v1";
    private static final int PROTOCOL_VERSION = 1;
    /**
     * A registration for the same user and push token younger than 20 hours counts as fresh and is
     * not resent.
     */
    private static final long CAPABILITY_REFRESH_MS = TimeUnit.HOURS.toMillis(20);
    /**
     * An acknowledged push id is remembered for 2 hours; older entries are treated as
     * unacknowledged and pruned on the next markAcknowledged write.
     */
    private static final long ACK_RETENTION_MS = TimeUnit.HOURS.toMillis(2);
    /**
     * Only INVALID status results are cached, and only for this long.
     */
    private static final long INVALID_STATUS_CACHE_MS = TimeUnit.SECONDS.toMillis(30);
    private static final String KEY_CAPABILITY_USER = "capability_user";
    private static final String KEY_CAPABILITY_TOKEN = "capability_push_token";
    private static final String KEY_CAPABILITY_AT = "capability_at";
    /**
     * Ack timestamps are stored under this prefix plus the push id, in the same file as the
     * capability keys, so clearing the file drops both.
     */
    private static final String KEY_ACK_PREFIX = "ack_";
    private static final Handler MAIN_HANDLER =
            new Handler(Looper.getMainLooper());
    /**
     * One thread, so acknowledgements are sent one after another in submission order; daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService ACK_EXECUTOR =
            Executors.newSingleThreadExecutor(work -> {
                Thread thread =
                        new Thread(work, "calling-push-ack");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * At most two invitation status queries run at once; further ones wait in the pool's queue.
     */
    private static final ExecutorService STATUS_EXECUTOR =
            Executors.newFixedThreadPool(2, work -> {
                Thread thread =
                        new Thread(work, "calling-invitation-status");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Bumped by clearLocalState; any task that captured an older value discards its outcome.
     */
    private static final AtomicLong SESSION_GENERATION =
            new AtomicLong();
    /**
     * Guards ACKS_IN_FLIGHT, both invitation maps and capabilityInFlight.
     */
    private static final Object LOCK = new Object();
    /**
     * Push ids with an acknowledgement queued or running, so a second display of the same push
     * does not queue another request.
     */
    private static final Set<String> ACKS_IN_FLIGHT =
            new HashSet<>();
    /**
     * Keyed by user id, generation and trimmed room id, for example u1:3:room9, so an entry never
     * crosses to another login or session.
     */
    private static final Map<String, CachedInvitationStatus>
            INVITATION_STATUS_CACHE = new HashMap<>();
    /**
     * Callbacks waiting on the query currently running for a cache key; the first caller creates
     * the list and starts the query, later callers only append to it.
     */
    private static final Map<String, List<CallInvitationStatusVerifier
            .Callback>>
            INVITATION_STATUS_IN_FLIGHT = new HashMap<>();
    /**
     * True while ensureCapability has a registration request out; concurrent callers return false
     * instead of sending a second one.
     */
    private static boolean capabilityInFlight;

    private CallingPushAckHelper() {
    }

    /**
     * Registers the push capability with the server, blocking the calling thread for up to the
     * 8-second timeout. Returns true when there is nothing to register (missing user, IM token or
     * push token), when the stored registration is still fresh, or after a newly accepted
     * registration; otherwise false, including when another registration is already running.
     */
    public static boolean ensureCapability(
            Context context, String pushToken, boolean force) {
        String userId = currentUserId();
        String imToken = currentImToken();
        if (TextUtils.isEmpty(userId)
                || TextUtils.isEmpty(imToken)
                || TextUtils.isEmpty(pushToken)) {
            return true;
        }
        SharedPreferences prefs = prefs(context);
        long registeredAt = prefs.getLong(KEY_CAPABILITY_AT, 0L);
        // Example: the same user and push token registered 19 hours ago is fresh and returns at
        // once; at 21 hours, with force set, or after the push token changed, the request is sent
        // again.
        boolean fresh = !force
                && TextUtils.equals(
                        userId,
                        prefs.getString(KEY_CAPABILITY_USER, null))
                && TextUtils.equals(
                        pushToken,
                        prefs.getString(KEY_CAPABILITY_TOKEN, null))
                && System.currentTimeMillis() - registeredAt
                < CAPABILITY_REFRESH_MS;
        if (fresh) {
            return true;
        }
        // The flag is claimed under LOCK so only one registration runs at a time; the finally
        // block releases it on every exit path.
        synchronized (LOCK) {
            if (capabilityInFlight) {
                return false;
            }
            capabilityInFlight = true;
        }
        try {
            CapabilityData response = N.API(NiService.class)
                    .CommNI(
                            Constants.getImApiUrl()
                                    + "/third/calling_push_capability",
                            imToken,
                            new Parameter()
                                    .add("version", PROTOCOL_VERSION)
                                    .add("enabled", true)
                                    .add("clientBuild", BuildConfig.VERSION_CODE)
                                    .buildJsonBody())
                    .map(OpenIMService.turn(CapabilityData.class))
                    .timeout(8, TimeUnit.SECONDS)
                    .blockingFirst();
            // The server must both accept and echo PROTOCOL_VERSION; an accepted response carrying
            // another version is handled like a rejection.
            boolean accepted = response != null
                    && response.accepted
                    && response.version == PROTOCOL_VERSION;
            if (accepted) {
                // Only persist if the session did not change while the request ran
                if (TextUtils.equals(userId, currentUserId())
                        && TextUtils.equals(
                                imToken, currentImToken())) {
                    prefs.edit()
                            .putString(KEY_CAPABILITY_USER, userId)
                            .putString(KEY_CAPABILITY_TOKEN, pushToken)
                            .putLong(KEY_CAPABILITY_AT,
                                    System.currentTimeMillis())
                            .apply();
                    L.i(TAG,
                            "[CALL_PUSH_CAPABILITY_REGISTERED]"
                                    + " version="
                                    + response.version
                                    + ", build=" + BuildConfig.VERSION_CODE
                                    + ", user=" + mask(userId));
                    L.i(TAG,
                            "[CALL_PUSH_CAPABILITY_REGISTERED]"
                                    + " version="
                                    + response.version
                                    + ", build=" + BuildConfig.VERSION_CODE
                                    + ", user=" + mask(userId));
                    return true;
                }
            } else {
                L.w(TAG,
                        "capability rejected user="
                                + mask(userId));
            }
            // Reached when rejected, or when accepted but the login changed during the request, so
            // nothing was persisted and the next call will try again.
            return false;
        } catch (Throwable error) {
            // Covers network errors, the 8-second timeout and any conversion failure; only the
            // exception class name is logged, and the user id is masked.
            L.e(TAG,
                    "capability registration failed"
                            + " user=" + mask(userId)
                            + ", error="
                            + error.getClass()
                            .getSimpleName());
            L.e(TAG,
                    "[CALL_PUSH_CAPABILITY_FAILED]"
                            + " user=" + mask(userId)
                            + ", error="
                            + error.getClass()
                            .getSimpleName());
            return false;
        } finally {
            synchronized (LOCK) {
                capabilityInFlight = false;
            }
        }
    }

    /**
     * Queues a one-time acknowledgement that the given call push was shown. Invalid ids, ids
     * acknowledged within the last 2 hours and ids already queued return at once; the rest are
     * handed to ACK_EXECUTOR.
     */
    public static void acknowledgeDisplayedCall(
            Context context, String callPushId) {
        if (!CallPushAckPolicy.isValidId(callPushId)) {
            return;
        }
        if (wasAcknowledged(context, callPushId)) {
            return;
        }
        synchronized (LOCK) {
            if (!ACKS_IN_FLIGHT.add(callPushId)) {
                return;
            }
        }
        // The queued task keeps the application context rather than the caller's context.
        Context appContext = context.getApplicationContext();
        String imToken = currentImToken();
        String userId = currentUserId();
        // The session is captured before queuing, so a logout or account switch while the task
        // waits makes it skip the request entirely.
        long generation = SESSION_GENERATION.get();
        ACK_EXECUTOR.execute(() -> {
            try {
                if (generation != SESSION_GENERATION.get()
                        || !TextUtils.equals(userId, currentUserId())
                        || !TextUtils.equals(
                                imToken, currentImToken())) {
                    return;
                }
                acknowledgeNow(
                        appContext,
                        callPushId,
                        imToken,
                        userId,
                        generation);
            } finally {
                // Removed whether the ack succeeded, was skipped or threw, so a later display of
                // the same id can retry unless markAcknowledged already recorded it.
                synchronized (LOCK) {
                    ACKS_IN_FLIGHT.remove(callPushId);
                }
            }
        });
    }

    /**
     * Reports asynchronously whether the call in roomId is still ringing. Results come from the
     * short INVALID cache or from one shared query per cache key and are posted to the main
     * thread; only an empty room id is answered synchronously with UNAVAILABLE.
     */
    public static void verifyInvitationStatus(
            Context context,
            String roomId,
            CallInvitationStatusVerifier.Callback callback) {
        String normalizedRoomId = roomId.trim();
        String userId = currentUserId();
        String imToken = currentImToken();
        long generation = SESSION_GENERATION.get();
        String cacheKey = userId + ":" + generation
                + ":" + normalizedRoomId;
        if (TextUtils.isEmpty(normalizedRoomId)) {
            callback.onResult(CallInvitationStatusVerifier
                    .Result.UNAVAILABLE);
            return;
        }
        long now = System.currentTimeMillis();
        CallInvitationStatusVerifier.Result cached;
        synchronized (LOCK) {
            CachedInvitationStatus status =
                    INVITATION_STATUS_CACHE.get(cacheKey);
            cached = status != null && status.expiresAt > now
                    ? status.result
                    : null;
            // An expired entry is removed here; if a query for this key is already running, the
            // callback joins it and no new request is made.
            if (cached == null) {
                INVITATION_STATUS_CACHE.remove(cacheKey);
                List<CallInvitationStatusVerifier.Callback>
                        callbacks =
                                INVITATION_STATUS_IN_FLIGHT
                                        .get(cacheKey);
                if (callbacks != null) {
                    callbacks.add(callback);
                    return;
                }
                callbacks =
                        new ArrayList<>();
                callbacks.add(callback);
                INVITATION_STATUS_IN_FLIGHT.put(
                        cacheKey, callbacks);
            }
        }
        // Cached hits are posted rather than called inline, so every result for a non-empty room
        // arrives on the main thread.
        if (cached != null) {
            MAIN_HANDLER.post(
                    () -> callback.onResult(cached));
            return;
        }
        Context appContext = context.getApplicationContext();
        STATUS_EXECUTOR.execute(() -> {
            CallInvitationStatusVerifier.Result result =
                    queryInvitationStatus(
                            appContext,
                            normalizedRoomId,
                            imToken);
            List<CallInvitationStatusVerifier.Callback>
                    callbacks;
            synchronized (LOCK) {
                // Removing the list under LOCK ends coalescing for this key, so a request arriving
                // afterwards starts a new query. If clearLocalState emptied the map meanwhile,
                // this is null and the waiting callbacks are not called.
                callbacks = INVITATION_STATUS_IN_FLIGHT
                        .remove(cacheKey);
                // VALID and UNAVAILABLE are never cached, so each later check of a ringing call
                // queries the server again.
                if (result
                        == CallInvitationStatusVerifier.Result
                        .INVALID) {
                    INVITATION_STATUS_CACHE.put(
                            cacheKey,
                            new CachedInvitationStatus(
                                    result,
                                    System.currentTimeMillis()
                                            + INVALID_STATUS_CACHE_MS));
                }
            }
            if (callbacks == null) {
                return;
            }
            MAIN_HANDLER.post(() -> {
                for (CallInvitationStatusVerifier.Callback item
                        : callbacks) {
                    // Checked per callback on the main thread: if the generation, user or token
                    // changed since the query started, every waiter gets UNAVAILABLE instead of a
                    // result for the old login.
                    boolean sessionValid =
                            generation == SESSION_GENERATION.get()
                                    && TextUtils.equals(
                                            userId,
                                            currentUserId())
                                    && TextUtils.equals(
                                            imToken,
                                            currentImToken());
                    CallInvitationStatusVerifier.Result delivered =
                            sessionValid
                                    ? result
                                    : CallInvitationStatusVerifier
                                    .Result.UNAVAILABLE;
                    item.onResult(delivered);
                }
            });
        });
    }

    /**
     * Tells the server to stop calling pushes for this login, blocking for up to 5 seconds.
     * Returns true without a request when there is no IM token, and otherwise returns whether the
     * server accepted; the version is not checked here.
     */
    public static boolean disableCurrentUser(Context context) {
        String imToken = currentImToken();
        if (TextUtils.isEmpty(imToken)) {
            clearLocalState(context);
            return true;
        }
        try {
            CapabilityData response = N.API(NiService.class)
                    .CommNI(
                            Constants.getImApiUrl()
                                    + "/third/calling_push_capability",
                            imToken,
                            new Parameter()
                                    .add("version", PROTOCOL_VERSION)
                                    .add("enabled", false)
                                    .add("clientBuild", BuildConfig.VERSION_CODE)
                                    .buildJsonBody())
                    .map(OpenIMService.turn(CapabilityData.class))
                    .timeout(5, TimeUnit.SECONDS)
                    .blockingFirst();
            boolean accepted =
                    response != null && response.accepted;
            L.i(TAG,
                    "[CALL_PUSH_CAPABILITY_DISABLED]"
                            + " accepted="
                            + accepted);
            // Local state is cleared on acceptance, rejection and error alike, which also advances
            // the generation and cancels pending acknowledgements and status deliveries.
            clearLocalState(context);
            return accepted;
        } catch (Throwable error) {
            L.w(TAG,
                    "capability disable failed: "
                            + error.getClass()
                            .getSimpleName());
            clearLocalState(context);
            return false;
        }
    }

    /**
     * Resets everything held for the current session. The generation is bumped first so tasks
     * already running fail their session check; wiping the preference file removes the capability
     * record as well, so the next ensureCapability registers again.
     */
    public static void clearLocalState(Context context) {
        SESSION_GENERATION.incrementAndGet();
        prefs(context).edit().clear().apply();
        synchronized (LOCK) {
            ACKS_IN_FLIGHT.clear();
            INVITATION_STATUS_CACHE.clear();
            INVITATION_STATUS_IN_FLIGHT.clear();
            // Resetting the flag lets a new registration start even while an older one is still
            // finishing; that older call clears it again in its own finally block.
            capabilityInFlight = false;
        }
    }

    /**
     * Blocking status query run from STATUS_EXECUTOR. A missing token, a null body, the 1.8-second
     * timeout or any other exception yields UNAVAILABLE; a response that fails any validity
     * condition yields INVALID.
     */
    private static CallInvitationStatusVerifier.Result queryInvitationStatus(
            Context context,
            String roomId,
            String imToken) {
        if (TextUtils.isEmpty(imToken)) {
            return CallInvitationStatusVerifier.Result
                    .UNAVAILABLE;
        }
        try {
            InvitationStatusData data = N.API(NiService.class)
                    .CommNI(
                            Constants.getImApiUrl()
                                    + MessagePushPresentationHelper
                                    .getCallInvitationStatusPath(context),
                            imToken,
                            new Parameter()
                                    .add("roomID", roomId)
                                    .buildJsonBody())
                    .map(OpenIMService.turn(
                            InvitationStatusData.class))
                    .timeout(1800, TimeUnit.MILLISECONDS)
                    .blockingFirst();
            if (data == null) {
                return CallInvitationStatusVerifier.Result
                        .UNAVAILABLE;
            }
            // Example: valid true, state "ringing" and expiresAt five seconds ahead gives VALID;
            // the same reply with any other state, or with expiresAt already past, gives INVALID.
            boolean valid =
                    data.valid
                            && TextUtils.equals(
                                    "ringing", data.state)
                            && data.expiresAt > System
                            .currentTimeMillis();
            L.i(TAG,
                    "[CALL_INVITATION_STATUS]"
                            + " roomID=" + roomId
                            + ", valid=" + valid
                            + ", state=" + data.state);
            return valid
                    ? CallInvitationStatusVerifier.Result.VALID
                    : CallInvitationStatusVerifier.Result
                    .INVALID;
        } catch (Throwable error) {
            L.w(TAG,
                    "invitation status unavailable"
                            + " roomID=" + roomId
                            + ", error="
                            + error.getClass()
                            .getSimpleName());
            return CallInvitationStatusVerifier.Result
                    .UNAVAILABLE;
        }
    }

    /**
     * Sends the acknowledgement in at most two attempts. Only a thrown error or the 1.5-second
     * timeout triggers the second attempt, after a 180 ms pause; any response, accepted or not,
     * ends the loop. The session is rechecked before each attempt and again before recording
     * success, so an ack finishing under a different login is not stored.
     */
    private static void acknowledgeNow(
            Context context,
            String callPushId,
            String imToken,
            String userId,
            long generation) {
        if (TextUtils.isEmpty(imToken)) {
            L.w(TAG,
                    "skip ACK without OpenIM token"
                            + " callPushID=" + callPushId);
            return;
        }
        // Holds the last thrown error for the failure log written after the loop.
        Throwable lastError = null;
        for (int attempt = 1; attempt <= 2; attempt++) {
            if (generation != SESSION_GENERATION.get()
                    || !TextUtils.equals(userId, currentUserId())
                    || !TextUtils.equals(imToken, currentImToken())) {
                return;
            }
            try {
                AckData response = N.API(NiService.class)
                        .CommNI(
                                Constants.getImApiUrl()
                                        + "/msg/calling/push_ack",
                                imToken,
                                new Parameter()
                                        .add("callPushID", callPushId)
                                        .buildJsonBody())
                        .map(OpenIMService.turn(AckData.class))
                        .timeout(1500, TimeUnit.MILLISECONDS)
                        .blockingFirst();
                if (response != null
                        && response.accepted
                        && generation
                        == SESSION_GENERATION.get()
                        && TextUtils.equals(
                                userId, currentUserId())
                        && TextUtils.equals(
                                imToken, currentImToken())) {
                    // Recording the id makes wasAcknowledged skip it for the next 2 hours.
                    markAcknowledged(context, callPushId);
                    L.i(TAG,
                            "[CALL_PUSH_ACK_ACCEPTED]"
                                    + " callPushID="
                                    + callPushId
                                    + ", attempt=" + attempt);
                    L.i(TAG,
                            "[CALL_PUSH_ACK_ACCEPTED]"
                                    + " callPushID="
                                    + callPushId
                                    + ", attempt=" + attempt);
                } else {
                    // Also reached when the server accepted but the session changed during the
                    // request, so nothing is recorded locally.
                    L.w(TAG,
                            "[CALL_PUSH_ACK_REJECTED]"
                                    + " callPushID="
                                    + callPushId);
                    L.w(TAG,
                            "[CALL_PUSH_ACK_REJECTED]"
                                    + " callPushID="
                                    + callPushId);
                }
                return;
            } catch (Throwable error) {
                lastError = error;
                if (attempt < 2) {
                    try {
                        Thread.sleep(180);
                    } catch (InterruptedException ignore) {
                        // Interruption stops retrying and restores the interrupt flag; the failure
                        // is then logged below.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        // Reached only after both attempts threw, or after the pause between them was interrupted.
        L.e(TAG,
                "ACK failed callPushID=" + callPushId
                        + ", error="
                        + (lastError == null
                                ? "unknown"
                                : lastError.getClass()
                                .getSimpleName()));
        L.e(TAG,
                "[CALL_PUSH_ACK_FAILED]"
                        + " callPushID=" + callPushId
                        + ", error="
                        + (lastError == null
                                ? "unknown"
                                : lastError.getClass()
                                .getSimpleName()));
    }

    /**
     * Example: acknowledged 90 minutes ago counts as done, 2 hours or more ago does not; a missing
     * key reads as 0 and never counts.
     */
    private static boolean wasAcknowledged(
            Context context, String callPushId) {
        long acknowledgedAt =
                prefs(context).getLong(
                        KEY_ACK_PREFIX + callPushId, 0L);
        return acknowledgedAt > 0
                && System.currentTimeMillis() - acknowledgedAt
                < ACK_RETENTION_MS;
    }

    /**
     * Stores the current time under the ack prefix plus the id in a single apply, together with
     * removal of every ack entry that is non-positive or at least 2 hours old, so the file only
     * holds recent acknowledgements; an entry written 3 hours ago is dropped here.
     */
    private static void markAcknowledged(
            Context context, String callPushId) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor =
                prefs.edit();
        // Drop expired ACK entries before recording the new one
        for (String key : prefs.getAll().keySet()) {
            if (!key.startsWith(KEY_ACK_PREFIX)) {
                continue;
            }
            long saved = prefs.getLong(key, 0L);
            if (saved <= 0
                    || now - saved >= ACK_RETENTION_MS) {
                editor.remove(key);
            }
        }
        editor.putLong(
                        KEY_ACK_PREFIX + callPushId, now)
                .apply();
    }

    /**
     * Reads the user id from the app's login certificate; null when the app instance or
     * certificate is absent, which the session checks treat as a change of login.
     */
    private static String currentUserId() {
        return BaseApp.inst()
                        != null
                        && BaseApp.inst().loginCertificate
                        != null
                ? BaseApp.inst().loginCertificate.userID
                : null;
    }

    /**
     * Same source as currentUserId; an empty or null token makes ensureCapability, acknowledgeNow
     * and queryInvitationStatus skip the network.
     */
    private static String currentImToken() {
        return BaseApp.inst()
                        != null
                        && BaseApp.inst().loginCertificate
                        != null
                ? BaseApp.inst().loginCertificate.imToken
                : null;
    }

    /**
     * Keeps only the last six characters for logs, so "user12345678" becomes "***345678"; null,
     * empty or six characters or fewer become "***".
     */
    private static String mask(String value) {
        if (TextUtils.isEmpty(value) || value.length() <= 6) {
            return "***";
        }
        return "***" + value.substring(value.length() - 6);
    }

    /**
     * One private file for both capability and ack keys, opened through the application context so
     * any context passed in resolves to the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(
                        PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reply of the calling_push_capability endpoint; ensureCapability checks accepted and version,
     * while disableCurrentUser reads only accepted.
     */
    public static final class CapabilityData {
        public boolean accepted;
        public int version;
    }

    /**
     * Reply of the push_ack endpoint; only accepted is read.
     */
    public static final class AckData {
        public boolean accepted;
    }

    /**
     * Invitation status reply; expiresAt is compared with System.currentTimeMillis, so it is read
     * as epoch milliseconds.
     */
    public static final class InvitationStatusData {
        public boolean valid;
        public String state;
        public long expiresAt;
    }

    /**
     * Cache entry pairing a result with its absolute expiry time in epoch milliseconds.
     */
    private static final class CachedInvitationStatus {
        final CallInvitationStatusVerifier.Result result;
        final long expiresAt;

        CachedInvitationStatus(
                CallInvitationStatusVerifier.Result result,
                long expiresAt) {
            this.result = result;
            this.expiresAt = expiresAt;
        }
    }
}
