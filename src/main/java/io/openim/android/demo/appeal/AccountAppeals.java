package io.openim.android.demo.appeal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The account appeal client for a banned account, used while signed out. The server opens an appeal
 * session for the account a selector names and gives a receipt for it; the receipt is kept on this
 * device per selector, so opening again resumes that session until it expires.
 */
public class AccountAppeals {
    private static final String PREFS = "account_appeal_receipts";
    private static final Map<String, Session> HELD = new ConcurrentHashMap<>();

    /** An open appeal session: the account, its ban notice, and the latest appeal (or null). */
    public static final class Session {
        public String userID;
        public JSONObject notice;
        public String receipt;
        public JSONObject appeal;
    }

    /** A refusal by the server: its code and message. */
    public static final class Failure extends Throwable {
        public final int code;

        public Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private volatile boolean closed;

    public static JSONObject object() {
        return new JSONObject();
    }

    public static JSONObject object(String key, String value) {
        JSONObject object = new JSONObject();
        object.put(key, value);
        return object;
    }

    /** The notice's texts before the server has sent the account's own. */
    public static JSONObject defaultNotice() {
        JSONObject notice = new JSONObject();
        notice.put("title", "Account suspended");
        notice.put("description", "");
        notice.put("reason", "");
        notice.put("decisionDescription", "");
        notice.put("result", "");
        notice.put("accountLabel", "Account");
        notice.put("reasonLabel", "Reason");
        notice.put("resultLabel", "Decision");
        notice.put("appealDescription", "");
        notice.put("dismissText", "Close");
        notice.put("appealText", "Appeal");
        return notice;
    }

    /** Keeps the session for the next screen in this process; the handle finds it with {@link #held}. */
    public static String hold(Session session) {
        String handle = UUID.randomUUID().toString();
        HELD.put(handle, session);
        return handle;
    }

    /** The session held under {@code handle}, or null (another process, or never held). */
    public static Session held(String handle) {
        return handle == null ? null : HELD.get(handle);
    }

    /**
     * Opens the appeal session of the account {@code selector} names, resuming the one whose receipt
     * this device keeps unless {@code renew} asks for a new one. A server refusal is a
     * {@link Failure}; the receipt kept is replaced by the one the server answers with.
     */
    public Observable<Session> openOrResume(Activity activity, JSONObject selector, boolean renew) {
        Context context = activity.getApplicationContext();
        String key = selector.toJSONString();
        return Observable.defer(() -> {
            SharedPreferences receipts = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String receipt = renew ? null : receipts.getString(key, null);
            return N.APIWithoutReplay(BusinessService.class).openAppeal(new Parameter()
                    .add("selector", selector)
                    .add("receipt", receipt)
                    .add("renew", renew)
                    .buildJsonBody())
                .map(BusinessService.turnData())
                .onErrorResumeNext(AccountAppeals.<Object>refusal())
                .map(data -> {
                    JSONObject answer = (JSONObject) data;
                    Session session = new Session();
                    session.userID = answer.getString("userID");
                    session.notice = answer.getJSONObject("notice");
                    session.receipt = answer.getString("receipt");
                    session.appeal = answer.getJSONObject("appeal");
                    if (!closed) receipts.edit().putString(key, session.receipt).apply();
                    return session;
                });
        });
    }

    /** Files the appeal of an open session; answers the appeal as the server keeps it. */
    public Observable<JSONObject> submit(Session session, String content) {
        return N.APIWithoutReplay(BusinessService.class).submitAppeal(new Parameter()
                .add("receipt", session.receipt)
                .add("content", content)
                .buildJsonBody())
            .map(BusinessService.turnData())
            .onErrorResumeNext(AccountAppeals.<Object>refusal())
            .map(data -> (JSONObject) data);
    }

    /** A business error of the server becomes a {@link Failure}; others pass as they are. */
    private static <T> Function<Throwable, Observable<T>> refusal() {
        return error -> {
            if (error instanceof RXRetrofitException && ((RXRetrofitException) error).errCode > 0) {
                return Observable.error(new Failure(((RXRetrofitException) error).errCode, error.getMessage()));
            }
            return Observable.error(error);
        };
    }

    /** Stops keeping receipts from answers that arrive after the screen has closed. */
    public void close() {
        closed = true;
    }
}
