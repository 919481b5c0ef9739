/*
 * Follows one OkHttp call through its connection stages. It keeps only the current stage name, a
 * filtered host, a filtered request ID, the proxy type and the status code. Each callback updates
 * that state under the instance lock. responseHeadersEnd emits a row for statuses of 300 or more,
 * and for every RTC token call; callFailed emits at most one failure row. Rows reach RecoveryTrace
 * through the Sink that factory supplies, each as one colon-joined detail string. The static
 * helpers record a result row from a finished probe or feedback response, using the same host and
 * request-ID filtering.
 */
package io.openim.android.ouicore.diagnostics;

import io.openim.android.ouicore.net.EndpointPolicy;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Request;
import okhttp3.Response;

/** Records redacted HTTP stage facts without retaining request or response content. */
public final class ManualHttpTrace extends EventListener {
    public enum Scope { API, IMAGE, VOICE, FEEDBACK, PROBE }
    public enum Result { BUSINESS_ERROR, HTTP_ERROR, MALFORMED, MISSING_DATA }

    /**
     * The destination for emitted rows; factory binds it to RecoveryTrace.record, and the
     * package-private constructor accepts any other implementation.
     */
    interface Sink { void record(String event, String detail, int code); }

    /**
     * started is taken at construction, so the elapsed time in each row counts from the moment
     * OkHttp asked the factory for this listener.
     */
    private final Scope scope; private final Sink sink; private final long started = System.nanoTime();
    /**
     * Until a callback fills them in, the stage reads "route", host and proxy read "unknown", and
     * requestID reads "none". A failure before DNS therefore reports the route stage.
     */
    private String operation; private String stage = "route"; private String host = "unknown";
    /**
     * status stays 0 until response headers arrive, so a failure before that point records code 0.
     */
    private String requestID = "none"; private String proxy = "unknown"; private int status;
    private boolean recordedFailure;

    ManualHttpTrace(Scope scope, Sink sink) { this.scope = scope; this.sink = sink; operation = scope.name(); }

    public static EventListener.Factory factory(Scope scope) {
        // A new trace is built per call because each one holds per-call stage state and a one-shot
        // failure flag.
        return call -> new ManualHttpTrace(scope, RecoveryTrace::record);
    }

    @Override public synchronized void callStart(Call call) {
        String path = call.request().url().encodedPath();
        // Only API-scope calls whose path is a known RTC token path are relabelled "RTC", which
        // makes responseHeadersEnd emit even for a successful status.
        if (scope == Scope.API && RtcRequestEvidence.tokenPath(path)) operation = "RTC";
    }

    @Override public synchronized void dnsStart(Call call, String domainName) { stage = "dns"; host = safeHost(domainName); }
    @Override public synchronized void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) { stage = "connect"; }
    @Override public synchronized void connectStart(Call call, InetSocketAddress address, Proxy proxy) {
        stage = "connect"; this.proxy = proxy.type().name();
    }
    @Override public synchronized void secureConnectStart(Call call) { stage = "tls"; }
    @Override public synchronized void secureConnectEnd(Call call, Handshake handshake) { stage = "connect"; }
    /**
     * OkHttp also fires this for pooled connections, where DNS and connect callbacks are skipped,
     * so host and proxy are read again from the route here.
     */
    @Override public synchronized void connectionAcquired(Call call, Connection connection) {
        host = safeHost(connection.route().address().url().host()); proxy = connection.route().proxy().type().name(); stage = "request_headers";
    }
    @Override public synchronized void requestHeadersStart(Call call) { stage = "request_headers"; }
    @Override public synchronized void requestHeadersEnd(Call call, Request request) {
        // A request without a body moves straight to waiting for response headers.
        stage = request.body() == null ? "response_headers" : "request_body";
    }
    @Override public synchronized void requestBodyStart(Call call) { stage = "request_body"; }
    @Override public synchronized void requestBodyEnd(Call call, long byteCount) { stage = "response_headers"; }
    @Override public synchronized void responseHeadersStart(Call call) { stage = "response_headers"; }
    @Override public synchronized void responseHeadersEnd(Call call, Response response) {
        host = safeHost(response.request().url().host()); status = response.code(); requestID = safeRequestID(response.header("X-Request-ID"));
        // For example, a 200 on an ordinary API call emits nothing, a 404 emits with code 404, and
        // a 200 on an RTC token call emits with code 200.
        if (status >= 300 || "RTC".equals(operation)) emit("http_response", "status", status);
        stage = "response_body";
    }
    @Override public synchronized void responseBodyStart(Call call) { stage = "response_body"; }

    @Override
    public synchronized void callFailed(Call call, IOException error) {
        // Only the first failure is recorded; any later callFailed returns immediately.
        if (recordedFailure) return; recordedFailure = true;
        String detail = error(error); String kind = error.getClass().getSimpleName();
        // A simple name that is not an identifier of 1 to 32 characters is replaced. The name of
        // an anonymous class is empty and fails this check, and the replacement keeps the detail
        // within RecoveryTrace's allowed characters.
        if (!kind.matches("[A-Za-z_$][A-Za-z0-9_$]{0,31}")) kind = "IOException";
        // Example detail: "canceled_timeout:SocketTimeoutException" for a cancelled call that
        // timed out.
        emit("http_failure", (call.isCanceled() ? "canceled_" : "") + detail + ":" + kind, status);
    }

    private void emit(String event, String detail, int code) {
        try {
            // Elapsed milliseconds are clamped at zero here and capped at one day below.
            long elapsed = Math.max(0, (System.nanoTime() - started) / 1_000_000L);
            // The layout is operation:stage:detail:host:requestID:proxy:elapsed, for example
            // "API:response_headers:status:external:none:DIRECT:312". Errors from the sink are
            // swallowed so that recording cannot disturb the call.
            sink.record(event, operation + ":" + stage + ":" + detail + ":" + host + ":" +
                    requestID + ":" + proxy + ":" + Math.min(elapsed, 24L * 60L * 60L * 1_000L), code);
        } catch (RuntimeException ignored) { }
    }

    /**
     * Walks at most eight links of the cause chain and returns the first match. ConnectException
     * and SocketTimeoutException are tested before SocketException, so their more specific labels
     * win. For example, an IOException whose cause is an UnknownHostException yields "dns".
     */
    private static String error(Throwable error) {
        int depth = 0;
        for (Throwable item = error; item != null && depth < 8; item = item.getCause(), depth++) {
            if (item instanceof UnknownHostException) return "dns";
            if (item instanceof SSLException) return "tls";
            if (item instanceof ConnectException) return "connect";
            if (item instanceof SocketTimeoutException) return "timeout";
            if (item instanceof EOFException) return "eof";
            if (item instanceof ProtocolException) return "protocol";
            if (item instanceof SocketException) return "socket";
        }
        // Only the outermost error is tested for InterruptedIOException, and only after no link in
        // the chain matched.
        return error instanceof InterruptedIOException ? "interrupted" : "io";
    }

    static String safeHost(String value) {
        // A null host, one longer than 64 characters, or one that EndpointPolicy.productionHost
        // rejects becomes "external"; if that check throws, the result is "unknown".
        try { return value == null || value.length() > 64 || !EndpointPolicy.productionHost(value) ? "external" : value; }
        catch (RuntimeException ignored) { return "unknown"; }
    }

    /**
     * Only an ID of exactly 32 hex digits is kept; anything else, including null, becomes "none".
     */
    static String safeRequestID(String value) { return value == null || !value.matches("[a-fA-F0-9]{32}") ? "none" : value; }

    /**
     * Records a rejected probe response, with the HTTP status as the row code.
     */
    public static void probeRejected(Response response) {
        try {
            RecoveryTrace.record("http_result", "PROBE:INVALID_RESPONSE:" + safeHost(response.request().url().host()) +
                    ":" + safeRequestID(response.header("X-Request-ID")), response.code());
        } catch (RuntimeException ignored) { }
    }

    /**
     * Here the HTTP status goes into the detail string and the row code is the caller's own code.
     */
    public static void feedbackResult(Response response, Result result, int code) {
        try {
            RecoveryTrace.record("http_result", "FEEDBACK:" + result + ":" + safeHost(response.request().url().host()) +
                    ":" + response.code() + ":" + safeRequestID(response.header("X-Request-ID")), code);
        } catch (RuntimeException ignored) { }
    }
}
