package io.openim.android.demo.repository;

import io.openim.android.ouicore.api.OneselfService;
import io.reactivex.functions.Function;
import okhttp3.ResponseBody;

/** Reading the app servers' answers. */
public interface OpenIMService {
    /**
     * Unwraps the {errCode, errMsg, errDlt, data} envelope into data as {@code cls}; a non-zero
     * errCode fails with the server's code and message.
     */
    static <T> Function<ResponseBody, T> turn(Class<T> cls) {
        return OneselfService.turn(cls);
    }
}
