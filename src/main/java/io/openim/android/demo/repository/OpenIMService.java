package io.openim.android.demo.repository;

import io.openim.android.ouicore.api.OneselfService;
import io.reactivex.functions.Function;
import okhttp3.ResponseBody;

/** The IM server's API answers in the same {errCode, errMsg, errDlt, data} envelope. */
public interface OpenIMService {
    /** The envelope's data as cls; a non-zero errCode throws with the server's message. */
    static <T> Function<ResponseBody, T> turn(Class<T> cls) {
        return OneselfService.turn(cls);
    }
}
