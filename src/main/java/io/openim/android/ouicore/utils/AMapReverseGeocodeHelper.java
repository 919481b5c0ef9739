/*
 * Resolves coordinates to an address string with a GET to the AMap regeo web service on a
 * background thread, and hands the result to callbacks on the main thread. Successful results go
 * into a process-wide cache keyed by coordinates rounded to five decimals. Concurrent requests for
 * the same key are collected in PENDING_CALLBACKS, so only the first starts a network call and
 * every waiter receives the same answer, which may be null. Without a web key, or at (0,0),
 * nothing is requested.
 */
package io.openim.android.ouicore.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.ExternalServiceRoute;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Reverse-geocodes coordinates through the AMap web API, caching results and sharing in-flight requests. */
public final class AMapReverseGeocodeHelper {
    public interface Callback {
        void onResolved(@Nullable String address);
    }

    // The stand-in setting moves these calls to the stand-in server (ExternalServiceRoute).
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE).addInterceptor(ExternalServiceRoute.INTERCEPTOR).build();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Holds only non-empty addresses; failures are not cached, so a later call retries.
     */
    private static final Map<String, String> ADDRESS_CACHE = new ConcurrentHashMap<>();
    /**
     * Guarded by its own monitor on both add and remove, so a caller either joins the list before
     * the worker removes it or starts a new request.
     */
    private static final Map<String, List<Callback>> PENDING_CALLBACKS =
            new ConcurrentHashMap<>();

    private AMapReverseGeocodeHelper() {
    }

    public static boolean hasWebKey() {
        return AMapConfig.hasWebKey();
    }

    /**
     * Five decimals is about a metre. For example, 39.904211, 116.407394 gives
     * "39.90421:116.40739", a key that nearby points share.
     */
    public static String buildCacheKey(double latitude, double longitude) {
        return String.format(Locale.US, "%.5f:%.5f", latitude, longitude);
    }

    @Nullable
    public static String getCachedAddress(double latitude, double longitude) {
        // (0,0) is treated as no location.
        if (!hasWebKey() || (latitude == 0d && longitude == 0d)) return null;
        return ADDRESS_CACHE.get(buildCacheKey(latitude, longitude));
    }

    public static void resolveAsync(
            double latitude, double longitude, @Nullable Callback callback) {
        if (!hasWebKey() || (latitude == 0d && longitude == 0d)) {
            // Even the empty answer is posted, so callers always get the callback asynchronously
            // on the main thread.
            if (callback != null) MAIN_HANDLER.post(() -> callback.onResolved(null));
            return;
        }
        String key = buildCacheKey(latitude, longitude);
        String cached = ADDRESS_CACHE.get(key);
        if (!TextUtils.isEmpty(cached)) {
            if (callback != null) MAIN_HANDLER.post(() -> callback.onResolved(cached));
            return;
        }
        boolean firstRequest;
        synchronized (PENDING_CALLBACKS) {
            List<Callback> listeners = PENDING_CALLBACKS.get(key);
            firstRequest = listeners == null;
            if (listeners == null) {
                listeners = new ArrayList<>();
                PENDING_CALLBACKS.put(key, listeners);
            }
            // A null callback still creates the entry and triggers the request, so it works as a
            // prefetch into the cache.
            if (callback != null) listeners.add(callback);
        }
        if (!firstRequest) return;

        new Thread(() -> {
            String address = requestAddress(latitude, longitude);
            if (!TextUtils.isEmpty(address)) ADDRESS_CACHE.put(key, address);
            List<Callback> listeners;
            synchronized (PENDING_CALLBACKS) {
                listeners = PENDING_CALLBACKS.remove(key);
            }
            if (listeners == null || listeners.isEmpty()) return;
            MAIN_HANDLER.post(() -> {
                for (Callback listener : listeners) {
                    try {
                        listener.onResolved(address);
                    } catch (Exception ignored) {
                        // One failing callback must not block the others.
                    }
                }
            });
        }).start();
    }

    @Nullable
    private static String requestAddress(double latitude, double longitude) {
        try {
            // The service takes longitude first, so 39.9042, 116.4074 becomes
            // "116.407400,39.904200".
            String location = String.format(Locale.US, "%.6f,%.6f",
                    longitude, latitude);
            String url = new Uri.Builder()
                    .scheme("https")
                    .authority("restapi.amap.com")
                    .appendPath("v3")
                    .appendPath("geocode")
                    .appendPath("regeo")
                    .appendQueryParameter("key", "YOUR_AMAP_WEB_KEY")
                    .appendQueryParameter("location", location)
                    .appendQueryParameter("extensions", "base")
                    .appendQueryParameter("radius", "200")
                    .appendQueryParameter("roadlevel", "0")
                    .build()
                    .toString();
            Request request = new Request.Builder().url(url).get().build();
            // Runs synchronously on the worker thread. A non-2xx status, a missing body or a
            // missing regeocode yields null, and any exception is logged and yields null.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;
                JSONObject root = JSONObject.parseObject(response.body().string());
                if (root == null) return null;
                JSONObject regeocode = root.getJSONObject("regeocode");
                if (regeocode == null) return null;
                // Where the service has no address it answers an empty array, not a string.
                Object address = regeocode.get("formatted_address");
                return address instanceof String ? (String) address : null;
            }
        } catch (Exception e) {
            L.e(e.getMessage());
            return null;
        }
    }
}
