/*
 * Reads the AMap key constants and builds a static map image URL for a coordinate, plus a fixed
 * six-decimal text form of a coordinate.
 */
package io.openim.android.ouicore.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Locale;

public final class AMapConfig {

    public static final double DEFAULT_LATITUDE = 31.230416d;
    public static final double DEFAULT_LONGITUDE = 121.473701d;

    private AMapConfig() {
    }

    public static boolean hasAndroidKey() {
        return !TextUtils.isEmpty("YOUR_AMAP_ANDROID_KEY");
    }

    public static boolean hasWebKey() {
        return !TextUtils.isEmpty("YOUR_AMAP_WEB_KEY");
    }

    public static boolean isConfigured() {
        return hasAndroidKey() && hasWebKey();
    }

    public static String buildStaticMapUrl(double latitude, double longitude, int width,
                                           int height, int zoom) {
        // A missing web key or a point of exactly 0,0 yields an empty string instead of a URL.
        if (!hasWebKey() || (latitude == 0d && longitude == 0d)) {
            return "";
        }
        // Size is clamped to 200..1024 and zoom to 3..18, so a width of 100 becomes 200 and 2000
        // becomes 1024.
        int safeWidth = Math.max(200, Math.min(width, 1024));
        int safeHeight = Math.max(200, Math.min(height, 1024));
        int safeZoom = Math.max(3, Math.min(zoom, 18));
        // Longitude comes first, with six decimals and Locale.US so the separator is always a dot;
        // latitude 31.2 and longitude 121.4 give "121.400000,31.200000".
        String location = String.format(Locale.US, "%.6f,%.6f", longitude, latitude);
        return new Uri.Builder()
                .scheme("https")
                .authority("restapi.amap.com")
                .appendPath("v3")
                .appendPath("staticmap")
                .appendQueryParameter("key", "YOUR_AMAP_WEB_KEY")
                .appendQueryParameter("location", location)
                .appendQueryParameter("zoom", String.valueOf(safeZoom))
                .appendQueryParameter("size", safeWidth + "*" + safeHeight)
                .appendQueryParameter("markers", "mid,0x111111,:" + location)
                .appendQueryParameter("scale", "2")
                .build()
                .toString();
    }

    /**
     * Unlike the URL location, latitude comes first here and a space follows the comma.
     */
    public static String formatCoordinate(double latitude, double longitude) {
        return String.format(Locale.US, "%.6f, %.6f", latitude, longitude);
    }
}
