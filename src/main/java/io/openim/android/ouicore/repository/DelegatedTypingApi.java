/*
 * Sends and reads typing state through the chat API, and pulls typing notices out of pushed
 * frames. consume searches a frame and its nested payloads for a typing-changed key, then posts
 * the conversation and peer pair to hints on the main thread. send and read both go through
 * request, which sends the current login token. request rejects the call, and later its result, if
 * the login has changed in between.
 */
package io.openim.android.ouicore.repository;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;

import java.util.Objects;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public final class DelegatedTypingApi {
    /**
     * Each value is a two-element array: conversation ID, then peer user ID.
     */
    public static final MutableLiveData<String[]> hints = new MutableLiveData<>();

    public static DelegatedTypingState.Scheduler scheduler(Handler handler) {
        // Returns a function that removes the posted runnable, so a pending delayed task can be
        // cancelled on the same handler.
        return (delay, runnable) -> {
            handler.postDelayed(runnable, delay);
            return () -> handler.removeCallbacks(runnable);
        };
    }

    public static String actor() {
        return BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
    }

    public static String token() {
        return BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.chatToken;
    }

    public static boolean consume(String frame) {
        try {
            JSONObject root = JSON.parseObject(frame);
            // Unwraps at most four levels, trying detail, then content, then businessMessage; each
            // can be a JSON object or a JSON string, so a typing key nested five levels deep is
            // not found.
            for (int depth = 0; depth < 4 && root != null; depth += 1) {
                if ("chat.typing.changed".equals(root.getString("key"))) {
                    JSONObject data = root.get("data") instanceof String
                        ? JSON.parseObject(root.getString("data"))
                        : root.getJSONObject("data");
                    if (data != null && data.get("conversationID") instanceof String
                        && data.get("peerUserID") instanceof String) {
                        String[] payload = {
                            data.getString("conversationID"),
                            data.getString("peerUserID")
                        };
                        // Posted to the main looper because setValue must run on the main thread
                        // and frames may arrive on another one.
                        new Handler(Looper.getMainLooper()).post(() -> hints.setValue(payload));
                    }
                    // A frame with the typing key counts as consumed even when its data lacks the
                    // two string fields, so callers do not handle it elsewhere.
                    return true;
                }
                Object nested = root.get("detail");
                if (nested == null) {
                    nested = root.get("content");
                }
                if (nested == null) {
                    nested = root.get("businessMessage");
                }
                if (nested instanceof String) {
                    root = JSON.parseObject((String) nested);
                } else if (nested instanceof JSONObject) {
                    root = (JSONObject) nested;
                } else {
                    root = null;
                }
            }
        } catch (Exception ignored) {
            // Frames that cannot be parsed are not typing hints.
        }
        return false;
    }

    /**
     * Success data is ignored; only failures are reported, through failed.
     */
    public static void send(DelegatedTypingState.Scope scope, JSONObject body, Runnable failed) {
        request(scope.actor, scope.token, "customer_service/message_audit/handling/typing", body,
            new DelegatedTypingState.Completion() {
                public void success(JSONObject data) {
                }

                public void failure() {
                    failed.run();
                }
            });
    }

    public static void read(String peerUserID, DelegatedTypingState.Completion completion) {
        request(actor(), token(), "message/typing/state", new JSONObject()
            .fluentPut("peerUserID", peerUserID), completion);
    }

    private static void request(String actor, String token, String path, JSONObject body,
                                DelegatedTypingState.Completion completion) {
        // Fails at once, without a request, when the scope's actor is empty or its actor or token
        // no longer match the current login.
        if (actor == null || actor.isEmpty() || !Objects.equals(actor, actor())
            || !Objects.equals(token, token())) {
            completion.failure();
            return;
        }
        Parameter parameter = new Parameter();
        // Copies each top-level entry of body into the request parameters.
        for (String key : body.keySet()) {
            parameter.add(key, body.get(key));
        }
        N.APIWithoutReplay(Transport.class).request(path, token, parameter.buildJsonBody())
            .map(ResponseBody::string).compose(N.IOMain())
            .subscribe(new NetObserver<String>("Typing") {
                @Override
                protected void onFailure(Throwable throwable) {
                    completion.failure();
                }

                @Override
                public void onSuccess(String text) {
                    // Checked again on the response, so a result that arrives after a logout or
                    // account switch is reported as a failure.
                    if (!Objects.equals(actor, actor()) || !Objects.equals(token, token())) {
                        completion.failure();
                        return;
                    }
                    try {
                        JSONObject root = JSON.parseObject(text);
                        // Treats a missing or non-numeric errCode as failure; success may pass
                        // null when the response has no data object.
                        if (!(root.get("errCode") instanceof Number) || root.getIntValue("errCode") != 0) {
                            completion.failure();
                        } else {
                            completion.success(root.getJSONObject("data"));
                        }
                    } catch (Exception error) {
                        completion.failure();
                    }
                }
            });
    }

    public interface Transport {
        @POST
        Observable<ResponseBody> request(@Url String url, @Header("token") String token,
                                         @Body RequestBody body);
    }

}
