/*
 * Obtains a device location once or at a repeating interval, preferring the AMap SDK client and
 * falling back to the platform LocationManager when the SDK throws, reports an error, returns
 * nothing, or gives a stale single fix. Each start first calls stop, which bumps
 * requestGeneration. Every SDK or system listener and every posted callback carries the generation
 * it began with, and is dropped once that no longer matches, so an earlier request's results never
 * reach a later caller. A single-shot request tries a recent cached system fix before starting the
 * SDK, and its first accepted result completes the request and releases every source. Callbacks
 * are posted to the main thread.
 */
package io.openim.android.ouicore.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;

import java.util.ArrayList;
import java.util.List;

public final class AMapLocationHelper {
    /**
     * Largest age isRecentFix accepts; for example, a fix taken 45 s ago is rejected.
     */
    private static final long SINGLE_FIX_MAX_AGE_MS = 30_000L;
    /**
     * Floor for continuous intervals: startContinuous with 500 ms runs at 2000 ms.
     */
    private static final long MIN_CONTINUOUS_INTERVAL_MS = 2_000L;
    /**
     * getBestLastKnownLocation skips cached last-known fixes whose accuracy radius is larger than
     * this.
     */
    private static final float CACHED_FIX_MAX_ACCURACY_METERS = 100f;

    public interface Callback {
        void onSuccess(Location location, @Nullable String address);

        void onError(int errorCode, @Nullable String errorInfo);
    }

    /**
     * The SDK listener and both dispatch methods go through this handler, so state checks and
     * callbacks run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Nullable private AMapLocationClient locationClient;
    @Nullable private LocationManager fallbackLocationManager;
    @Nullable private LocationListener fallbackLocationListener;
    /**
     * Incremented by each stop; a request's listeners compare it against the value they captured
     * at start.
     */
    private long requestGeneration;
    /**
     * True once at least one system provider accepted the listener, so a later fallback attempt in
     * the same request returns at once instead of registering again.
     */
    private boolean usingFallback = false;
    /**
     * Set when a single shot delivers its fix or any request delivers an error; isActive then
     * rejects further results of that generation.
     */
    private boolean completed;

    public void requestSingle(Context context, Callback callback) {
        start(context, true, 0L, callback);
    }

    public void startContinuous(
            Context context, long intervalMs, Callback callback) {
        start(context, false, Math.max(intervalMs, MIN_CONTINUOUS_INTERVAL_MS),
                callback);
    }

    /**
     * Also the first step of every start, so starting again cancels the running request.
     */
    public void stop() {
        requestGeneration++;
        completed = true;
        releaseSources();
    }

    /**
     * Clears the field before tearing down; failures from stopLocation and onDestroy are swallowed
     * so teardown always continues.
     */
    private void stopSdk() {
        AMapLocationClient client = locationClient;
        if (client != null) {
            locationClient = null;
            try {
                client.stopLocation();
            } catch (Exception ignored) {
            }
            try {
                client.onDestroy();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Leaves the generation and completed flag untouched; callers that end a request set those
     * themselves.
     */
    private void releaseSources() {
        stopSdk();
        LocationManager manager = fallbackLocationManager;
        LocationListener listener = fallbackLocationListener;
        if (manager != null && listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }
        fallbackLocationListener = null;
        fallbackLocationManager = null;
        // Reset so the next startSystemLocation registers afresh.
        usingFallback = false;
    }

    private void start(
            Context context,
            boolean singleShot,
            long continuousIntervalMs,
            Callback callback) {
        // stop gives the new request a fresh generation, and clearing completed afterwards makes
        // that generation active.
        stop();
        completed = false;
        long generation = requestGeneration;
        Context appContext = context.getApplicationContext();
        if (singleShot) {
            // A single shot tries the system first. A recent cached fix within 100 m completes the
            // request here and the SDK never starts; otherwise the system listener stays
            // registered alongside the SDK.
            startSystemLocation(appContext, true, 0L, callback, generation);
            if (completed) return;
        }
        try {
            // Privacy consent is set before the client is constructed; exceptions here are ignored
            // so construction is still attempted.
            AMapLocationClient.updatePrivacyShow(appContext, true, true);
            AMapLocationClient.updatePrivacyAgree(appContext, true);
        } catch (Exception ignored) {
        }
        try {
            locationClient = new AMapLocationClient(appContext);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // A single shot skips the address and GPS-first, allows the SDK cache and uses a 5 s
            // HTTP timeout; continuous mode asks for the address, prefers GPS and waits up to 10
            // s.
            option.setNeedAddress(!singleShot);
            option.setMockEnable(false);
            option.setLocationCacheEnable(singleShot);
            option.setGpsFirst(!singleShot);
            option.setHttpTimeOut(singleShot ? 5_000L : 10_000L);
            option.setSensorEnable(false);
            if (singleShot) {
                option.setOnceLocation(true);
                option.setOnceLocationLatest(false);
            } else {
                option.setOnceLocation(false);
                option.setInterval(continuousIntervalMs);
            }
            locationClient.setLocationOption(option);
            // SDK results are reposted to the main handler and checked against the captured
            // generation, so results that arrive after stop or a newer start are dropped.
            locationClient.setLocationListener(location -> mainHandler.post(() -> {
                if (!isActive(generation)) return;
                if (location == null) {
                    // A null result, a nonzero error code or, for a single shot, a stale fix all
                    // route to the system fallback, which reports an error only if it cannot
                    // start.
                    startFallbackLocation(appContext, singleShot, continuousIntervalMs,
                            callback, generation, -1, "location null");
                    return;
                }
                if (location.getErrorCode() != 0) {
                    startFallbackLocation(appContext, singleShot, continuousIntervalMs,
                            callback, generation, location.getErrorCode(), location.getErrorInfo());
                    return;
                }
                // A fresh Location has no elapsed-realtime stamp, so isRecentFix judges it by the
                // wall-clock time set below, which is now when the SDK gives no time.
                Location result = new Location("amap");
                result.setLatitude(location.getLatitude());
                result.setLongitude(location.getLongitude());
                result.setAccuracy(location.getAccuracy());
                result.setTime(location.getTime() > 0 ? location.getTime() : System.currentTimeMillis());
                if (singleShot && !isRecentFix(result)) {
                    startFallbackLocation(appContext, true, continuousIntervalMs,
                            callback, generation, -1, "stale or invalid location");
                    return;
                }
                // For a single shot, stopAfter is true, so this first good fix ends the request.
                dispatchSuccess(callback, result, buildAddress(location), singleShot, generation);
            }));
            locationClient.startLocation();
        } catch (Exception e) {
            // A failure to construct or start the client goes straight to the system fallback with
            // code -1 and the exception message.
            startFallbackLocation(appContext, singleShot, continuousIntervalMs, callback,
                    generation, -1, e.getMessage());
        }
    }

    /**
     * Called only from the SDK path. In continuous mode the SDK client keeps running, so both it
     * and the system listener may deliver fixes.
     */
    private void startFallbackLocation(
            Context context,
            boolean singleShot,
            long continuousIntervalMs,
            Callback callback,
            long generation,
            int errorCode,
            @Nullable String errorInfo) {
        if (!isActive(generation)) return;
        L.e("AMapLocation fallback code=" + errorCode);
        // A single shot drops the SDK so only the system listener can answer.
        if (singleShot) stopSdk();
        if (!startSystemLocation(context, singleShot, continuousIntervalMs, callback,
                generation)) {
            // The SDK's code and info reach onError only when no system source could be
            // registered, and that error ends the request.
            dispatchError(callback, errorCode, errorInfo, generation);
        }
    }

    /**
     * Returns true when a system source now serves the request: one was already registered, a
     * cached fix answered a single shot, or a provider accepted the listener. Returns false on
     * missing permission, no manager, no enabled provider or failed registration.
     */
    private boolean startSystemLocation(
            Context context,
            boolean singleShot,
            long continuousIntervalMs,
            Callback callback,
            long generation) {
        if (usingFallback) return true;
        if (!hasLocationPermission(context)) return false;
        try {
            fallbackLocationManager = (LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);
            LocationManager manager = fallbackLocationManager;
            if (manager == null) return false;
            List<String> providers = getEnabledProviders(manager);
            if (providers.isEmpty()) return false;
            Location cached = getBestLastKnownLocation(manager, providers);
            if (cached != null) {
                // In continuous mode a cached fix is delivered at once, and live updates still
                // follow.
                dispatchSuccess(callback, cached, null, singleShot, generation);
                if (singleShot) return true;
            }
            fallbackLocationListener = location -> {
                if (!isActive(generation) || location == null) return;
                // A single shot ignores stale system fixes and keeps waiting.
                if (singleShot && !isRecentFix(location)) return;
                dispatchSuccess(callback, location, null, singleShot, generation);
            };
            for (String provider : providers) {
                try {
                    // A single shot asks for updates as fast as possible with no distance filter;
                    // continuous mode uses the clamped interval and a 20 m minimum move.
                    manager.requestLocationUpdates(
                            provider,
                            singleShot ? 0L : continuousIntervalMs,
                            singleShot ? 0f : 20f,
                            fallbackLocationListener,
                            Looper.getMainLooper());
                    usingFallback = true;
                } catch (Exception ignored) {
                    // Keep every provider that accepts the registration.
                }
            }
        } catch (Exception ignored) {
        }
        return usingFallback;
    }

    private boolean hasLocationPermission(Context context) {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * GPS and network are used when enabled; the passive provider is added only when neither is.
     */
    private List<String> getEnabledProviders(LocationManager manager) {
        List<String> providers = new ArrayList<>();
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        if (providers.isEmpty() && manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
            providers.add(LocationManager.PASSIVE_PROVIDER);
        }
        return providers;
    }

    @Nullable
    private Location getBestLastKnownLocation(
            LocationManager manager, List<String> providers) {
        // For example, a GPS fix 10 s old at 150 m is skipped and a network fix 20 s old at 40 m
        // is kept; among the kept fixes, the one with the latest getTime wins.
        Location best = null;
        for (String provider : providers) {
            try {
                Location candidate = manager.getLastKnownLocation(provider);
                // isRecentFix rejects null first, so the accuracy checks never see a null
                // candidate.
                if (!isRecentFix(candidate)
                        || !candidate.hasAccuracy()
                        || !Float.isFinite(candidate.getAccuracy())
                        || candidate.getAccuracy() < 0f
                        || candidate.getAccuracy() > CACHED_FIX_MAX_ACCURACY_METERS) {
                    continue;
                }
                if (best == null || candidate.getTime() > best.getTime()) {
                    best = candidate;
                }
            } catch (Exception ignored) {
            }
        }
        return best;
    }

    /**
     * Rejects null, non-finite or out-of-range coordinates, then measures age by the monotonic
     * elapsed-realtime clock when the fix carries it, else by wall-clock time.
     */
    private boolean isRecentFix(@Nullable Location location) {
        if (location == null
                || !Double.isFinite(location.getLatitude())
                || !Double.isFinite(location.getLongitude())
                || Math.abs(location.getLatitude()) > 90
                || Math.abs(location.getLongitude()) > 180) {
            return false;
        }
        long ageMs;
        if (location.getElapsedRealtimeNanos() > 0L) {
            ageMs = (SystemClock.elapsedRealtimeNanos()
                    - location.getElapsedRealtimeNanos()) / 1_000_000L;
        } else {
            ageMs = System.currentTimeMillis() - location.getTime();
        }
        // A negative age, from a fix stamped in the future, also fails.
        return ageMs >= 0L && ageMs <= SINGLE_FIX_MAX_AGE_MS;
    }

    @Nullable
    private String buildAddress(AMapLocation location) {
        // Prefers the SDK's full address; otherwise it joins province through POI name with
        // nothing between the parts, returning null if all of them are empty.
        if (!TextUtils.isEmpty(location.getAddress())) return location.getAddress();
        StringBuilder builder = new StringBuilder();
        append(builder, location.getProvince());
        append(builder, location.getCity());
        append(builder, location.getDistrict());
        append(builder, location.getStreet());
        append(builder, location.getStreetNum());
        append(builder, location.getPoiName());
        String address = builder.toString().trim();
        return TextUtils.isEmpty(address) ? null : address;
    }

    private void append(StringBuilder builder, @Nullable String part) {
        if (TextUtils.isEmpty(part)) return;
        builder.append(part);
    }

    private void dispatchSuccess(
            Callback callback,
            Location location,
            @Nullable String address,
            boolean stopAfter,
            long generation) {
        // With stopAfter, all sources are released synchronously before posting, so no second fix
        // can reach the callback.
        if (!isActive(generation)) return;
        if (stopAfter) {
            completed = true;
            releaseSources();
        }
        mainHandler.post(() -> {
            // Only the generation is rechecked, because completed is already true for a single
            // shot whose own success must still run; a stop before the post runs drops it.
            if (generation == requestGeneration) callback.onSuccess(location, address);
        });
    }

    private void dispatchError(
            Callback callback, int errorCode, @Nullable String errorInfo, long generation) {
        // Errors end the request in both single and continuous mode.
        if (!isActive(generation)) return;
        completed = true;
        releaseSources();
        mainHandler.post(() -> {
            if (generation == requestGeneration) callback.onError(errorCode, errorInfo);
        });
    }

    /**
     * Active means the same generation and not yet finished.
     */
    private boolean isActive(long generation) {
        return generation == requestGeneration && !completed;
    }
}
