/*
 * Captures an entry host and its TURN host list along with the current account generation. It then
 * checks signaling URLs and rewrites token URLs against that host. Once
 * AppEndpoints.accountGeneration() changes, both methods refuse, so a route cannot outlive the
 * account it was captured for. PlatformRtcConfig.parse treats turnHosts as its strict allow-list.
 */
package io.openim.android.ouicore.net;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;

/** Immutable, account-scoped signaling and RTC token route. */
public final class RtcEndpointRoute {
    public final String host;
    public final List<String> turnHosts;
    /**
     * Snapshot of the generation at construction, compared on every later call.
     */
    private final long account;

    private RtcEndpointRoute(String host, List<String> turnHosts) {
        this.host = host;
        this.turnHosts = Collections.unmodifiableList(new ArrayList<>(turnHosts));
        account = AppEndpoints.accountGeneration();
    }

    public static RtcEndpointRoute capture(String entryHost) {
        if (!EndpointPolicy.allowedHost(entryHost)) {
            throw new IllegalArgumentException("Untrusted RTC route");
        }
        // Active discovery takes precedence over the static policy map.
        List<String> turnHosts = AppDiscovery.active() ? AppDiscovery.turnHosts(entryHost)
                : EndpointPolicy.TURN_PAIRS.get(entryHost);
        if (turnHosts == null || turnHosts.isEmpty()) {
            throw new IllegalArgumentException("Missing RTC pair");
        }
        return new RtcEndpointRoute(entryHost, turnHosts);
    }

    public String signalingUrl(String url) {
        try {
            URI uri = URI.create(url);
            // Only wss to exactly the captured host on the default port or 443, with no user info,
            // query or fragment.
            if (account != AppEndpoints.accountGeneration()
                    || !"wss".equals(uri.getScheme()) || !host.equals(uri.getHost())
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || uri.getQuery() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)) {
                throw new IllegalArgumentException("Invalid RTC signaling route");
            }
            return url;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid RTC signaling route");
        }
    }

    /** Redirects known RTC token paths to the captured host while the account generation is unchanged. */
    public HttpUrl apply(HttpUrl url) throws IOException {
        // The path must match one of four token paths exactly. Only the host is replaced, so the
        // scheme, port and path stay as given.
        if (account != AppEndpoints.accountGeneration() || !url.isHttps()
                || url.port() != 443 || !url.username().isEmpty() || !url.password().isEmpty()
                || !Arrays.asList(
                "/chat/user/rtc/get_token", "/user/rtc/get_token",
                "/rtc/token", "/chat/rtc/token").contains(url.encodedPath())) {
            throw new IOException("Obsolete or invalid RTC route");
        }
        return url.newBuilder().host(host).build();
    }
}
