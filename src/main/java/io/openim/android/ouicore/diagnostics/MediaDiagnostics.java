/*
 * Times one media transfer and reports its outcome through ClientDiagnostics.recordMedia. Records
 * are keyed by a SHA-256 hex digest of a seed string, so the seed itself, such as a URL, is not
 * passed on. Each instance captures the diagnostics owner and account generation when it is built,
 * and reports nothing once either has changed or while the owner is empty. The downloads
 * interceptor creates one instance per request and reports HTTP errors and IO failures at once.
 * For successful responses it wraps the body so the outcome is decided when the reader reaches end
 * of stream.
 */
package io.openim.android.ouicore.diagnostics;

import io.openim.android.ouicore.net.AppEndpoints;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class MediaDiagnostics {
    /**
     * Owner and generation are fixed at construction; current() compares them with the live values
     * to drop reports that belong to an earlier account.
     */
    private final String owner = ClientDiagnostics.owner();
    private final long generation = AppEndpoints.accountGeneration();
    private final long started = System.nanoTime();
    private final String kind, stage, scope;

    public MediaDiagnostics(String scopeSeed, String kind, String stage) {
        this.kind = kind;
        this.stage = stage;
        String value;
        try {
            // A null seed is hashed as an empty string. If hashing throws, scope is set to an
            // empty string.
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest((scopeSeed == null ? "" : scopeSeed).getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            // Each byte is masked to 0–255 and written as two lowercase hex digits, giving 64
            // characters for SHA-256.
            for (byte item : bytes) out.append(String.format(Locale.ROOT, "%02x", item & 255));
            value = out.toString();
        } catch (Exception ignored) { value = ""; }
        scope = value;
    }

    public boolean current() {
        return generation == AppEndpoints.accountGeneration() && owner.equals(ClientDiagnostics.owner());
    }
    public void success() { record(true, null, null); }
    public void failure(String reason) { record(false, reason, null); }
    /**
     * Only the error's own class is checked, not its causes. Anything else, ConnectException
     * included, maps to "unknown".
     */
    public void failure(IOException error) {
        failure(error instanceof SSLException ? "tls_failed"
                : error instanceof UnknownHostException ? "dns_no_address"
                : error instanceof SocketTimeoutException ? "deadline" : "unknown");
    }

    private void record(boolean success, String reason, Integer httpStatus) {
        try {
            if (owner.isEmpty() || !current()) return;
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("mediaKind", kind);
            metadata.put("stage", stage);
            metadata.put("target", "object_storage");
            metadata.put("entryGroup", "android");
            metadata.put("elapsedMs", Math.max(0, (System.nanoTime() - started) / 1_000_000L));
            if (reason != null) metadata.put("reason", reason);
            if (httpStatus != null) metadata.put("httpStatus", httpStatus);
            // The event name is built as stage plus "_failed" for both outcomes, for example
            // "media_download_failed"; the success flag tells the two apart.
            ClientDiagnostics.recordMedia(owner, generation, stage + "_failed", success, scope, metadata);
        } catch (Exception ignored) { }
    }

    public static Interceptor downloads(String kind) {
        return chain -> {
            // The full URL is only the hashing seed, so only its digest reaches the record.
            MediaDiagnostics diagnostics = new MediaDiagnostics(chain.request().url().toString(), kind, "media_download");
            Response response;
            try { response = chain.proceed(chain.request()); }
            catch (IOException error) { if (!chain.call().isCanceled()) diagnostics.failure(error); throw error; }
            if (!response.isSuccessful()) {
                // Non-2xx responses are recorded with their status and returned without a wrapped
                // body.
                if (!chain.call().isCanceled()) diagnostics.record(false, "http_error", response.code());
                return response;
            }
            ResponseBody body = response.body();
            // A response with no body counts as an empty file.
            if (body == null) { diagnostics.failure("empty_file"); return response; }
            return response.newBuilder().body(new ResponseBody() {
                final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
                    // readBytes totals what the caller has consumed; observed ensures that only
                    // one outcome is reported per body.
                    long readBytes; boolean observed;
                    @Override public long read(Buffer sink, long byteCount) throws IOException {
                        try {
                            long read = super.read(sink, byteCount);
                            if (read > 0) readBytes += read;
                            // The outcome is decided at the first end of stream. Zero bytes gives
                            // "empty_file". A known length that differs gives "truncated_file",
                            // for example a Content-Length of 1000 with 800 bytes read. An unknown
                            // length of -1 skips that check. If the caller closes the body before
                            // the end, nothing is recorded.
                            if (read == -1 && !observed) {
                                observed = true;
                                if (!chain.call().isCanceled()) {
                                    if (readBytes == 0) diagnostics.failure("empty_file");
                                    else if (body.contentLength() >= 0 && readBytes != body.contentLength()) diagnostics.failure("truncated_file");
                                    else diagnostics.success();
                                }
                            }
                            return read;
                        } catch (IOException error) {
                            // A read error is reported only if no outcome has been recorded yet,
                            // and is then rethrown.
                            if (!observed && !chain.call().isCanceled()) diagnostics.failure(error);
                            observed = true;
                            throw error;
                        }
                    }
                });
                @Override public MediaType contentType() { return body.contentType(); }
                @Override public long contentLength() { return body.contentLength(); }
                @Override public BufferedSource source() { return source; }
            }).build();
        };
    }
}
