// Stand-in for the carrier one-click login SDK (com.mobile.auth.gatewayauth): the sign-in service.
// The phone's number is the setting rallevik.carrier.number (a system property; when unset, the
// environment variable RALLEVIK_CARRIER_NUMBER): without it there is no carrier network and one-click
// login is unavailable. getLoginToken shows the privacy dialog; on consent the carrier's gateway (the
// stand-in server named by rallevik.standin, POST /carrier/token) issues a one-use token for that
// number, which the app's server exchanges for a login.
package com.mobile.auth.gatewayauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class PhoneNumberAuthHelper {
    public static final String CODE_SUCCESS = "600000";
    public static final String CODE_UNAVAILABLE = "600008";
    public static final String CODE_FAILED = "600011";
    public static final String CODE_CANCELLED = "700000";
    private static final String NUMBER_SETTING = "rallevik.carrier.number";
    private static final String SERVER_SETTING = "rallevik.standin";
    private static PhoneNumberAuthHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private TokenResultListener listener;

    private PhoneNumberAuthHelper() {}

    /** The sign-in service; the listener given last hears the outcomes. */
    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) instance = new PhoneNumberAuthHelper();
        instance.listener = listener;
        return instance;
    }

    static synchronized PhoneNumberAuthHelper current() {
        return instance;
    }

    /** Whether a carrier network gives this phone's number and the gateway is known. */
    public boolean checkEnvAvailable() {
        return setting(NUMBER_SETTING) != null && setting(SERVER_SETTING) != null;
    }

    /** Shows the privacy dialog; consent fetches the token, closing it fails with CODE_CANCELLED. */
    public void getLoginToken(Context context, int timeoutMillis) {
        if (!checkEnvAvailable()) {
            fail(CODE_UNAVAILABLE, "no carrier network");
            return;
        }
        Intent intent = new Intent(context, PrivacyDialogActivity.class)
                .putExtra(PrivacyDialogActivity.EXTRA_NUMBER, masked(setting(NUMBER_SETTING)));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    void consented() {
        String number = setting(NUMBER_SETTING);
        String server = setting(SERVER_SETTING);
        new Thread(() -> {
            JSONObject body = new JSONObject();
            body.put("phoneNumber", number);
            Request request = new Request.Builder().url("https://" + server + "/carrier/token")
                    .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json")))
                    .build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                JSONObject envelope = JSON.parseObject(response.body().string());
                JSONObject data = envelope.getJSONObject("data");
                if (envelope.getIntValue("errCode") != 0 || data == null) {
                    fail(CODE_FAILED, envelope.getString("errMsg"));
                    return;
                }
                JSONObject ret = new JSONObject();
                ret.put("code", CODE_SUCCESS);
                ret.put("msg", "success");
                ret.put("token", data.getString("token"));
                main.post(() -> listener.onTokenSuccess(ret.toJSONString()));
            } catch (Exception e) {
                fail(CODE_FAILED, String.valueOf(e.getMessage()));
            }
        }, "carrier-auth").start();
    }

    void cancelled() {
        fail(CODE_CANCELLED, "cancelled");
    }

    private void fail(String code, String message) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", message);
        main.post(() -> listener.onTokenFailed(ret.toJSONString()));
    }

    private static String masked(String number) {
        return number.length() < 7 ? number : number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    private static String setting(String name) {
        String value = System.getProperty(name);
        if (value == null) value = System.getenv(name.replace('.', '_').toUpperCase());
        return value == null || value.isEmpty() ? null : value;
    }
}
