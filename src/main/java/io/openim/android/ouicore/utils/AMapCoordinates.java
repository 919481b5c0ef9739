/*
 * Turns a device location fix into AMap coordinates. fromDevice supplies a GPS-to-AMap
 * CoordinateConverter, and normalize validates, copies and converts the fix. The result is tagged
 * with the provider "amap", and normalize returns such input as a plain copy, so running it twice
 * never converts twice.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.location.Location;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;

/**
 * Converts device GPS fixes into AMap coordinates.
 */
public final class AMapCoordinates {

    /**
     * Lets normalize run with any conversion function, not only the AMap converter.
     */
    public interface Converter {
        LatLng convert(double latitude, double longitude);
    }

    private AMapCoordinates() {
    }

    public static Location fromDevice(Context context, Location source) {
        return normalize(source, (latitude, longitude) -> new CoordinateConverter(context)
                .from(CoordinateConverter.CoordType.GPS)
                .coord(new LatLng(latitude, longitude))
                .convert());
    }

    static Location normalize(Location source, Converter converter) {
        if (source == null || !valid(source.getLatitude(), source.getLongitude())) {
            throw new IllegalArgumentException("Invalid device coordinate");
        }
        // Works on a copy, so the caller's Location is left unchanged.
        Location result = new Location(source);
        String sourceProvider = source.getProvider();
        if ("amap".equals(sourceProvider)) return result;
        LatLng converted = converter.convert(source.getLatitude(), source.getLongitude());
        if (converted == null || !valid(converted.latitude, converted.longitude)) {
            throw new IllegalArgumentException("Invalid converted coordinate");
        }
        result.setLatitude(converted.latitude);
        result.setLongitude(converted.longitude);
        result.setProvider("amap");
        return result;
    }

    /**
     * Rejects NaN and infinities, and anything beyond ±90 latitude or ±180 longitude.
     */
    private static boolean valid(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90
                && Math.abs(longitude) <= 180;
    }
}
