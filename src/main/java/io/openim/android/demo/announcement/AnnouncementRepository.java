/*
 * Performs the announcement request on one background thread and posts the outcome to the main
 * looper. Any exception becomes a null result: network errors, non-2xx or redirect responses,
 * oversized bodies, bad JSON or a rejected envelope. The callback still runs once on the main
 * thread. The single-thread executor runs requests one at a time.
 */
package io.openim.android.demo.announcement;

import android.os.Handler;
import android.os.Looper;

import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSource;

final class AnnouncementRepository {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * With redirects disabled, a 3xx response is unsuccessful and yields null. Each call is capped
     * at 12 s overall, with 4 s limits for connecting and reading.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            .addInterceptor(AppEndpoints.HTTP)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(12, TimeUnit.SECONDS)
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build();

    interface Callback { void complete(AndroidAnnouncement.Result result); }

    static void fetch(String packageName, long buildCode, Callback callback) {
        IO.execute(() -> {
            AndroidAnnouncement.Result result = null;
            try {
                // An unusable base URL makes HttpUrl.get throw, and that ends as a null result.
                // Query values are encoded by the builder.
                HttpUrl url = HttpUrl.get(Constants.getChatTokenUrl() + "application/android_announcement")
                        .newBuilder()
                        .addQueryParameter("packageName", packageName)
                        .addQueryParameter("buildCode", Long.toString(buildCode))
                        .build();
                Request request = new Request.Builder().url(url).get().build();
                try (Response response = CLIENT.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("Announcement unavailable");
                    }
                    BufferedSource source = response.body().source();
                    // Asks for one byte more than 32 KiB. If more than 32768 bytes are buffered,
                    // the body is rejected. Otherwise the stream ended within the limit, and
                    // readUtf8 returns the whole body.
                    source.request(32 * 1024 + 1L);
                    if (source.buffer().size() > 32 * 1024) {
                        throw new IOException("Announcement too large");
                    }
                    result = AndroidAnnouncement.parse(source.readUtf8());
                }
            } catch (Exception ignored) {
            }
            AndroidAnnouncement.Result finalResult = result;
            // Copied into an effectively final local so the posted lambda can capture it.
            MAIN.post(() -> callback.complete(finalResult));
        });
    }
}
