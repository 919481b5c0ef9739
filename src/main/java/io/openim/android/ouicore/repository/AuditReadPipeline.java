/*
 * Turns a stream of raw response bodies into Result values. It subscribes on the work scheduler,
 * reads and closes each body, decodes the errCode envelope into either a business error or parsed
 * data, and emits on the main scheduler. The trace is told when the body is read, when decoding
 * fails and when each result is ready. Parse failures become Results rather than stream errors;
 * only body-reading errors reach onError.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.diagnostics.AuditReadTrace;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.functions.Function;

import okhttp3.ResponseBody;

final class AuditReadPipeline {
    private AuditReadPipeline() {
    }

    static final class Result<T> {
        final int code;
        final String error;
        final T value;
        final boolean parseFailed;

        Result(int code, String error, T value) {
            this(code, error, value, false);
        }
        Result(int code, String error, T value, boolean parseFailed) {
            this.code = code; this.error = error; this.value = value; this.parseFailed = parseFailed;
        }
    }

    static <T> Observable<Result<T>> decode(Observable<ResponseBody> source,
                                           Function<JSONObject, T> parser,
                                           AuditReadTrace trace,
                                           Scheduler work,
                                           Scheduler main) {
        return source.subscribeOn(work).map(body -> {
            final String text;
            // try-with-resources closes the body even when string() throws; that exception skips
            // the try below and reaches doOnError.
            try (ResponseBody owned = body) {
                text = owned.string();
            }
            trace.bodyReady();
            try {
                JSONObject json = JSON.parseObject(text);
                int code = CustomerServiceRepository.responseCode(json);
                if (code != 0) {
                    // Only a 500 carrying this exact errDlt text is reported as 504; every other
                    // code passes through unchanged.
                    int shown = code == 500 && "请求处理超时，请稍后重试".equals(json.getString("errDlt")) ? 504 : code;
                    return new Result<T>(shown, CustomerServiceRepository.businessError(json), null);
                }
                JSONObject data = json.getJSONObject("data");
                // A missing data object is replaced with an empty one, so the parser never
                // receives null.
                return new Result<>(0, null, parser.apply(data == null ? new JSONObject() : data));
            } catch (Exception e) {
                // Malformed JSON, an unreadable code or a parser exception becomes code -1 with
                // parseFailed set, and the stream continues.
                trace.failure(e, false);
                return new Result<T>(-1, e.getMessage(), null, true);
            }
        }).doOnNext(result -> trace.ready())
                .doOnError(e -> { trace.failure(e, false); trace.ready(); })
                .observeOn(main);
    }
}
