package io.openim.android.ouicore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

/** The device's location through the map SDK or the platform, map coordinates and map images of it. */
@RunWith(RobolectricTestRunner.class)
public class AMapLocationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static final class Heard implements AMapLocationHelper.Callback {
        final List<String> events = new ArrayList<>();
        Location location;

        @Override
        public void onSuccess(Location location, String address) {
            this.location = location;
            events.add("success " + address);
        }

        @Override
        public void onError(int errorCode, String errorInfo) {
            events.add("error " + errorCode + " " + errorInfo);
        }
    }

    @Test
    public void recentPlatformFixIsFound() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadow = shadowOf(manager);
        shadow.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadow.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        Heard heard = new Heard();
        new AMapLocationHelper().requestSingle(app, heard);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success null"), heard.events);
        assertEquals(31.2304, heard.location.getLatitude(), 1e-9);
    }

    /** No platform source can start, so the map SDK's refusal reaches the caller. */
    @Test
    public void withoutPermissionTheFailureIsReported() {
        Heard heard = new Heard();
        new AMapLocationHelper().requestSingle(app, heard);
        long end = System.currentTimeMillis() + 20_000;
        while (heard.events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        // The map SDK's own code for a missing location permission, with its text.
        assertEquals(1, heard.events.size());
        assertTrue(heard.events.get(0), heard.events.get(0).startsWith("error 12 "));
    }

    @Test
    public void deviceFixBecomesMapCoordinates() {
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(31.2304);
        gps.setLongitude(121.4737);
        Location converted = AMapCoordinates.fromDevice(app, gps);
        assertEquals("amap", converted.getProvider());
        assertNotEquals(gps.getLongitude(), converted.getLongitude(), 1e-4);
        assertEquals(LocationManager.GPS_PROVIDER, gps.getProvider());
        // A converted fix is not shifted a second time.
        assertEquals(converted.getLongitude(), AMapCoordinates.fromDevice(app, converted).getLongitude(), 0);
    }

    /** Size and zoom are kept within the service's bounds; the point (0, 0) is no fix. */
    @Test
    public void staticMapUrlKeepsWithinBounds() {
        Uri url = Uri.parse(AMapConfig.buildStaticMapUrl(31.2304, 121.4737, 50, 2000, 20));
        assertEquals("121.473700,31.230400", url.getQueryParameter("location"));
        assertEquals("200*1024", url.getQueryParameter("size"));
        assertEquals("18", url.getQueryParameter("zoom"));
        assertEquals("", AMapConfig.buildStaticMapUrl(0, 0, 300, 300, 15));
    }
}
