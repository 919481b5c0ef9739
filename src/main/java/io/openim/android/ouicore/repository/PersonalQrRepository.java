/*
 * Fetches the account's personal QR and resolves scanned QR text to a chat target through
 * OneselfService. Both requests go through parse, which checks the errCode envelope and hands the
 * data object to a Parser given per call. Transport failures, non-zero codes and any exception
 * thrown by a parser arrive as onError; only server errors carry their own code, the rest use -1.
 */
package io.openim.android.ouicore.repository;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;

import okhttp3.ResponseBody;

/** 账号个人二维码的获取与解析。 */
public final class PersonalQrRepository {

    /**
     * Filled from the data object by fastjson field-name mapping.
     */
    public static final class PersonalQr {
        public String publicUserID;
        public String qrText;
    }

    /**
     * Filled from the target object in the resolve response.
     */
    public static final class ResolvedTarget {
        public String userID;
        public String publicUserID;
        public String nickname;
        public String faceURL;
    }

    public interface Callback<T> {
        void onSuccess(T value);

        void onError(int errorCode, String message);
    }

    private static final PersonalQrRepository INSTANCE =
            new PersonalQrRepository();

    public static PersonalQrRepository getInstance() { return INSTANCE; }

    public void get(Callback<PersonalQr> callback) {
        request(callback);
    }

    private void request(Callback<PersonalQr> callback) {
        parse(N.API(OneselfService.class)
                        .getPersonalQr(new Parameter().buildJsonBody()),
                data -> data.toJavaObject(PersonalQr.class), callback);
    }

    public void resolve(String qrText, Callback<ResolvedTarget> callback) {
        // Empty text or text over 512 characters is rejected locally with -1 and no request is
        // made.
        if (TextUtils.isEmpty(qrText) || qrText.length() > 512) {
            callback.onError(-1, "该二维码无效或当前不可用");
            return;
        }
        parse(N.API(OneselfService.class).resolvePersonalQr(new Parameter()
                        .add("qrText", qrText).buildJsonBody()), data -> {
            // 未解析或不是单聊动作时返回 null。
            if (!data.getBooleanValue("resolved")
                    || !"open_single_chat".equals(data.getString("action"))) {
                // This null reaches callback.onSuccess as a value, not onError, so callers must
                // treat a null target as not resolvable.
                return null;
            }
            return data.getObject("target", ResolvedTarget.class);
        }, callback);
    }

    private <T> void parse(Observable<ResponseBody> observable, Parser<T> parser,
                           Callback<T> callback) {
        observable.map(ResponseBody::string).compose(N.IOMain())
                .subscribe(new NetObserver<String>("PersonalQr") {
                    @Override protected void onFailure(Throwable e) {
                        // Transport errors pass the exception message through, with a generic
                        // fallback only when no exception is given.
                        callback.onError(-1, e == null ? "操作失败，请稍后重试"
                                : e.getMessage());
                    }

                    @Override public void onSuccess(String response) {
                        try {
                            JSONObject root = JSON.parseObject(response);
                            // A missing errCode reads as 0 and counts as success.
                            int code = root.getIntValue("errCode");
                            if (code != 0) {
                                String detail = root.getString("errDlt");
                                callback.onError(code, TextUtils.isEmpty(detail)
                                        ? "操作失败，请稍后重试" : detail);
                                return;
                            }
                            // A missing data object gives null here, so both parsers throw and the
                            // catch reports the parse-failure message.
                            callback.onSuccess(
                                    parser.parse(root.getJSONObject("data")));
                        } catch (Exception e) {
                            callback.onError(-1, "数据解析失败，请稍后重试");
                        }
                    }
                });
    }

    /**
     * May throw; any exception it throws becomes onError with -1.
     */
    private interface Parser<T> { T parse(JSONObject data) throws Exception; }
}
