package io.openim.android.ouicore.vm;

import android.content.Context;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.UserInfo;
import io.reactivex.Observable;
import okhttp3.ResponseBody;

/**
 * The signed-in user: login (business API, then the IM SDK), the restored session, and the login
 * and connection states screens show. Installed by BaseApp ({@code Easy.find(UserLogic.class)}).
 */
public class UserLogic {
    private static final String TAG = "UserLogic";
    /** The platform the business API knows this app by (Android). */
    private static final int PLATFORM = 2;

    public enum LoginStatus { DEFAULT, LOGGING, SUCCEED, FAIL }

    public enum ConnectStatus { DEFAULT, CONNECTING, CONNECTED, CONNECT_ERR }

    public final State<LoginStatus> loginStatus = new State<>(LoginStatus.DEFAULT);
    public final State<ConnectStatus> connectStatus = new State<>(ConnectStatus.DEFAULT);
    private boolean sdkStarted;

    private final OnConnListener connection = new OnConnListener() {
        @Override
        public void onConnecting() {
            connectStatus.setValue(ConnectStatus.CONNECTING);
        }

        @Override
        public void onConnectSuccess() {
            connectStatus.setValue(ConnectStatus.CONNECTED);
        }

        @Override
        public void onConnectFailed(int errCode, String errMsg) {
            connectStatus.setValue(ConnectStatus.CONNECT_ERR);
        }
    };

    public UserLogic() {
        IMEvent.getInstance().addConnListener(connection);
    }

    /** Whether a session is stored that {@link #loginCacheUser} can restore. */
    public boolean isCacheUser() {
        LoginCertificate cached = LoginCertificate.getCache(BaseApp.inst());
        return cached != null && !TextUtils.isEmpty(cached.userID) && !TextUtils.isEmpty(cached.imToken);
    }

    /**
     * Logs in with an account (or phone number) and password: the business API issues the user's
     * tokens, the IM SDK logs in with them, and the certificate is stored and becomes
     * {@code BaseApp.inst().loginCertificate}. A refusal reaches {@code onError} with the
     * server's code and message.
     */
    public void login(String account, String password, OnBase<LoginCertificate> callback) {
        loginStatus.setValue(LoginStatus.LOGGING);
        Parameter parameter = new Parameter()
            .add("account", account)
            .add("password", md5(password))
            .add("platform", PLATFORM)
            .add("deviceID", deviceID(BaseApp.inst()));
        signIn(N.API(OneselfService.class).login(parameter.buildJsonBody()), callback);
    }

    /**
     * Logs in with a carrier one-click token: the business API exchanges it for the tokens of the
     * user whose number the carrier vouched for, then as {@link #login}.
     */
    public void loginByCarrierToken(String token, OnBase<LoginCertificate> callback) {
        loginStatus.setValue(LoginStatus.LOGGING);
        Parameter parameter = new Parameter()
            .add("token", token)
            .add("platform", PLATFORM)
            .add("deviceID", deviceID(BaseApp.inst()));
        signIn(N.API(OneselfService.class).oneClickLogin(parameter.buildJsonBody()), callback);
    }

    private void signIn(Observable<ResponseBody> request, OnBase<LoginCertificate> callback) {
        request
            .map(OneselfService.turn(LoginCertificate.class))
            .compose(N.IOMain())
            .subscribe(new NetObserver<LoginCertificate>(TAG) {
                @Override
                public void onSuccess(LoginCertificate certificate) {
                    imLogin(certificate, callback);
                }

                @Override
                protected void onFailure(Throwable e) {
                    failed(callback, e instanceof RXRetrofitException
                        ? ((RXRetrofitException) e).errCode : -1, UserErrorMessage.fromThrowable(e));
                }
            });
    }

    /** Logs the IM SDK in again with the stored certificate. */
    public void loginCacheUser(OnBase<String> callback) {
        LoginCertificate cached = LoginCertificate.getCache(BaseApp.inst());
        OnBase<LoginCertificate> done = new OnBase<LoginCertificate>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) callback.onError(code, error);
            }

            @Override
            public void onSuccess(LoginCertificate data) {
                if (callback != null) callback.onSuccess(data.userID);
            }
        };
        if (cached == null || TextUtils.isEmpty(cached.userID) || TextUtils.isEmpty(cached.imToken)) {
            failed(done, -1, "No stored session");
            return;
        }
        loginStatus.setValue(LoginStatus.LOGGING);
        imLogin(cached, done);
    }

    private void imLogin(LoginCertificate certificate, OnBase<LoginCertificate> callback) {
        startSdk();
        OpenIMClient.getInstance().login(new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                failed(callback, code, error);
            }

            @Override
            public void onSuccess(String data) {
                // The nickname comes from the IM profile; without it the session still stands.
                OpenIMClient.getInstance().userInfoManager.getSelfUserInfo(new OnBase<UserInfo>() {
                    @Override
                    public void onError(int code, String error) {
                        succeeded(certificate, callback);
                    }

                    @Override
                    public void onSuccess(UserInfo info) {
                        if (info != null && !TextUtils.isEmpty(info.getNickname())) {
                            certificate.nickname = info.getNickname();
                        }
                        succeeded(certificate, callback);
                    }
                });
            }
        }, certificate.userID, certificate.imToken);
    }

    private void succeeded(LoginCertificate certificate, OnBase<LoginCertificate> callback) {
        BaseApp app = BaseApp.inst();
        certificate.cache(app);
        app.setLoginCertificate(certificate);
        loginStatus.setValue(LoginStatus.SUCCEED);
        AccountRecoveryCoordinator.getInstance().refresh();
        MessageMutationManager.getInstance().syncFromServer();
        if (callback != null) callback.onSuccess(certificate);
    }

    private void failed(OnBase<LoginCertificate> callback, int code, String message) {
        loginStatus.setValue(LoginStatus.FAIL);
        if (callback != null) callback.onError(code, message);
    }

    /** Starts the IM SDK once, on the IM server of the endpoint selected now. */
    private void startSdk() {
        if (sdkStarted) return;
        BaseApp app = BaseApp.inst();
        sdkStarted = OpenIMClient.getInstance().initSDK(app, new InitConfig(Constants.getImApiUrl(),
            Constants.getImWsUrl(), app.getFilesDir().getAbsolutePath() + "/openim"),
            IMEvent.getInstance().connListener);
        OpenIMClient.getInstance().setCustomBusinessListener(IMEvent.getInstance().businessListener);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random ID made once per installation. */
    private static String deviceID(Context context) {
        android.content.SharedPreferences preferences =
            context.getSharedPreferences("device", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
