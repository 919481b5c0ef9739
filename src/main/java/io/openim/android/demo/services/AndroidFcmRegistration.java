package io.openim.android.demo.services;

import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import io.openim.android.demo.BuildConfig;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.L;

import java.util.Locale;

/**
 * FCM as one more push provider: Firebase set up from the build's FCM values (no
 * google-services file), its token registered like a vendor's, and its pushes taken only while
 * this installation's FCM token is the one registered for the signed-in user.
 */
public final class AndroidFcmRegistration {
    private static final String TAG = "VendorPush";
    static final String PROVIDER = "fcm";

    private AndroidFcmRegistration() {
    }

    /** Starts Firebase and asks for the token; the build's values must be set. */
    static void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (unset(BuildConfig.FCM_APP_ID) || unset(BuildConfig.FCM_API_KEY)
                || unset(BuildConfig.FCM_PROJECT_ID) || unset(BuildConfig.FCM_SENDER_ID)) {
            PushRegistrationTrace.record(app, PushRegistrationTrace.Provider.FCM,
                    PushRegistrationTrace.Stage.CONFIG_MISSING, null);
            return;
        }
        try {
            if (FirebaseApp.getApps(app).isEmpty()) {
                FirebaseApp.initializeApp(app, new FirebaseOptions.Builder()
                        .setApplicationId(BuildConfig.FCM_APP_ID)
                        .setApiKey(BuildConfig.FCM_API_KEY)
                        .setProjectId(BuildConfig.FCM_PROJECT_ID)
                        .setGcmSenderId(BuildConfig.FCM_SENDER_ID)
                        .build());
            }
            PushRegistrationTrace.record(app, PushRegistrationTrace.Provider.FCM,
                    PushRegistrationTrace.Stage.SDK_REQUEST, null);
            FirebaseMessaging.getInstance().getToken()
                    .addOnSuccessListener(token -> onNewToken(app, token))
                    .addOnFailureListener(error -> PushRegistrationTrace.failure(app,
                            PushRegistrationTrace.Provider.FCM,
                            PushRegistrationTrace.Stage.SDK_FAILURE, error));
        } catch (RuntimeException unavailable) {
            L.w(TAG, "FCM unavailable: " + unavailable.getClass().getSimpleName());
            PushRegistrationTrace.record(app, PushRegistrationTrace.Provider.FCM,
                    PushRegistrationTrace.Stage.GMS_UNAVAILABLE, null);
        }
    }

    public static void onNewToken(Context context, String token) {
        VendorPushHelper.onVendorToken(context, PROVIDER, token, "fcm_callback");
    }

    /** Whether FCM is this installation's registered provider for the signed-in user. */
    public static boolean accepts(Context context) {
        return VendorPushHelper.isEnrolled(context, PROVIDER);
    }

    public static String currentUser() {
        BaseApp app = BaseApp.inst();
        return app == null || app.loginCertificate == null ? null : app.loginCertificate.userID;
    }

    public static String deviceBrand() {
        return Build.BRAND == null ? "" : Build.BRAND.toLowerCase(Locale.ROOT);
    }

    private static boolean unset(String value) {
        return value == null || value.isEmpty() || value.startsWith("YOUR_");
    }
}
