package io.openim.android.demo.update;

import io.openim.android.ouicore.net.AppDns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Moves an update package into its ".part" file, resuming from what an earlier attempt left there.
 * Every way it can fail is a {@link Kind}; the names are the worker's "update_error" values.
 */
final class AppUpdateTransfer {
    enum Kind {
        DNS,
        TLS,
        HTTP,
        TIMEOUT,
        RANGE,
        TRUNCATED,
        STORAGE,
        CHECKSUM,
        PACKAGE,
        VALIDATION,
        CERTIFICATE,
        INSTALLED_SIGNATURE,
        VERSION_CHANGED
    }

    static final class Failure extends Exception {
        final Kind kind;

        Failure(Kind kind) {
            super(kind.name());
            this.kind = kind;
        }

        Failure(Kind kind, Throwable cause) {
            super(kind.name(), cause);
            this.kind = kind;
        }
    }

    interface Progress {
        void percent(int value);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            // A redirect may move the download but never off https.
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    private AppUpdateTransfer() {}

    /**
     * Returns once {@code part} holds {@code size} bytes. A failure that leaves a usable prefix
     * keeps it for the next attempt; a part that can't be resumed is deleted.
     */
    static void download(String url, File part, long size, Progress progress) throws Failure {
        long offset = part.isFile() ? part.length() : 0;
        if (offset > size) {
            part.delete();
            offset = 0;
        }
        if (offset == size) return;
        HttpUrl target = HttpUrl.parse(url == null ? "" : url);
        if (target == null || !target.isHttps()) throw new Failure(Kind.VALIDATION);
        Request.Builder request = new Request.Builder().url(target).get();
        if (offset > 0) request.header("Range", "bytes=" + offset + "-");
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            if (response.code() == 416) {
                part.delete();
                throw new Failure(Kind.RANGE);
            }
            if (!response.isSuccessful() || response.body() == null) throw new Failure(Kind.HTTP);
            boolean resumed = response.code() == 206;
            // A partial answer must start exactly where the part file ends; a full answer restarts.
            if (resumed && (offset == 0 || rangeStart(response.header("Content-Range")) != offset)) {
                part.delete();
                throw new Failure(Kind.RANGE);
            }
            long written = resumed ? offset : 0;
            int shown = -1;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = response.body().byteStream();
                 OutputStream out = open(part, resumed)) {
                while (true) {
                    int count;
                    try {
                        count = in.read(buffer);
                    } catch (IOException e) {
                        throw network(e, target.host());
                    }
                    if (count == -1) break;
                    // More bytes than the release has can't be the package.
                    if (written + count > size) {
                        out.close();
                        part.delete();
                        throw new Failure(Kind.TRUNCATED);
                    }
                    try {
                        out.write(buffer, 0, count);
                    } catch (IOException e) {
                        throw new Failure(Kind.STORAGE, e);
                    }
                    written += count;
                    int percent = (int) (written * 100 / size);
                    if (percent != shown) {
                        shown = percent;
                        progress.percent(percent);
                    }
                }
            } catch (IOException e) {
                // Closing the part file failed.
                throw new Failure(Kind.STORAGE, e);
            }
            // A stream that ended early keeps its prefix for a resumed attempt.
            if (written < size) throw new Failure(Kind.TRUNCATED);
        } catch (IOException e) {
            throw network(e, target.host());
        }
    }

    private static OutputStream open(File part, boolean append) throws Failure {
        try {
            return new FileOutputStream(part, append);
        } catch (IOException e) {
            throw new Failure(Kind.STORAGE, e);
        }
    }

    /** The first byte of "bytes START-END/TOTAL", or -1. */
    private static long rangeStart(String header) {
        if (header == null || !header.startsWith("bytes ")) return -1;
        int dash = header.indexOf('-');
        try {
            return dash > 6 ? Long.parseLong(header.substring(6, dash).trim()) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Failure network(IOException e, String host) {
        if (AppDns.addressFailure(e)) {
            AppDns.failed(host);
            return new Failure(Kind.DNS, e);
        }
        for (Throwable item = e; item != null; item = item.getCause()) {
            if (item instanceof SSLException) return new Failure(Kind.TLS, e);
        }
        if (e instanceof InterruptedIOException) return new Failure(Kind.TIMEOUT, e);
        return new Failure(Kind.HTTP, e);
    }
}
