package io.openim.android.demo.repository;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The business (chat) API of the account screens; paths are relative to the chat base, and calls
 * made while signed in carry the chat token (N adds it).
 */
public interface BusinessService {
    /** Body {account (account, phone number or user ID), usedFor (2: password reset)}. */
    @POST("account/code/send")
    Observable<ResponseBody> sendVerificationCode(@Body RequestBody body);

    /** Body {account, usedFor, verifyCode}. */
    @POST("account/code/verify")
    Observable<ResponseBody> checkVerificationCode(@Body RequestBody body);

    /** Body {account, verifyCode, password (MD5 hex)}. */
    @POST("account/password/reset")
    Observable<ResponseBody> resetPassword(@Body RequestBody body);

    /** Body {selector: {userID | identifier}, receipt, renew}; data {userID, receipt, notice, appeal}. */
    @POST("account/appeal/open")
    Observable<ResponseBody> openAppeal(@Body RequestBody body);

    /** Body {receipt, content}; data the appeal {appealID, content, status, createTime}. */
    @POST("account/appeal/submit")
    Observable<ResponseBody> submitAppeal(@Body RequestBody body);

    /** Body {pageNumber, showNumber}; data {total, records}. */
    @POST("user/login_records")
    Observable<ResponseBody> getDeviceLoginRecords(@Body RequestBody body);

    /** Body {pageNumber, showNumber, pagination}; data {total, reports}. */
    @POST("user/report/list")
    Observable<ResponseBody> getMyReportList(@Body RequestBody body);

    /** Body {content, evidence (FeedbackEvidence.capture)}; data {feedbackID}. */
    @POST("user/feedback/submit")
    Observable<ResponseBody> submitFeedback(@Body RequestBody body);

    /** The envelope's data as parsed JSON (an object or an array). */
    static Function<ResponseBody, Object> turnData() {
        return OpenIMService.turn(Object.class);
    }
}
