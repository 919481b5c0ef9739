/*
 * Reports the app's foreground or background state to the IM server's app-state endpoint. When the
 * server accepts a report, the acceptance is kept in private preferences, so callers can hide
 * background local notifications for up to 24 hours. Lifecycle callbacks set the foreground flag
 * and the push token. Each report takes a fresh value from a shared sequence counter, and a queued
 * or finished report is dropped if the sequence, user, IM token or push token has changed since.
 * While the app is in the foreground, a main-thread heartbeat reports again every 20 seconds.
 * Messages shown in the foreground are acknowledged to the server at most once per two-minute
 * window per message key.
 */
package io.openim.android.demo.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import io.openim.android.demo.BuildConfig;
import io.openim.android.demo.repository.OpenIMService;
import io.openim.android.demo.utils.DeviceIdUtil;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.Message;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Android delivery agreement v1.
 */
public final class MessagePushPresentationHelper {
    /**
     * Used for L.w warnings; the health lines use the "PushHealth" tag through Log instead.
     */
    private static final String TAG = "MessagePushState";
    /**
     * Sent in every state request, and required back in both the state response and the delivery
     * policy.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * clearLocalState wipes this whole file, so every key below lives and dies together.
     */
    private static final String PREFS_NAME = "message_push_presentation_v1";
    private static final String KEY_ACCEPTED = "accepted";
    private static final String KEY_ACCEPTED_USER = "accepted_user";
    private static final String KEY_ACCEPTED_PUSH_TOKEN = "accepted_push_token";
    private static final String KEY_ACCEPTED_AT = "accepted_at";
    private static final String KEY_DELIVERY_POLICY_ACCEPTED = "delivery_policy_accepted";
    private static final String KEY_CALL_INVITATION_STATUS_PATH = "call_invitation_status_path";
    /**
     * Used as the fallback path and is also the only path that isSupported accepts.
     */
    private static final String DEFAULT_CALL_INVITATION_STATUS_PATH = "/msg/calling/invitation_status";
    private static final long HEARTBEAT_MS = TimeUnit.SECONDS.toMillis(20);
    /**
     * An acceptance stored at time T stops suppressing notifications once 24 hours have passed
     * since T.
     */
    private static final long ACCEPTANCE_TTL_MS = TimeUnit.HOURS.toMillis(24);
    private static final long ACK_DEDUP_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * Fixed for the life of the process: a random UUID with its hyphens removed, giving 32 hex
     * characters sent with each state report.
     */
    private static final String SESSION_ID = UUID.randomUUID().toString().replace("-", "");
    /**
     * Incremented by each report and by clearLocalState; a report goes on only while its own value
     * is still the latest.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Acknowledgement requests go through one thread in submission order. The daemon flag lets
     * this thread end with the process.
     */
    private static final ExecutorService NETWORK_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "message-push-presentation");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Foreground state reports, including heartbeats, queue here.
     */
    private static final ExecutorService STATE_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "message-push-app-state");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Maps a message key to the time of its last acknowledgement attempt in milliseconds. Failed
     * attempts remove their entry so the message can be retried.
     */
    private static final Map<String, Long> ACKED_MESSAGES = new ConcurrentHashMap<>();
    /**
     * Background reports get their own thread, so they never wait behind queued foreground
     * reports.
     */
    private static final ExecutorService BACKGROUND_STATE_EXECUTOR =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "message-push-background-state");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Set by onPushTokenReady and cleared by clearLocalState; no report is sent while it is empty.
     */
    private static volatile String currentPushToken;
    private static volatile boolean foreground;

    /**
     * Reschedules itself only while the foreground flag is set, so a beat running after
     * onBackground ends the chain.
     */
    private static final Runnable HEARTBEAT = new Runnable() {
        @Override
        public void run() {
            if (!foreground) {
                return;
            }
            reportStateAsync(BaseApp.inst(), "foreground");
            MAIN_HANDLER.postDelayed(this, HEARTBEAT_MS);
        }
    };

    private MessagePushPresentationHelper() {
    }

    /**
     * Reports the state that matches the current presentation, so a new token is sent with the
     * right state.
     */
    public static void onPushTokenReady(Context context, String token) {
        currentPushToken = token.trim();
        reportStateAsync(context, isAppBackground() ? "background" : "foreground");
    }

    public static void onForeground(Context context) {
        foreground = true;
        Log.i("PushHealth", "notification visibility=foreground");
        // Removing first means repeated onForeground calls leave only one pending heartbeat, 20
        // seconds out.
        MAIN_HANDLER.removeCallbacks(HEARTBEAT);
        reportStateAsync(context, "foreground");
        MAIN_HANDLER.postDelayed(HEARTBEAT, HEARTBEAT_MS);
    }

    public static void onBackground(Context context) {
        foreground = false;
        Log.i("PushHealth", "notification visibility=background");
        // No heartbeat is reposted here, so the periodic foreground reports stop.
        MAIN_HANDLER.removeCallbacks(HEARTBEAT);
        reportStateAsync(context, "background");
    }

    /**
     * True only when an accepted report exists for the same logged-in user and the same non-empty
     * push token, made less than 24 hours ago. A new push token therefore returns false until a
     * report sent with it has been accepted.
     */
    public static boolean shouldSuppressBackgroundLocalNotification(Context context) {
        SharedPreferences prefs = prefs(context);
        String userID = currentUserId();
        long acceptedAt = prefs.getLong(KEY_ACCEPTED_AT, 0L);
        return prefs.getBoolean(KEY_ACCEPTED, false) && !TextUtils.isEmpty(userID)
                && TextUtils.equals(userID, prefs.getString(KEY_ACCEPTED_USER, null))
                && !TextUtils.isEmpty(currentPushToken)
                && TextUtils.equals(currentPushToken, prefs.getString(KEY_ACCEPTED_PUSH_TOKEN, null))
                && acceptedAt > 0
                && System.currentTimeMillis() - acceptedAt < ACCEPTANCE_TTL_MS;
    }

    /**
     * Three stages: a main-thread check for a resumed activity, a next-frame check for window
     * focus, then a request on the network thread. Each stage checks again that the login and
     * presentation generation are unchanged.
     */
    public static void acknowledgeForegroundMessage(Context context, Message message) {
        if (isAppBackground()) {
            return;
        }
        if (!shouldSuppressBackgroundLocalNotification(context)
                || IMUtil.isSignalingMsg(message)) {
            return;
        }
        String userID = currentUserId();
        // Messages sent by the current user are never acknowledged.
        if (TextUtils.isEmpty(userID) || TextUtils.equals(userID, message.getSendID())) {
            return;
        }
        String clientMsgId = trim(message.getClientMsgID());
        String serverMsgId = trim(message.getServerMsgID());
        // The client message ID is preferred and the server ID is the fallback. Keys that are
        // empty or over 256 characters are skipped.
        String key = !TextUtils.isEmpty(clientMsgId) ? clientMsgId : serverMsgId;
        if (TextUtils.isEmpty(key) || key.length() > 256) {
            return;
        }
        long now = System.currentTimeMillis();
        // putIfAbsent returns the earlier time. An attempt 60 seconds ago (60000 < 120000) stops
        // here; one 3 minutes ago falls through, and put overwrites it with now.
        Long previous = ACKED_MESSAGES.putIfAbsent(key, now);
        if (previous != null && now - previous < ACK_DEDUP_MS) {
            return;
        }
        ACKED_MESSAGES.put(key, now);
        // Prunes entries aged two minutes or more, keeping the map bounded.
        ACKED_MESSAGES.entrySet().removeIf(entry -> now - entry.getValue() >= ACK_DEDUP_MS);
        // Generation and token are captured now so that the later stages can tell if a logout,
        // login or presentation change happened in between.
        long generation = BaseApp.inst().messagePresentation.snapshot();
        String token = currentImToken();
        MAIN_HANDLER.post(() -> {
            Activity activity = ActivityManager.currentResumedActivity();
            if (activity == null || !canAcknowledge(generation, userID, token)) {
                // The two-argument remove deletes the entry only if it still holds this attempt's
                // timestamp, so a newer attempt's entry survives.
                ACKED_MESSAGES.remove(key, now);
                return;
            }
            // Waiting for the next animation frame and then requiring window focus limits
            // acknowledgements to messages on a visible, focused window.
            activity.getWindow().getDecorView().postOnAnimation(() -> {
                if (!activity.hasWindowFocus()
                        || !canAcknowledge(generation, userID, token)) {
                    ACKED_MESSAGES.remove(key, now);
                    return;
                }
                NETWORK_EXECUTOR.execute(() -> {
                    if (!canAcknowledge(generation, userID, token)
                            || !acknowledgeNow(clientMsgId, serverMsgId, token)) {
                        ACKED_MESSAGES.remove(key, now);
                    }
                });
            });
        });
    }

    /**
     * True only if the app instance exists, the presentation generation is unchanged, the token is
     * non-empty, and both user and token still match the current login.
     */
    private static boolean canAcknowledge(long generation, String userID, String token) {
        return BaseApp.inst() != null
                && BaseApp.inst().messagePresentation.isCurrent(generation)
                && !TextUtils.isEmpty(token)
                && TextUtils.equals(userID, currentUserId())
                && TextUtils.equals(token, currentImToken());
    }

    /**
     * Blocks the calling thread for up to five seconds. Local state is cleared on every path.
     * Returns true when there is no IM token, or when the server accepted the disable request.
     */
    public static boolean disableCurrentUser(Context context) {
        String token = currentImToken();
        if (TextUtils.isEmpty(token)) {
            clearLocalState(context);
            return true;
        }
        try {
            StateData result = N.API(NiService.class).CommNI(Constants.getImApiUrl() + "/third/app_state", token,
                            new Parameter()
                                    .add("version", PROTOCOL_VERSION)
                                    .add("enabled", false)
                                    .add("clientBuild", BuildConfig.VERSION_CODE)
                                    .buildJsonBody())
                    .map(OpenIMService.turn(StateData.class))
                    .timeout(5, TimeUnit.SECONDS)
                    .blockingFirst();
            // A null response counts as not accepted.
            boolean accepted = result != null && result.accepted;
            clearLocalState(context);
            return accepted;
        } catch (Throwable throwable) {
            L.w(TAG, "state disable failed: " + throwable.getClass().getSimpleName());
            clearLocalState(context);
            return false;
        }
    }

    /**
     * Bumping the sequence makes any queued or in-flight report discard itself. Clearing the
     * preferences removes the acceptance, the policy flag and the stored path.
     */
    public static void clearLocalState(Context context) {
        SEQUENCE.incrementAndGet();
        foreground = false;
        currentPushToken = null;
        MAIN_HANDLER.removeCallbacks(HEARTBEAT);
        ACKED_MESSAGES.clear();
        prefs(context).edit().clear().apply();
    }

    /**
     * The default is returned unless the last accepted report carried a supported delivery policy.
     */
    public static String getCallInvitationStatusPath(Context context) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.getBoolean(KEY_DELIVERY_POLICY_ACCEPTED, false)) {
            return DEFAULT_CALL_INVITATION_STATUS_PATH;
        }
        String value = prefs.getString(KEY_CALL_INVITATION_STATUS_PATH, DEFAULT_CALL_INVITATION_STATUS_PATH);
        return !TextUtils.isEmpty(value) ? value : DEFAULT_CALL_INVITATION_STATUS_PATH;
    }

    /**
     * User, tokens and sequence are captured on the caller's thread. For example, onForeground
     * takes 5 and then onBackground takes 6; the queued foreground task sees 5 ≠ 6 and returns.
     */
    private static void reportStateAsync(Context context, String state) {
        if (context == null || TextUtils.isEmpty(currentPushToken)) {
            return;
        }
        long sequence = SEQUENCE.incrementAndGet();
        // The queued task holds only the application context, not the caller's context.
        Context appContext = context.getApplicationContext();
        String userID = currentUserId();
        String token = currentImToken();
        String pushToken = currentPushToken;
        ExecutorService executor = "background".equals(state)
                ? BACKGROUND_STATE_EXECUTOR
                : STATE_EXECUTOR;
        // Used only to log how long the task waited in its queue.
        long queuedAt = SystemClock.elapsedRealtime();
        executor.execute(() -> {
            if (sequence != SEQUENCE.get()
                    || !TextUtils.equals(userID, currentUserId())
                    || !TextUtils.equals(token, currentImToken())
                    || !TextUtils.equals(pushToken, currentPushToken)) {
                return;
            }
            Log.i("PushHealth", "app state dispatch state=" + state
                    + " queueMs=" + (SystemClock.elapsedRealtime() - queuedAt));
            reportState(appContext, state, sequence, userID, token, pushToken);
        });
    }

    private static void reportState(Context context,
                                    String state,
                                    long sequence,
                                    String userID,
                                    String token,
                                    String pushToken) {
        // All three values are required; a logged-out or tokenless report returns without any
        // request.
        if (TextUtils.isEmpty(userID) || TextUtils.isEmpty(token) || TextUtils.isEmpty(pushToken)) {
            return;
        }
        try {
            StateData result = N.API(NiService.class).CommNI(Constants.getImApiUrl() + "/third/app_state", token,
                            new Parameter()
                                    .add("version", PROTOCOL_VERSION)
                                    .add("enabled", true)
                                    .add("state", state)
                                    .add("sessionID", SESSION_ID)
                                    .add("sequence", sequence)
                                    .add("deviceID", DeviceIdUtil.getDeviceID())
                                    .add("clientBuild", BuildConfig.VERSION_CODE)
                                    .buildJsonBody())
                    .map(OpenIMService.turn(StateData.class))
                    .timeout(5, TimeUnit.SECONDS)
                    .blockingFirst();
            // Checked again after the blocking call, so a response that arrives after a newer
            // report, a logout or clearLocalState cannot overwrite the stored acceptance.
            if (sequence != SEQUENCE.get()
                    || !TextUtils.equals(userID, currentUserId())
                    || !TextUtils.equals(token, currentImToken())
                    || !TextUtils.equals(pushToken, currentPushToken)) {
                return;
            }
            // Acceptance needs both the accepted flag and a matching protocol version; anything
            // else is only logged.
            if (result != null && result.accepted && result.version == PROTOCOL_VERSION) {
                Log.i("PushHealth", "app state accepted state=" + state
                        + " applied=" + result.applied
                        + " sequence=" + sequence);
                SharedPreferences.Editor editor = prefs(context).edit()
                        .putBoolean(KEY_ACCEPTED, true)
                        .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
                        .putString(KEY_ACCEPTED_USER, userID)
                        .putString(KEY_ACCEPTED_PUSH_TOKEN, pushToken);
                // The policy flag and path are stored only for a supported policy. Otherwise the
                // path key is removed, so getCallInvitationStatusPath returns the default.
                boolean deliveryPolicyAccepted = result.deliveryPolicy != null
                        && result.deliveryPolicy.isSupported();
                editor.putBoolean(KEY_DELIVERY_POLICY_ACCEPTED, deliveryPolicyAccepted);
                if (deliveryPolicyAccepted) {
                    editor.putString(KEY_CALL_INVITATION_STATUS_PATH,
                            result.deliveryPolicy.callInvitationStatusPath);
                } else {
                    editor.remove(KEY_CALL_INVITATION_STATUS_PATH);
                }
                editor.apply();
                Log.i("PushHealth", "delivery policy accepted=" + deliveryPolicyAccepted);
            } else {
                Log.w("PushHealth", "app state rejected state=" + state
                        + " responsePresent=" + (result != null)
                        + " accepted=" + (result != null && result.accepted)
                        + " version=" + (result != null ? result.version : 0));
            }
        } catch (Throwable throwable) {
            // On failure only the exception class is logged, and any earlier stored acceptance is
            // left as it was.
            Log.e("PushHealth", "app state report failed state=" + state
                    + " error=" + throwable.getClass().getSimpleName());
            L.w(TAG, "state report failed: " + throwable.getClass().getSimpleName());
        }
    }

    /**
     * Sends whichever message IDs are non-empty, waits up to two seconds, and returns true only
     * when the server reports accepted.
     */
    private static boolean acknowledgeNow(String clientMsgId, String serverMsgId, String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        try {
            Parameter parameter = new Parameter();
            if (!TextUtils.isEmpty(clientMsgId)) {
                parameter.add("clientMsgID", clientMsgId);
            }
            if (!TextUtils.isEmpty(serverMsgId)) {
                parameter.add("serverMsgID", serverMsgId);
            }
            AckData result = N.API(NiService.class).CommNI(
                            Constants.getImApiUrl() + "/msg/notification/presentation_ack", token,
                            parameter.buildJsonBody())
                    .map(OpenIMService.turn(AckData.class))
                    .timeout(2, TimeUnit.SECONDS)
                    .blockingFirst();
            Log.i("PushHealth", "foreground presentation ACK accepted="
                    + (result != null && result.accepted));
            return result != null && result.accepted;
        } catch (Throwable throwable) {
            L.w(TAG, "presentation ACK failed: " + throwable.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * A missing app instance, or any exception from the presentation check, counts as background.
     */
    private static boolean isAppBackground() {
        try {
            return BaseApp.inst() == null || !BaseApp.inst().messagePresentation.isForeground();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Null whenever there is no app instance or login certificate.
     */
    private static String currentUserId() {
        return BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? BaseApp.inst().loginCertificate.userID : null;
    }

    private static String currentImToken() {
        return BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? BaseApp.inst().loginCertificate.imToken : null;
    }

    private static String trim(String value) {
        return value == null ? null : value.trim();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Response shape for the app-state endpoint, mapped through OpenIMService.turn.
     */
    public static final class StateData {
        public boolean accepted;
        public boolean applied;
        public int version;
        public BackgroundDeliveryPolicy deliveryPolicy;
    }

    public static final class BackgroundDeliveryPolicy {
        public int version;
        public String connectionMode;
        public String heartbeatOwner;
        public String recoverySync;
        public String backgroundNotificationOwner;
        public String presentationAckMode;
        public List<String> dedupeMessageIDOrder;
        public String callInvitationStatusPath;

        /**
         * Every field must match exactly. In the owner clause, && binds tighter than ||, so
         * "vendor_push" passes on its own, while "fcm" passes only on a primary FCM brand device.
         */
        public boolean isSupported() {
            return version == PROTOCOL_VERSION
                    && TextUtils.equals("reuse_openim_websocket", connectionMode)
                    && TextUtils.equals("openim_sdk", heartbeatOwner)
                    && TextUtils.equals("openim_sequence", recoverySync)
                    && (TextUtils.equals("vendor_push", backgroundNotificationOwner)
                    || TextUtils.equals("fcm", backgroundNotificationOwner)
                    && AndroidFcmPolicy.isPrimaryBrand(AndroidFcmRegistration.deviceBrand()))
                    && TextUtils.equals("foreground_only", presentationAckMode)
                    && dedupeMessageIDOrder != null
                    && dedupeMessageIDOrder.size() == 2
                    && TextUtils.equals("clientMsgID", dedupeMessageIDOrder.get(0))
                    && TextUtils.equals("serverMsgID", dedupeMessageIDOrder.get(1))
                    && TextUtils.equals(DEFAULT_CALL_INVITATION_STATUS_PATH,
                    callInvitationStatusPath);
        }
    }

    public static final class AckData {
        public boolean accepted;
    }
}
