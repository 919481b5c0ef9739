/*
 * Runs update checks off the main thread on one shared executor and posts the outcome to a
 * main-thread callback. checkNow posts the platform and version name as JSON to the chat server's
 * latest-version endpoint and parses the reply with parseLatest. checkAsync keeps a manifest only
 * if it passes isAvailableForClient for the installed package. It saves that manifest in
 * AppUpdateStore, or otherwise clears stored state and reports null. The last-check time is
 * recorded only when the check and the store update raise nothing.
 */
package io.openim.android.demo.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import io.openim.android.demo.BuildConfig;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Fetches the latest-release manifest from the chat server. */
public final class AppUpdateRepository {
    /**
     * Runs on the main thread. error is non-null only when something threw. manifest is null when
     * there is no acceptable update or when checkNow failed.
     */
    public interface Callback {
        void onResult(AppUpdateManifest manifest, Throwable error);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A single thread runs checks one at a time, so their store writes don't interleave.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            .addInterceptor(AppEndpoints.HTTP)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private AppUpdateRepository() {}

    public static void checkAsync(Context context, Callback callback) {
        // The background task keeps only the application context, not the caller's context.
        Context app = context.getApplicationContext();
        EXECUTOR.execute(() -> {
            AppUpdateManifest manifest = null;
            Throwable error = null;
            try {
                manifest = checkNow();
                String packageName = app.getPackageName();
                if (manifest != null && manifest.isAvailableForClient(
                        BuildConfig.VERSION_CODE, packageName)) {
                    AppUpdateStore.saveManifest(app, manifest);
                } else {
                    AppUpdateStore.clearManifest(app);
                    manifest = null;
                }
                AppUpdateStore.setLastCheckAt(app, System.currentTimeMillis());
            } catch (Throwable throwable) {
                error = throwable;
            }
            // Copies into effectively final locals so the posted lambda can capture them.
            AppUpdateManifest result = manifest;
            Throwable failure = error;
            MAIN.post(() -> callback.onResult(result, failure));
        });
    }

    static AppUpdateManifest checkNow() throws IOException {
        Map<String, String> body = new LinkedHashMap<>();
        // The platform always comes from the IM package, whatever package is installed.
        body.put("platform", AppUpdateManifest.updatePlatform(AppUpdateManifest.IM_PACKAGE));
        body.put("version", BuildConfig.VERSION_NAME);
        // The timestamp gives each request its own operationID.
        Request request = new Request.Builder()
                .url(Constants.getChatTokenUrl() + "application/latest_version")
                .header("operationID", "android_update_" + System.currentTimeMillis())
                .post(RequestBody.create(new Gson().toJson(body), JSON))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status or a missing body becomes an IOException with the status code.
            // try-with-resources closes the response either way.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            return AppUpdateManifest.parseLatest(response.body().string());
        }
    }
}
