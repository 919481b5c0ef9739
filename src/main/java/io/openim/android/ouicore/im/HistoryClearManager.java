package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.Message;
import io.reactivex.Observable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The signed-in user's history clears: per conversation, the seq up to which (and the time before
 * which) messages were cleared for this user, by the user, by a reviewer or by auto-clean. Cleared
 * messages are not shown. The last clears are kept per user, so they apply before the server
 * answers.
 */
public final class HistoryClearManager {
    private static final String TAG = "HistoryClear";
    private static final String PREFERENCES = "history_clears";
    private static final HistoryClearManager INSTANCE = new HistoryClearManager();

    public interface Listener {
        /** The conversations whose clear boundary moved. */
        void onHistoryClearsChanged(Set<String> affectedSources);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Conversation ID → {clearSeq, clearedAt}. */
    private final Map<String, JSONObject> boundaries = new HashMap<>();
    private String loadedUserID = "";
    /** Moves on every user switch; work captured under an older value is stale. */
    private long accountGeneration;
    private boolean lastSyncSuccessful;

    private HistoryClearManager() {
    }

    public static HistoryClearManager getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null) listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized long captureAccountGeneration() {
        ensureCurrentUserLoaded();
        return accountGeneration;
    }

    public synchronized boolean isAccountGenerationCurrent(long generation) {
        ensureCurrentUserLoaded();
        return generation == accountGeneration;
    }

    public synchronized boolean wasLastSyncSuccessful() {
        ensureCurrentUserLoaded();
        return lastSyncSuccessful;
    }

    /**
     * Reads the clears from the server and then runs onDone (on the main thread), whatever the
     * outcome; {@link #wasLastSyncSuccessful()} tells it. A result for an earlier account is
     * dropped and counts as a failure.
     */
    public synchronized void syncFromServer(Runnable onDone) {
        ensureCurrentUserLoaded();
        lastSyncSuccessful = false;
        if (loadedUserID.isEmpty()) {
            if (onDone != null) onDone.run();
            return;
        }
        long generation = accountGeneration;
        N.API(Service.class).sync(new Parameter().buildJsonBody())
            .map(ResponseBody::string)
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>(TAG) {
                @Override
                public void onSuccess(String body) {
                    Set<String> changed = null;
                    try {
                        JSONObject response = JSON.parseObject(body);
                        if (response == null || response.getIntValue("errCode") != 0) {
                            throw new IllegalStateException("history clear sync rejected");
                        }
                        JSONObject data = response.getJSONObject("data");
                        changed = merge(generation, data == null ? null : data.getJSONArray("clears"));
                    } catch (RuntimeException e) {
                        L.w(TAG, "history clear sync unavailable: " + e.getMessage());
                    }
                    finish(changed, onDone);
                }

                @Override
                protected void onFailure(Throwable e) {
                    L.w(TAG, "history clear sync failed: " + e.getMessage());
                    finish(null, onDone);
                }
            });
    }

    private void finish(Set<String> changed, Runnable onDone) {
        if (changed != null && !changed.isEmpty()) {
            for (Listener listener : listeners) listener.onHistoryClearsChanged(changed);
        }
        if (onDone != null) onDone.run();
    }

    /** Returns the conversations whose boundary moved, or null for a stale or invalid answer. */
    private synchronized Set<String> merge(long generation, JSONArray clears) {
        ensureCurrentUserLoaded();
        if (generation != accountGeneration || clears == null) return null;
        Set<String> changed = new HashSet<>();
        for (int i = 0; i < clears.size(); i++) {
            JSONObject clear = clears.getJSONObject(i);
            String conversationID = clear.getString("conversationID");
            long clearSeq = clear.getLongValue("clearSeq");
            long clearedAt = clear.getLongValue("clearedAt");
            if (TextUtils.isEmpty(conversationID) || clearSeq < 0 || clearedAt < 0) {
                throw new IllegalStateException("invalid history clear");
            }
            // A boundary only moves forward.
            JSONObject current = boundaries.get(conversationID);
            long seq = current == null ? 0 : current.getLongValue("clearSeq");
            long at = current == null ? 0 : current.getLongValue("clearedAt");
            if (clearSeq > seq || clearedAt > at) {
                boundaries.put(conversationID, new JSONObject()
                    .fluentPut("clearSeq", Math.max(seq, clearSeq))
                    .fluentPut("clearedAt", Math.max(at, clearedAt)));
                changed.add(conversationID);
            }
        }
        if (!changed.isEmpty()) {
            preferences().edit().putString(key(loadedUserID), JSON.toJSONString(boundaries)).apply();
        }
        lastSyncSuccessful = true;
        return changed;
    }

    /**
     * False for a message that a clear covers: a seq up to the clear seq, or, for a message without
     * seq, a send time not after the clear.
     */
    public synchronized boolean shouldKeep(Message message) {
        if (message == null) return false;
        ensureCurrentUserLoaded();
        JSONObject boundary = boundaries.get(IMUtil.conversationIDOf(message));
        if (boundary == null) return true;
        if (message.getSeq() > 0) return message.getSeq() > boundary.getLongValue("clearSeq");
        long clearedAt = boundary.getLongValue("clearedAt");
        return clearedAt <= 0 || message.getSendTime() > clearedAt;
    }

    /** Removes the cleared messages from the list, which must support Iterator.remove. */
    public synchronized void applyToMessages(List<Message> messages) {
        if (messages == null) return;
        Iterator<Message> iterator = messages.iterator();
        while (iterator.hasNext()) {
            Message message = iterator.next();
            if (message != null && !shouldKeep(message)) iterator.remove();
        }
    }

    private void ensureCurrentUserLoaded() {
        BaseApp app = BaseApp.inst();
        String userID = app == null || app.loginCertificate == null || app.loginCertificate.userID == null
            ? "" : app.loginCertificate.userID;
        if (userID.equals(loadedUserID)) return;
        loadedUserID = userID;
        accountGeneration++;
        lastSyncSuccessful = false;
        boundaries.clear();
        if (userID.isEmpty()) return;
        try {
            JSONObject stored = JSON.parseObject(preferences().getString(key(userID), "{}"));
            for (String conversationID : stored.keySet()) {
                boundaries.put(conversationID, stored.getJSONObject(conversationID));
            }
        } catch (RuntimeException e) {
            L.w(TAG, "discard invalid history clear cache");
        }
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String key(String userID) {
        return "clears_" + userID;
    }

    interface Service {
        /** data {clears: [{conversationID, clearSeq, clearedAt}]} for the signed-in user. */
        @POST("message/history_clear/sync")
        Observable<ResponseBody> sync(@Body RequestBody body);
    }
}
