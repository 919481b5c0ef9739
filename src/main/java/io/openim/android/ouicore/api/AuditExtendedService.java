package io.openim.android.ouicore.api;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

/** The reviewer's extended audit actions on the chat base (paths are this app's own naming). */
public interface AuditExtendedService {
    @POST("customer_service/message_audit/owner_history/clear")
    Observable<ResponseBody> clearOwner(@Header("token") String token, @Body RequestBody body);

    @POST("customer_service/message_audit/proxy/send_card")
    Observable<ResponseBody> sendCard(@Header("token") String token, @Body RequestBody body);

    @POST("customer_service/message_audit/proxy/card_user")
    Observable<ResponseBody> findCardUser(@Header("token") String token, @Body RequestBody body);

    @POST("customer_service/message_audit/proxy/send_voice")
    Observable<ResponseBody> sendVoice(@Header("token") String token, @Body RequestBody body);

    @POST("customer_service/message_audit/proxy/send_video")
    Observable<ResponseBody> sendVideo(@Header("token") String token, @Body RequestBody body);

    @POST("customer_service/message_audit/contact_policy/get")
    Observable<ResponseBody> getContactPolicy(@Header("token") String token, @Body RequestBody body);

    @POST("customer_service/message_audit/contact_policy/set")
    Observable<ResponseBody> setContactPolicy(@Header("token") String token, @Body RequestBody body);
}
