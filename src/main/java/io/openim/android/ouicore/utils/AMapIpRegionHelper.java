/*
 * Resolves an IP address to a short region text in the background and hands it to a callback on
 * the main thread. resolveAsync normalizes the address and answers from a cache of earlier
 * successes. Otherwise it joins a per-address list of waiting callbacks, so concurrent calls for
 * one address share a single lookup thread. That thread asks AMap first, falls back to a second
 * service, caches a non-empty answer and posts it, or null, to every waiting callback. Failures
 * are not cached, so a later call tries again.
 */
package io.openim.android.ouicore.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.ExternalServiceRoute;

import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class AMapIpRegionHelper {

    /**
     * Always invoked on the main thread; the text is null when no region was found.
     */
    public interface Callback {
        void onResolved(String regionText);
    }

    // The stand-in setting moves these calls to the stand-in server (ExternalServiceRoute).
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE).addInterceptor(ExternalServiceRoute.INTERCEPTOR).build();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Map<String, String> REGION_CACHE = new ConcurrentHashMap<>();
    /**
     * A key present here means a lookup for that address is in flight; its list holds the
     * callbacks waiting for it.
     */
    private static final Map<String, List<Callback>> PENDING_CALLBACKS = new ConcurrentHashMap<>();

    private AMapIpRegionHelper() {
    }

    public static void resolveAsync(String rawIp, Callback callback) {
        String ip = normalizeIp(rawIp);
        // Without a web key or a usable address the callback still runs, with null, posted like
        // every other result.
        if (!AMapConfig.hasWebKey() || TextUtils.isEmpty(ip)) {
            dispatch(callback, null);
            return;
        }

        String cachedRegion = REGION_CACHE.get(ip);
        if (!TextUtils.isEmpty(cachedRegion)) {
            dispatch(callback, cachedRegion);
            return;
        }

        boolean needRequest;
        // The check and insert share one lock, so only the first caller for an address starts a
        // thread. A null callback still starts the lookup, which then only fills the cache.
        synchronized (PENDING_CALLBACKS) {
            List<Callback> callbacks = PENDING_CALLBACKS.get(ip);
            needRequest = callbacks == null;
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                PENDING_CALLBACKS.put(ip, callbacks);
            }
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        if (!needRequest) {
            return;
        }

        new Thread(() -> {
            String region = requestRegion(ip);
            if (!TextUtils.isEmpty(region)) {
                // The cache is filled before the pending entry is removed, so a caller arriving
                // after removal gets the cached text instead of a second lookup.
                REGION_CACHE.put(ip, region);
            }

            List<Callback> callbacks;
            synchronized (PENDING_CALLBACKS) {
                callbacks = PENDING_CALLBACKS.remove(ip);
            }
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            MAIN_HANDLER.post(() -> {
                for (Callback pending : callbacks) {
                    // Each callback is isolated, so one that throws does not stop the rest.
                    try {
                        pending.onResolved(region);
                    } catch (Exception ignored) {
                    }
                }
            });
        }, "amap-ip-region").start();
    }

    private static String requestRegion(String ip) {
        String region = requestAMapRegion(ip);
        // An empty AMap answer, including null from any failure, sends the lookup to the second
        // service.
        return TextUtils.isEmpty(region) ? requestDomesticFallbackRegion(ip) : region;
    }

    private static String requestAMapRegion(String ip) {
        try {
            String url = new Uri.Builder()
                    .scheme("https")
                    .authority("restapi.amap.com")
                    .appendPath("v3")
                    .appendPath("ip")
                    .appendQueryParameter("key", "YOUR_AMAP_WEB_KEY")
                    .appendQueryParameter("ip", ip)
                    .appendQueryParameter("output", "JSON")
                    .build()
                    .toString();
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .get()
                    .build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                JSONObject json = JSONObject.parseObject(response.body().string());
                // Only a status of "1" counts as success; anything else, like a failed HTTP call
                // or a missing body, yields null.
                if (json == null || !"1".equals(json.getString("status"))) {
                    return null;
                }
                String province = readArea(json, "province");
                String city = readArea(json, "city");
                // No province gives the city alone, and a missing or equal city gives the
                // province; otherwise both are joined, so Zhejiang and Hangzhou give "Zhejiang
                // Hangzhou".
                if (TextUtils.isEmpty(province)) {
                    return city;
                }
                if (TextUtils.isEmpty(city) || TextUtils.equals(province, city)) {
                    return province;
                }
                return province + " " + city;
            }
        } catch (Exception e) {
            // Network and parse errors are logged and reported as null, not thrown.
            L.e(e.getMessage());
            return null;
        }
    }

    /**
     * Falls back to a second IP lookup service when AMap yields no region.
     */
    private static String requestDomesticFallbackRegion(String ip) {
        try {
            String url = new Uri.Builder()
                    .scheme("https")
                    .authority("whois.pconline.com.cn")
                    .appendPath("ipJson.jsp")
                    .appendQueryParameter("ip", ip)
                    .appendQueryParameter("json", "true")
                    .build()
                    .toString();
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .get()
                    .build();
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                // The body is trimmed before parsing, and any non-empty err field means no answer.
                JSONObject json = JSONObject.parseObject(response.body().string().trim());
                if (json == null || !TextUtils.isEmpty(json.getString("err"))) {
                    return null;
                }
                String province = json.getString("pro");
                String city = json.getString("city");
                if (TextUtils.isEmpty(province)) {
                    // A lone city is trimmed and emptied to null here, while a province is
                    // returned as read.
                    return emptyToNull(city);
                }
                if (TextUtils.isEmpty(city) || TextUtils.equals(province, city)) {
                    return province;
                }
                return province + " " + city;
            }
        } catch (Exception e) {
            L.e(e.getMessage());
            return null;
        }
    }

    private static String emptyToNull(String value) {
        if (TextUtils.isEmpty(value)) return null;
        String trimmed = value.trim();
        return TextUtils.isEmpty(trimmed) ? null : trimmed;
    }

    /**
     * The field may hold a string or a JSON array; for an array only the first element is used,
     * and an empty value or any other type gives null.
     */
    private static String readArea(JSONObject json, String key) {
        Object value = json.get(key);
        if (value instanceof String) {
            String text = ((String) value).trim();
            return TextUtils.isEmpty(text) ? null : text;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (array.isEmpty()) {
                return null;
            }
            String text = array.getString(0);
            return TextUtils.isEmpty(text) ? null : text.trim();
        }
        return null;
    }

    private static String normalizeIp(String rawIp) {
        if (TextUtils.isEmpty(rawIp)) {
            return "";
        }
        String ip = rawIp.trim();
        int comma = ip.indexOf(',');
        if (comma > 0) {
            ip = ip.substring(0, comma).trim();
        }
        if (ip.startsWith("/")) {
            ip = ip.substring(1);
        }
        int lastColon = ip.lastIndexOf(':');
        if (lastColon > 0 && ip.indexOf('.') > 0 && ip.indexOf(':') == lastColon) {
            return ip.substring(0, lastColon);
        }
        return ip;
    }

    private static void dispatch(Callback callback, String regionText) {
        // On these early paths a null callback simply gets nothing.
        if (callback == null) {
            return;
        }
        MAIN_HANDLER.post(() -> callback.onResolved(regionText));
    }
}
