package io.openim.android.ouicore.net;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * The trusted API hosts and how URLs are moved onto them. The setting {@code rallevik.standin}
 * (system property, else the environment variable {@code RALLEVIK_STANDIN}) names one HOST:PORT
 * that then replaces the production hosts as the only candidate.
 */
public final class EndpointPolicy {
    public static final String SETTING = "rallevik.standin";
    public static final String SETTING_ENV = "RALLEVIK_STANDIN";

    /** Production entry hosts; each has the TURN host of the same relay domain. */
    static final List<String> PRODUCTION;
    public static final Map<String, List<String>> TURN_PAIRS;

    static {
        List<String> hosts = new ArrayList<>();
        Map<String, List<String>> pairs = new LinkedHashMap<>();
        for (String turn : PlatformRtcConfig.HOSTS) {
            String entry = turn.replaceFirst("^turn\\.", "www.");
            hosts.add(entry);
            pairs.put(entry, Collections.singletonList(turn));
        }
        PRODUCTION = Collections.unmodifiableList(hosts);
        Map<String, List<String>> production = Collections.unmodifiableMap(pairs);
        // While the stand-in setting holds, its endpoint is the one entry host and its own host
        // (without the port) is the TURN host of its relay settings.
        TURN_PAIRS = new AbstractMap<String, List<String>>() {
            @Override
            public Set<Entry<String, List<String>>> entrySet() {
                String standIn = standIn();
                if (standIn == null) return production.entrySet();
                int colon = standIn.lastIndexOf(':');
                return Collections.singletonMap(standIn, Collections.singletonList(
                        colon > 0 ? standIn.substring(0, colon) : standIn)).entrySet();
            }
        };
    }

    /** API paths that are routed; everything else on a host passes untouched. */
    private static final List<String> API_PREFIXES = Arrays.asList("/chat/", "/api/", "/user/", "/rtc/");
    private static final String RESOURCE_PREFIX = "/object/";

    /** The stand-in HOST:PORT from the setting, or null when unset. */
    public static String standIn() {
        String value = System.getProperty(SETTING);
        if (value == null || value.trim().isEmpty()) value = System.getenv(SETTING_ENV);
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    /** Ordered entry hosts; the first is the preferred one. Never empty. */
    public static List<String> candidates() {
        String standIn = standIn();
        if (standIn != null) return Collections.singletonList(standIn);
        List<String> discovered = AppDiscovery.active() ? AppDiscovery.hosts() : null;
        return discovered != null && !discovered.isEmpty() ? discovered : PRODUCTION;
    }

    public static boolean allowedHost(String host) {
        return host != null && candidates().contains(host);
    }

    /** A 200 answer that names the probed host in the header and in the body. */
    public static boolean validProbe(String host, int code, String header, String body) {
        if (code != 200 || host == null || !host.equals(header) || body == null) return false;
        try {
            com.alibaba.fastjson2.JSONObject json = com.alibaba.fastjson2.JSON.parseObject(body);
            return json != null && host.equals(json.getString("endpoint"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * HTTPS on one of our hosts (a production host, or a current candidate) and, for API calls,
     * under an API path; for resources under the object path.
     */
    public static boolean routed(String url, boolean resource) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null || !parsed.isHttps() || !parsed.username().isEmpty()
                || !parsed.password().isEmpty()) return false;
        String authority = authority(parsed);
        if (!PRODUCTION.contains(authority) && !allowedHost(authority)) return false;
        String path = parsed.encodedPath();
        if (resource) return path.startsWith(RESOURCE_PREFIX);
        for (String prefix : API_PREFIXES) if (path.startsWith(prefix)) return true;
        return false;
    }

    /** Moves a routed URL onto {@code host} (HOST or HOST:PORT); anything else is returned as is. */
    public static String rewrite(String url, String host, boolean resource) {
        if (!allowedHost(host) || !routed(url, resource)) return url;
        HttpUrl parsed = HttpUrl.get(url);
        int colon = host.lastIndexOf(':');
        HttpUrl.Builder builder = parsed.newBuilder();
        try {
            if (colon > 0) {
                builder.host(host.substring(0, colon)).port(Integer.parseInt(host.substring(colon + 1)));
            } else {
                builder.host(host).port(443);
            }
            return builder.build().toString();
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    /** Our own hosts (by name, without port); others are reported as external. */
    public static boolean productionHost(String host) {
        if (host == null) return false;
        if (PRODUCTION.contains(host)) return true;
        for (String candidate : candidates()) {
            int colon = candidate.lastIndexOf(':');
            if (host.equals(colon > 0 ? candidate.substring(0, colon) : candidate)) return true;
        }
        return false;
    }

    /** The business (chat) API base on one of our hosts: https://host/chat/. */
    public static boolean isBusinessChatBase(String baseUrl) {
        HttpUrl parsed = baseUrl == null ? null : HttpUrl.parse(baseUrl);
        return parsed != null && routed(baseUrl, false) && "/chat/".equals(parsed.encodedPath())
                && parsed.query() == null;
    }

    static String authority(HttpUrl url) {
        return url.port() == 443 ? url.host() : url.host() + ":" + url.port();
    }

    private EndpointPolicy() {}
}
