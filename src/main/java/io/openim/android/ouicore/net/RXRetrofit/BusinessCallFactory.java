/*
 * Sends each request to one of three clients built from the same base client, which differ only in
 * their whole-call timeout: 25 seconds for ordinary requests, ten minutes for multipart bodies,
 * and none for @Streaming methods.
 */
package io.openim.android.ouicore.net.RXRetrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Invocation;
import retrofit2.http.Streaming;

/** Separates upload and long-running deadlines from ordinary short requests. */
public final class BusinessCallFactory implements Call.Factory {
    private final OkHttpClient ordinary, upload, stream;
    public BusinessCallFactory(OkHttpClient base) {
        ordinary = base.newBuilder().callTimeout(25, TimeUnit.SECONDS).build();
        upload = base.newBuilder().callTimeout(10, TimeUnit.MINUTES).build();
        // A timeout of 0 disables the call deadline, so streamed bodies are not cut off.
        stream = base.newBuilder().callTimeout(0, TimeUnit.MILLISECONDS).build();
    }
    @Override public Call newCall(Request request) {
        Invocation invocation = request.tag(Invocation.class);
        // Streaming is checked first, so a multipart @Streaming method gets no deadline; requests
        // without an Invocation tag fall through to the body check.
        if (invocation != null && invocation.method().isAnnotationPresent(Streaming.class)) {
            return stream.newCall(request);
        }
        if (request.body() instanceof MultipartBody) return upload.newCall(request);
        return ordinary.newCall(request);
    }
}
