package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.heytap.msp.push.HeytapPushManager;
import com.hihonor.push.sdk.HonorPushClient;
import com.huawei.hms.aaid.HmsInstanceId;
import com.meizu.cloud.pushsdk.PushManager;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import io.openim.android.demo.BuildConfig;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

/**
 * The device's push token and its registration with the IM server for the signed-in session.
 * Each vendor callback hands its token here; the token is registered once per session and
 * installation (PushRegistrationGate), requests run one at a time and repeats coalesce
 * (PushRegistrationRecovery), and a failed registration is retried by VendorPushTokenSyncWorker.
 */
public final class VendorPushHelper {
    private static final String TAG = "VendorPush";
    private static final String PREFS = "vendor_push_v1";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_TOKEN = "token";
    private static final String SYNC_WORK = "vendor_push_token_sync";

    private static final PushRegistrationGate GATE = new PushRegistrationGate();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "vendor-push-registration");
        thread.setDaemon(true);
        return thread;
    });
    private static final PushRegistrationRecovery RECOVERY = new PushRegistrationRecovery(EXECUTOR);

    public enum SyncResult { SYNCED, SKIPPED, REJECTED, RETRY }

    private VendorPushHelper() {
    }

    /**
     * Starts the push SDK of this device's brand (elsewhere FCM), whose token comes back through
     * the app's vendor service, receiver or callback (Huawei's as getToken's answer), then
     * registers a token kept from before for the current session.
     */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        String provider = deviceProvider();
        PushRegistrationTrace.Provider traced = PushRegistrationTrace.provider(provider);
        PushRegistrationTrace.record(app, traced, PushRegistrationTrace.Stage.SDK_REQUEST, null);
        switch (provider) {
            case "huawei":
                // getToken blocks; an empty answer means the token comes to HuaweiPushService.
                EXECUTOR.execute(() -> {
                    String token = HmsInstanceId.getInstance(app)
                            .getToken(BuildConfig.HUAWEI_APP_ID, "HCM");
                    if (!TextUtils.isEmpty(token)) onVendorToken(app, provider, token, "huawei_get_token");
                });
                break;
            case "honor":
                HonorPushClient.getInstance().init(app, true);
                break;
            case "xiaomi":
                MiPushClient.registerPush(app, BuildConfig.XIAOMI_APP_ID, BuildConfig.XIAOMI_APP_KEY);
                break;
            case "meizu":
                PushManager.register(app, BuildConfig.MEIZU_APP_ID, BuildConfig.MEIZU_APP_KEY);
                break;
            case "vivo":
                PushClient.getInstance(app).initialize();
                PushClient.getInstance(app).turnOnPush(state -> {
                    if (state != 0) {
                        PushRegistrationTrace.record(app, traced,
                                PushRegistrationTrace.Stage.SDK_FAILURE, (long) state);
                    }
                });
                break;
            case "oppo":
                HeytapPushManager.register(app, BuildConfig.OPPO_APP_KEY,
                        BuildConfig.OPPO_APP_SECRET, new OppoPushCallback(app));
                break;
            default:
                AndroidFcmRegistration.initialize(app);
        }
        sync(app);
    }

    public static void onVendorToken(Context context, String provider, String token, String source) {
        Context app = context.getApplicationContext();
        PushRegistrationTrace.Provider traced = PushRegistrationTrace.provider(provider);
        if (TextUtils.isEmpty(token) || token.trim().isEmpty()) {
            PushRegistrationTrace.record(app, traced, PushRegistrationTrace.Stage.TOKEN_EMPTY, null);
            return;
        }
        PushRegistrationTrace.record(app, traced, PushRegistrationTrace.Stage.TOKEN_READY, null);
        L.i(TAG, "token ready provider=" + provider + " source=" + source);
        prefs(app).edit().putString(KEY_PROVIDER, provider).putString(KEY_TOKEN, token.trim()).apply();
        MessagePushPresentationHelper.onPushTokenReady(app, token);
        sync(app);
    }

    /** Registers the token for the current session unless that is done or under way. */
    public static void sync(Context context) {
        Context app = context.getApplicationContext();
        String session = currentSession();
        String binding = PushRegistrationGate.binding(session, installation(app));
        if (!GATE.update(session, binding) || GATE.confirmed(binding)) return;
        RECOVERY.request(binding, System.currentTimeMillis(), () -> {
            if (register(app) == SyncResult.RETRY) schedule(app, session);
        });
    }

    /** The signed-in IM session of this build, hashed; "" when nobody is signed in. */
    public static String currentSession() {
        BaseApp base = BaseApp.inst();
        LoginCertificate certificate = base == null ? null : base.loginCertificate;
        if (certificate == null || TextUtils.isEmpty(certificate.userID)
                || TextUtils.isEmpty(certificate.imToken)) {
            return "";
        }
        return PushRegistrationGate.session(certificate.userID + ":" + certificate.imToken,
                BuildConfig.APPLICATION_ID + ":" + BuildConfig.VERSION_CODE);
    }

    /** Run by VendorPushTokenSyncWorker off the main thread. */
    public static SyncResult performScheduledSync(Context context) {
        Context app = context.getApplicationContext();
        String session = currentSession();
        String binding = PushRegistrationGate.binding(session, installation(app));
        if (!GATE.update(session, binding)) return SyncResult.SKIPPED;
        if (GATE.confirmed(binding)) return SyncResult.SYNCED;
        return register(app);
    }

    /** Whether the provider's token is the one registered for the current session. */
    static boolean isEnrolled(Context context, String provider) {
        Context app = context.getApplicationContext();
        return provider.equals(prefs(app).getString(KEY_PROVIDER, null))
                && GATE.confirmed(PushRegistrationGate.binding(currentSession(), installation(app)));
    }

    private static SyncResult register(Context context) {
        PushRegistrationGate.Attempt attempt = GATE.start();
        if (attempt == null) return SyncResult.SKIPPED;
        SharedPreferences prefs = prefs(context);
        String provider = prefs.getString(KEY_PROVIDER, null);
        String pushToken = prefs.getString(KEY_TOKEN, null);
        PushRegistrationTrace.Provider traced = PushRegistrationTrace.provider(provider);
        try {
            LoginCertificate certificate = BaseApp.inst().loginCertificate;
            String applicationId = context.getPackageName();
            if (!VendorPushRequest.IM.equals(applicationId)
                    && !VendorPushRequest.LEGACY.equals(applicationId)) {
                PushRegistrationTrace.record(context, traced,
                        PushRegistrationTrace.Stage.UNSUPPORTED, null);
                return SyncResult.SKIPPED;
            }
            PushRegistrationTrace.record(context, traced,
                    PushRegistrationTrace.Stage.ENROLL_REQUEST, null);
            // The certificate carries no expiry here, so none is sent (0).
            String response = N.API(NiService.class).CommNI(
                            Constants.getImApiUrl() + VendorPushRequest.path(applicationId),
                            certificate.imToken,
                            VendorPushRequest.body(applicationId, certificate.userID, pushToken, 0L)
                                    .buildJsonBody())
                    .map(ResponseBody::string)
                    .timeout(10, TimeUnit.SECONDS)
                    .blockingFirst();
            if (!PushRegistrationResponse.accepted(response)) {
                PushRegistrationTrace.record(context, traced,
                        PushRegistrationTrace.Stage.ENROLL_REJECTED,
                        PushRegistrationTrace.responseCode(response));
                return SyncResult.REJECTED;
            }
            if (!GATE.confirm(attempt)) return SyncResult.SKIPPED;
            PushRegistrationTrace.record(context, traced,
                    PushRegistrationTrace.Stage.ENROLL_ACCEPTED, null);
            L.i(TAG, "token registered provider=" + provider);
            CallingPushAckHelper.ensureCapability(context, pushToken, false);
            VivoVoipRegistration.ensure(context, installation(context));
            return SyncResult.SYNCED;
        } catch (RuntimeException error) {
            PushRegistrationTrace.failure(context, traced,
                    PushRegistrationTrace.Stage.ENROLL_FAILURE, error);
            L.w(TAG, "token registration failed: " + error.getClass().getSimpleName());
            return SyncResult.RETRY;
        } finally {
            GATE.finish(attempt);
        }
    }

    /** Retries the registration later, while the session it was for is still current. */
    private static void schedule(Context context, String session) {
        try {
            WorkManager.getInstance(context).enqueueUniqueWork(SYNC_WORK,
                    ExistingWorkPolicy.REPLACE,
                    new OneTimeWorkRequest.Builder(VendorPushTokenSyncWorker.class)
                            .setInputData(new Data.Builder()
                                    .putString("registration_session", session).build())
                            .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                            .setInitialDelay(30, TimeUnit.SECONDS)
                            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                            .build());
        } catch (RuntimeException unavailable) {
            L.w(TAG, "token sync not scheduled: " + unavailable.getClass().getSimpleName());
        }
    }

    /** The provider and its token, as the registration binds them; "" before any token. */
    private static String installation(Context context) {
        SharedPreferences prefs = prefs(context);
        String provider = prefs.getString(KEY_PROVIDER, null);
        String token = prefs.getString(KEY_TOKEN, null);
        return TextUtils.isEmpty(provider) || TextUtils.isEmpty(token) ? "" : provider + ":" + token;
    }

    /** The push service of this device's brand; FCM where the brand has none. */
    private static String deviceProvider() {
        String brand = (Build.BRAND + " " + Build.MANUFACTURER).toLowerCase(Locale.ROOT);
        if (brand.contains("huawei")) return "huawei";
        if (brand.contains("honor")) return "honor";
        if (brand.contains("xiaomi") || brand.contains("redmi")) return "xiaomi";
        if (brand.contains("oppo") || brand.contains("realme") || brand.contains("oneplus")) {
            return "oppo";
        }
        if (brand.contains("vivo") || brand.contains("iqoo")) return "vivo";
        if (brand.contains("meizu")) return "meizu";
        return AndroidFcmRegistration.PROVIDER;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
