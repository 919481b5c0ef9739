/*
 * Turns an untyped map, such as decoded JSON, into checked TURN relay settings and picks one relay
 * host with its credentials. parse first chooses the allowed relay hosts from a captured route,
 * active discovery, the policy for the entry host, or HOSTS, in that order; any of the first three
 * makes parsing strict. Each iceServers entry must list exactly the three URLs that urls() builds
 * for one allowed host, and its username and credential must pass secret(). The helpers throw
 * through invalid() on any bad field, and the returned instance also carries the filtered fallback
 * entry hosts.
 */
package io.openim.android.ouicore.net;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Validated RTC/TURN configuration parsed from server data. */
public final class PlatformRtcConfig {
    /**
     * Allow-list used only in non-strict mode, when no route, discovery or policy applies.
     */
    public static final List<String> HOSTS = Collections.unmodifiableList(Arrays.asList(
            "turn.relay1.example", "turn.relay2.example", "turn.relay3.example",
            "turn.relay4.example", "turn.relay5.example", "turn.relay6.example",
            "turn.relay7.example", "turn.relay8.example", "turn.relay9.example"));
    /**
     * Set by parse only on the instance it returns; any other instance built during parsing keeps
     * the empty list.
     */
    public List<String> fallbackEntryHosts = Collections.emptyList();
    public final String host, username, credential;
    public final List<String> urls;
    public final long issuedAt, expiresAt, refreshAfter;
    private PlatformRtcConfig(long issuedAt, long expiresAt, long refreshAfter,
                              String host,
                              String username,
                              String credential, List<String> urls) {
        this.issuedAt = issuedAt; this.expiresAt = expiresAt; this.refreshAfter = refreshAfter;
        this.host = host;
        this.username = username; this.credential = credential;
        this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
    }
    /**
     * Needs more than 30 seconds of validity left, the same margin parse requires; for example,
     * expiresAt = now + 30_000 is not usable.
     */
    public boolean usableAt(long now) { return expiresAt > now + 30_000L; }

    public static PlatformRtcConfig parse(Object root, String entryHost, long now) {
        return parse(root, entryHost, now, null);
    }

    public static PlatformRtcConfig parse(
            Object root, String entryHost, long now, RtcEndpointRoute route) {
        boolean discovered = AppDiscovery.active();
        List<String> policy = entryHost == null ? null : EndpointPolicy.TURN_PAIRS.get(entryHost);
        // Strict mode makes a null root throw instead of returning null, accepts "ios" as well as
        // "android", and requires a server for every allowed host.
        boolean strict = route != null || discovered || policy != null;
        List<String> allowed = route != null ? route.turnHosts
                : discovered ? AppDiscovery.turnHosts(entryHost) : policy != null ? policy : HOSTS;
        if (root == null && strict) throw invalid();
        if (root == null) return null;
        // A null allowed list is rejected here, before any server is matched.
        if (!(root instanceof Map) || allowed == null) throw invalid();
        @SuppressWarnings("unchecked") Map<String, Object> v = (Map<String, Object>) root;
        if (integer(v.get("version")) != 1
                || !(strict ? ("ios".equals(v.get("platform")) || "android".equals(v.get("platform")))
                        : "android".equals(v.get("platform")))) throw invalid();
        long issued = integer(v.get("issuedAt")), expires = integer(v.get("expiresAt")),
                refresh = integer(v.get("refreshAfter"));
        // Issue time must be positive and at most five minutes ahead, expiry more than 30 s away,
        // refresh strictly between issue and expiry, and the lifetime at most 24 hours; issued =
        // now, refresh = now + 1 h, expires = now + 2 h passes.
        if (issued <= 0 || issued > now + 300_000 || expires <= now + 30_000
                || refresh <= issued || refresh >= expires || expires - issued > 86_400_000L)
            throw invalid();
        Object servers = v.get("iceServers");
        if (!(servers instanceof List) || ((List<?>) servers).isEmpty()
                || ((List<?>) servers).size() > 5) throw invalid();
        Map<String, PlatformRtcConfig> selected = new LinkedHashMap<>();
        for (Object value : (List<?>) servers) {
            if (!(value instanceof Map)) throw invalid();
            @SuppressWarnings("unchecked") Map<String, Object> s = (Map<String, Object>) value;
            Object rawUrls = s.get("urls");
            if (!(rawUrls instanceof List) || ((List<?>) rawUrls).size() != 3) throw invalid();
            // Credentials are checked before host matching, so a bad secret throws even for a
            // server whose URLs match nothing.
            String username = secret(s.get("username")), credential = secret(s.get("credential"));
            String host = null;
            for (String candidate : allowed) {
                // Set comparison ignores order, and with the size-3 check a duplicated URL fails:
                // three entries with one repeated make a set of two.
                if (new HashSet<>((List<?>) rawUrls).equals(new HashSet<>(urls(candidate)))) {
                    host = candidate; break;
                }
            }
            // A server that matches no allowed host, or a second server for the same host, rejects
            // the whole payload.
            if (host == null || selected.containsKey(host)) throw invalid();
            // The stored URLs are rebuilt from the matched host, not taken from the payload.
            selected.put(host, new PlatformRtcConfig(issued, expires, refresh,
                    host, username, credential, urls(host)));
        }
        // Together with the duplicate check above, this means each allowed host has exactly one
        // server.
        if (strict && !selected.keySet().equals(new HashSet<>(allowed))) throw invalid();
        String selectedHost = strict ? allowed.get(0)
                : entryHost == null ? "" : entryHost.replaceFirst("^www\\.", "turn.");
        PlatformRtcConfig out = selected.containsKey(selectedHost) ? selected.get(selectedHost)
                : selected.values().iterator().next();
        Object rawFallbacks = v.get("fallbackEntryHosts");
        List<String> fallbacks = new ArrayList<>();
        // Fallbacks are optional: a missing value, a non-list or a list of more than two items
        // gives an empty list, not an error.
        if (rawFallbacks instanceof List && ((List<?>) rawFallbacks).size() <= 2) {
            for (Object value : (List<?>) rawFallbacks) {
                if (value instanceof String && !value.equals(entryHost)
                        && EndpointPolicy.allowedHost((String) value) && !fallbacks.contains(value)) {
                    fallbacks.add((String) value);
                }
            }
        }
        out.fallbackEntryHosts = Collections.unmodifiableList(fallbacks);
        return out;
    }
    /**
     * Each host gets UDP and TCP on port 3478 plus TLS on port 443.
     */
    private static List<String> urls(String host) {
        return Arrays.asList("turn:" + host + ":3478?transport=udp",
                "turn:" + host + ":3478?transport=tcp",
                "turns:" + host + ":443?transport=tcp");
    }
    /**
     * Accepts only whole finite numbers up to 2^53 − 1, the largest integer a double holds
     * exactly, so 1.5, NaN and infinities throw. Negatives pass here; parse checks the ranges.
     */
    private static long integer(Object value) {
        if (!(value instanceof Number)) throw invalid();
        double d = ((Number) value).doubleValue();
        if (!Double.isFinite(d) || d != Math.rint(d) || d > 9007199254740991d) throw invalid();
        return ((Number) value).longValue();
    }
    /**
     * (?s) lets . cross line breaks, so a control character, space or DEL anywhere in the value is
     * rejected.
     */
    private static String secret(Object value) {
        if (!(value instanceof String) || ((String) value).isEmpty()
                || ((String) value).length() > 2048
                || ((String) value).matches("(?s).*[\\x00-\\x20\\x7f].*")) throw invalid();
        return (String) value;
    }
    /**
     * Every failure uses the same message, so callers cannot tell which check failed.
     */
    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid platform RTC configuration");
    }
}
