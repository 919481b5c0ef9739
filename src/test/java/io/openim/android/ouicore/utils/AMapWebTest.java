package io.openim.android.ouicore.utils;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SharedStandIn;
import standin.StandIn;

/** Regions of IP addresses and addresses of places, from the map web services' stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AMapWebTest {
    private static final String NONE = "<none>";
    private static StandIn server;

    /** Started from the first test, once Robolectric has put its TLS provider first. */
    @Before
    public void startServer() throws Exception {
        server = SharedStandIn.get();
    }

    /** The first address of a forwarded list, its region's equal province and city named once. */
    @Test
    public void ipRegionComesFromTheMapService() {
        assertEquals("北京市", region("36.112.10.20, 10.0.0.1"));
    }

    @Test
    public void ipUnknownToTheMapServiceIsLookedUpElsewhere() {
        assertEquals("陕西省 西安市", region("1.80.4.4"));
    }

    @Test
    public void ipUnknownEverywhereHasNoRegion() {
        assertEquals(NONE, region("203.0.113.9"));
    }

    @Test
    public void placeNearASeededAddressIsNamedAndCached() {
        AtomicReference<String> address = new AtomicReference<>();
        AMapReverseGeocodeHelper.resolveAsync(31.2306, 121.4739, value -> address.set(value == null ? NONE : value));
        await(() -> address.get() != null);
        assertEquals("上海市黄浦区南京东路街道人民大道200号", address.get());
        assertEquals(address.get(), AMapReverseGeocodeHelper.getCachedAddress(31.230601, 121.473899));
    }

    /** The service answers an empty array where it has no address. */
    @Test
    public void placeFarFromAnyAddressHasNone() {
        AtomicReference<String> address = new AtomicReference<>();
        AMapReverseGeocodeHelper.resolveAsync(30.0, 125.0, value -> address.set(value == null ? NONE : value));
        await(() -> address.get() != null);
        assertEquals(NONE, address.get());
        assertNull(AMapReverseGeocodeHelper.getCachedAddress(30.0, 125.0));
    }

    private static String region(String ip) {
        AtomicReference<String> region = new AtomicReference<>();
        AMapIpRegionHelper.resolveAsync(ip, value -> region.set(value == null ? NONE : value));
        await(() -> region.get() != null);
        return region.get();
    }
}
