/*
 * Reads and updates the user's discovery privacy switches through OneselfService: get fetches all
 * three, and set submits one switch at a time. Both go through request, which turns the response
 * into a string, checks the errCode envelope and builds Settings from data. A transport failure, a
 * non-zero errCode, a missing data object or a parse exception all end in onError; only server
 * errors carry their own code, the rest use -1.
 */
package io.openim.android.ouicore.repository;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.reactivex.Observable;

import okhttp3.ResponseBody;

/**
 * 用户可发现性设置的 HTTP 接口，仓库本身不缓存状态。
 */
public final class DiscoveryPrivacyRepository {
    /**
     * Each of these names serves as the request key for set and as the key read from the response
     * data.
     */
    public static final String FIELD_QR_CODE = "allowQRCode";
    public static final String FIELD_ID_SEARCH = "allowIDSearch";
    public static final String FIELD_PHONE_SEARCH = "allowPhoneSearch";

    /**
     * Fields default to true, matching the fallback used when the response omits a key.
     */
    public static final class Settings {
        public boolean allowQRCode = true;
        public boolean allowIDSearch = true;
        public boolean allowPhoneSearch = true;
        /**
         * Stays 0 when the response has no updatedAt.
         */
        public long updatedAt;
    }

    public interface Callback {
        void onSuccess(Settings settings);

        void onError(int errorCode, String message);
    }

    private static final DiscoveryPrivacyRepository INSTANCE =
            new DiscoveryPrivacyRepository();

    public static DiscoveryPrivacyRepository getInstance() { return INSTANCE; }

    /**
     * The request body carries no parameters.
     */
    public void get(Callback callback) {
        request(N.API(OneselfService.class)
                .getDiscoveryPrivacy(new Parameter().buildJsonBody()), callback);
    }

    /** 每个开关独立提交。 */
    public void set(String field, boolean value, Callback callback) {
        // An unknown field is rejected locally with -1 and no request is made.
        if (!isSupportedField(field)) {
            callback.onError(-1, "设置项无效");
            return;
        }
        request(N.API(OneselfService.class).setDiscoveryPrivacy(new Parameter()
                .add(field, value).buildJsonBody()), callback);
    }

    private void request(Observable<ResponseBody> observable, Callback callback) {
        observable.map(ResponseBody::string).compose(N.IOMain())
                .subscribe(new NetObserver<String>("DiscoveryPrivacy") {
                    @Override protected void onFailure(Throwable e) {
                        callback.onError(-1, UserErrorMessage.fromThrowable(e));
                    }

                    @Override public void onSuccess(String response) {
                        try {
                            // Any RuntimeException below is turned into onError; this includes one
                            // thrown from callback.onSuccess, so a callback that throws can then
                            // also receive onError.
                            JSONObject root = JSON.parseObject(response);
                            // A missing errCode reads as 0 and is treated as success.
                            int code = root.getIntValue("errCode");
                            if (code != 0) {
                                callback.onError(code, UserErrorMessage.fromError(
                                        code, root.getString("errDlt")));
                                return;
                            }
                            JSONObject data = root.getJSONObject("data");
                            if (data == null) {
                                callback.onError(-1, "设置读取失败，请稍后重试");
                                return;
                            }
                            Settings settings = new Settings();
                            // Missing keys fall back to true; data {"allowIDSearch":false} yields
                            // QR true, ID search false and phone search true.
                            settings.allowQRCode = data.getBooleanValue(FIELD_QR_CODE, true);
                            settings.allowIDSearch = data.getBooleanValue(FIELD_ID_SEARCH, true);
                            settings.allowPhoneSearch = data.getBooleanValue(FIELD_PHONE_SEARCH, true);
                            settings.updatedAt = data.getLongValue("updatedAt");
                            callback.onSuccess(settings);
                        } catch (RuntimeException e) {
                            callback.onError(-1, "设置读取失败，请稍后重试");
                        }
                    }
                });
    }

    private boolean isSupportedField(String field) {
        return TextUtils.equals(FIELD_QR_CODE, field)
                || TextUtils.equals(FIELD_ID_SEARCH, field)
                || TextUtils.equals(FIELD_PHONE_SEARCH, field);
    }
}
