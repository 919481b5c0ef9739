package io.openim.android.ouicore.identity;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retired identities: user IDs whose earlier holder is gone (the account was closed, and the ID
 * may have been issued again). Messages of a retired identity from before its retirement are not
 * shown; see {@link RetiredMessageGuard}.
 */
public final class IdentityRetirementManager {
    private static final IdentityRetirementManager INSTANCE = new IdentityRetirementManager();

    /** User ID → when it was retired. */
    private final Map<String, Long> retired = new HashMap<>();
    private String loadedUserID = "";
    private String lastError = "";

    private IdentityRetirementManager() {
    }

    public static IdentityRetirementManager getInstance() {
        return INSTANCE;
    }

    /** Null or empty after a successful sync; the reason of the last failure otherwise. */
    public synchronized String lastError() {
        return lastError;
    }

    /**
     * Reads the retired identities from the server, then runs onDone on the main thread; the list
     * is replaced only by a successful answer for the account that asked.
     */
    public void syncFromServer(Runnable onDone) {
        String userID = currentUserID();
        synchronized (this) {
            if (!userID.equals(loadedUserID)) {
                loadedUserID = userID;
                retired.clear();
            }
            lastError = "pending";
        }
        if (userID.isEmpty()) {
            fail("not signed in", onDone);
            return;
        }
        N.API(Service.class).list(new Parameter().buildJsonBody())
            .map(ResponseBody::string)
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>("IdentityRetirement") {
                @Override
                public void onSuccess(String body) {
                    Map<String, Long> next = new HashMap<>();
                    try {
                        JSONObject response = JSON.parseObject(body);
                        if (response == null || response.getIntValue("errCode") != 0) {
                            throw new IllegalStateException(response == null
                                ? "empty response" : response.getString("errMsg"));
                        }
                        JSONObject data = response.getJSONObject("data");
                        JSONArray list = data == null ? null : data.getJSONArray("retired");
                        if (list == null) throw new IllegalStateException("missing retired list");
                        for (int i = 0; i < list.size(); i++) {
                            JSONObject item = list.getJSONObject(i);
                            String id = item.getString("userID");
                            if (TextUtils.isEmpty(id)) throw new IllegalStateException("invalid entry");
                            next.put(id, item.getLongValue("retiredAt"));
                        }
                    } catch (RuntimeException e) {
                        fail(String.valueOf(e.getMessage()), onDone);
                        return;
                    }
                    synchronized (IdentityRetirementManager.this) {
                        if (!userID.equals(currentUserID()) || !userID.equals(loadedUserID)) {
                            lastError = "account changed";
                        } else {
                            retired.clear();
                            retired.putAll(next);
                            lastError = "";
                        }
                    }
                    if (onDone != null) onDone.run();
                }

                @Override
                protected void onFailure(Throwable e) {
                    fail(String.valueOf(e.getMessage()), onDone);
                }
            });
    }

    /**
     * The time the identity was retired, or -1 when it is not retired. The list belongs to the
     * account that read it; another account (or none) starts without one until it syncs.
     */
    synchronized long retiredAt(String userID) {
        String current = currentUserID();
        if (!current.equals(loadedUserID)) {
            loadedUserID = current;
            retired.clear();
        }
        Long at = userID == null ? null : retired.get(userID);
        return at == null ? -1 : at;
    }

    private void fail(String message, Runnable onDone) {
        synchronized (this) {
            lastError = TextUtils.isEmpty(message) ? "sync failed" : message;
        }
        if (onDone != null) onDone.run();
    }

    private static String currentUserID() {
        BaseApp app = BaseApp.inst();
        return app == null || app.loginCertificate == null || app.loginCertificate.userID == null
            ? "" : app.loginCertificate.userID;
    }

    interface Service {
        /** data {retired: [{userID, retiredAt}]}. */
        @POST("user/retired_identity/list")
        Observable<ResponseBody> list(@Body RequestBody body);
    }
}
