/*
 * Declares the Retrofit POST endpoints for conversation folders; each takes a JSON request body
 * and returns the raw response body, which callers decode into errCode, errMsg and data
 * themselves.
 */
package io.openim.android.ouicore.repository;

import io.reactivex.Observable;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ConversationFolderService {
    @POST("account/conversation_folder/list")
    Observable<ResponseBody> list(@Body RequestBody body);

    @POST("account/conversation_folder/create")
    Observable<ResponseBody> create(@Body RequestBody body);

    @POST("account/conversation_folder/rename")
    Observable<ResponseBody> rename(@Body RequestBody body);

    @POST("account/conversation_folder/reorder")
    Observable<ResponseBody> reorder(@Body RequestBody body);

    @POST("account/conversation_folder/delete")
    Observable<ResponseBody> delete(@Body RequestBody body);

    @POST("account/conversation_folder/move")
    Observable<ResponseBody> move(@Body RequestBody body);
}
