package io.openim.android.ouicore.net;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The app's resolver: system DNS with a short per-host cache that a failure or a network change
 * drops. The stand-in server's host (the {@link EndpointPolicy#SETTING} setting) resolves to
 * loopback.
 */
public final class AppDns implements Dns {
    public static final AppDns INSTANCE = new AppDns();
    private static final long TTL_MS = 5 * 60_000L;
    private static final Map<String, Entry> CACHE = new ConcurrentHashMap<>();

    private static final class Entry {
        final List<InetAddress> addresses;
        final long at;

        Entry(List<InetAddress> addresses, long at) {
            this.addresses = addresses;
            this.at = at;
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String standIn = EndpointPolicy.standIn();
        if (standIn != null) {
            int colon = standIn.lastIndexOf(':');
            if (hostname.equals(colon > 0 ? standIn.substring(0, colon) : standIn)) {
                return Collections.singletonList(InetAddress.getLoopbackAddress());
            }
        }
        long now = System.nanoTime() / 1_000_000L;
        Entry cached = CACHE.get(hostname);
        if (cached != null && now - cached.at < TTL_MS) return cached.addresses;
        List<InetAddress> addresses = Dns.SYSTEM.lookup(hostname);
        CACHE.put(hostname, new Entry(Collections.unmodifiableList(addresses), now));
        return addresses;
    }

    /** Idempotent; starts with an empty cache on first use. */
    public static void initialize() {
        // The cache and the setting need no set-up; kept as the start-up hook AppEndpoints calls.
    }

    public static void networkChanged() {
        CACHE.clear();
    }

    /** True when the failure lies with the resolved address rather than the server. */
    public static boolean addressFailure(IOException e) {
        for (Throwable item = e; item != null; item = item.getCause()) {
            if (item instanceof UnknownHostException || item instanceof ConnectException
                    || item instanceof NoRouteToHostException) return true;
        }
        return false;
    }

    public static void failed(String host) {
        if (host == null) return;
        int colon = host.lastIndexOf(':');
        CACHE.remove(colon > 0 ? host.substring(0, colon) : host);
    }

    private AppDns() {}
}
