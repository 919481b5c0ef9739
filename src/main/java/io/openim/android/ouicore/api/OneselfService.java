package io.openim.android.ouicore.api;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.reactivex.Observable;
import io.reactivex.functions.Function;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The signed-in user's own business API calls (paths relative to the chat base). Calls without a
 * token argument get the chat token from N. Only {@code account/login} is fixed by the server
 * contract; the other paths are this app's own naming.
 */
public interface OneselfService {
    /** Body {account, password (MD5 hex), platform, deviceID}; data {userID, imToken, chatToken}. */
    @POST("account/login")
    Observable<ResponseBody> login(@Body RequestBody body);

    /** Body {token (the carrier's one-click token), platform, deviceID}; data as login's. */
    @POST("account/login/one_click")
    Observable<ResponseBody> oneClickLogin(@Body RequestBody body);

    @POST("customer_service/message_audit/recipient_action/{action}")
    Observable<ResponseBody> recipientAuditAction(@Path("action") String action,
                                                  @Header("token") String token,
                                                  @Body RequestBody body);

    @POST("user/discovery_privacy/get")
    Observable<ResponseBody> getDiscoveryPrivacy(@Body RequestBody body);

    @POST("user/discovery_privacy/set")
    Observable<ResponseBody> setDiscoveryPrivacy(@Body RequestBody body);

    @POST("user/personal_qr/get")
    Observable<ResponseBody> getPersonalQr(@Body RequestBody body);

    @POST("user/personal_qr/resolve")
    Observable<ResponseBody> resolvePersonalQr(@Body RequestBody body);

    @POST("message/recipient_view/sync")
    Observable<ResponseBody> syncRecipientViews(@Body RequestBody body);

    @POST("message/mutation/sync")
    Observable<ResponseBody> syncMessageMutations(@Body RequestBody body);

    /**
     * Reads the {errCode, errMsg, errDlt, data} envelope: a non-zero errCode throws
     * {@link RXRetrofitException} with the server's message, otherwise data is converted to cls.
     */
    static <T> Function<ResponseBody, T> turn(Class<T> cls) {
        return responseBody -> {
            String text;
            try (ResponseBody body = responseBody) {
                text = body.string();
            }
            JSONObject envelope;
            try {
                envelope = JSON.parseObject(text);
            } catch (RuntimeException e) {
                throw new RXRetrofitException("Malformed response");
            }
            if (envelope == null) throw new RXRetrofitException("Empty response body");
            int code = envelope.getIntValue("errCode");
            if (code != 0) {
                String message = envelope.getString("errMsg");
                throw new RXRetrofitException(code,
                    TextUtils.isEmpty(message) ? envelope.getString("errDlt") : message);
            }
            T data = envelope.getObject("data", cls);
            if (data == null) throw new RXRetrofitException("Missing data");
            return data;
        };
    }
}
