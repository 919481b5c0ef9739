/*
 * Collects what is known about one RTC credential request: the host, the request ID and a merged
 * metrics map. All of these are guarded by the instance lock, and snapshot returns a copy of the
 * map. Static helpers classify errors: reason maps the cause chain to a short category, failure
 * finds a wrapped Failure, and exceptionClass names the class to report. ManualHttpTrace uses
 * tokenPath to spot token calls.
 */
package io.openim.android.ouicore.diagnostics;

import io.openim.android.ouicore.net.ObsoleteAccountRequest;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/** Secret-free progress evidence for one RTC credential request. */
public final class RtcRequestEvidence {
    /**
     * Paths are matched exactly, so a trailing slash or another prefix does not count as a token
     * call.
     */
    private static final Set<String> PATHS = new HashSet<>(Arrays.asList(
            "/chat/user/rtc/get_token", "/user/rtc/get_token", "/rtc/token", "/chat/rtc/token"));

    /**
     * Carries the category and the evidence along the cause chain so that failure() can recover
     * them from a wrapping exception.
     */
    public static final class Failure extends RuntimeException {
        public final String category; public final RtcRequestEvidence evidence;
        public Failure(String category, Throwable cause, RtcRequestEvidence evidence) {
            super("RTC credential request failed", cause); this.category = category; this.evidence = evidence;
        }
    }

    private final Map<String, Object> metrics = new HashMap<>(); private String host; private String requestID;

    public synchronized void observe(String host, String requestID, Map<String, Object> values) {
        // Each call overwrites host and requestID and merges values into the metrics, with newer
        // values replacing the same keys.
        this.host = host; this.requestID = requestID; metrics.putAll(values);
    }
    public synchronized void route(String host) { this.host = host; }
    public synchronized String host() { return host; }
    public synchronized String requestID() { return requestID; }
    public synchronized Map<String, Object> snapshot() { return new HashMap<>(metrics); }

    /**
     * Checks up to eight causes. ObsoleteAccountRequest is tested before the network types, and
     * ConnectException before its superclass SocketException. For example, an ExecutionException
     * wrapping a SocketTimeoutException yields "deadline".
     */
    public static String reason(Throwable error) {
        int depth = 0;
        for (Throwable item = error; item != null && depth < 8; item = item.getCause(), depth++) {
            if (item instanceof ObsoleteAccountRequest) return "cancelled";
            if (item instanceof UnknownHostException) return "dns_no_address";
            if (item instanceof SSLException) return "tls_failed";
            if (item instanceof ConnectException) return "tcp_refused";
            if (item instanceof SocketTimeoutException || item instanceof TimeoutException) return "deadline";
            if (item instanceof SocketException) return "connection_reset";
            if (item instanceof CancellationException) return "cancelled";
        }
        return "unknown";
    }
    public static Failure failure(Throwable error) {
        int depth = 0;
        for (Throwable item = error; item != null && depth < 8; item = item.getCause(), depth++) {
            // The first Failure within eight links is returned; null means none was found.
            if (item instanceof Failure) return (Failure) item;
        }
        return null;
    }
    public static String exceptionClass(Throwable error) {
        Failure failure = failure(error);
        // With category "RequestFailed" and a cause present, the cause's class name is reported.
        // Otherwise the result is "RtcToken." followed by the category. A null error yields null.
        if (failure != null) return "RequestFailed".equals(failure.category) && failure.getCause() != null ?
                failure.getCause().getClass().getName() : "RtcToken." + failure.category;
        return error == null ? null : error.getClass().getName();
    }
    public static boolean tokenPath(String path) { return PATHS.contains(path); }
}
