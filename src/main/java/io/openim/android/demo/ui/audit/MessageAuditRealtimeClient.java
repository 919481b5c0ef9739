package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;

/**
 * The audit change stream of the logged-in reviewer: it pulls the server's change log
 * (customer_service/message_audit/changes/pull) from the last revision while anyone listens, and
 * hands each batch of changes to the listeners on the main thread.
 */
public final class MessageAuditRealtimeClient {
    private static final long PULL_INTERVAL_MS = 3_000L;
    private static final long MAX_RETRY_MS = 30_000L;
    private static final MessageAuditRealtimeClient INSTANCE = new MessageAuditRealtimeClient();

    public enum State { STOPPED, CONNECTING, RETRYING, LIVE }

    public interface Listener {
        void onAuditChanged(ChangeSet changes);

        void onPermissionRevoked();

        void onAuditSyncStateChanged(State state);
    }

    /** What changed: the conversations and users named, the event types, and the resync flags. */
    public static final class ChangeSet {
        private final Set<String> conversationIDs = new LinkedHashSet<>();
        private final Set<String> userIDs = new LinkedHashSet<>();
        private final Set<String> eventTypes = new LinkedHashSet<>();
        private final Set<String> interceptingConversationIDs = new LinkedHashSet<>();
        private final List<String> messageConversationIDs = new ArrayList<>();
        private boolean fullResync;
        private boolean visibilityChanged;

        static ChangeSet parse(JSONObject data) {
            ChangeSet changes = new ChangeSet();
            changes.fullResync = data.getBooleanValue("fullResync");
            JSONArray events = data.getJSONArray("events");
            for (int i = 0; events != null && i < events.size(); i++) {
                JSONObject event = events.getJSONObject(i);
                String type = event.getString("type");
                if (type != null) changes.eventTypes.add(type);
                if ("visibility.changed".equals(type)) changes.visibilityChanged = true;
                String conversationID = event.getString("conversationID");
                if (conversationID != null && !conversationID.isEmpty()) {
                    changes.conversationIDs.add(conversationID);
                    if ("message.created".equals(type)) changes.messageConversationIDs.add(conversationID);
                    if (event.getBooleanValue("intercepting")) changes.interceptingConversationIDs.add(conversationID);
                }
                JSONArray users = event.getJSONArray("userIDs");
                if (users != null) changes.userIDs.addAll(users.toList(String.class));
            }
            return changes;
        }

        public boolean visibilityChanged() { return visibilityChanged; }

        /** True when the changes name users and none of them is userID (an empty userID excludes nothing). */
        public boolean excludesUser(String userID) {
            return userID != null && !userID.isEmpty() && !fullResync && !userIDs.isEmpty()
                    && !userIDs.contains(userID);
        }

        /** Messages were added or changed, so card previews may be stale. */
        public boolean previewContentChanged() {
            return fullResync || eventTypes.contains("message.created") || eventTypes.contains("message.updated");
        }

        public Set<String> conversationIDs() { return Collections.unmodifiableSet(conversationIDs); }

        public boolean isFullResync() { return fullResync; }

        public boolean isEmpty() {
            return !fullResync && !visibilityChanged && conversationIDs.isEmpty() && eventTypes.isEmpty();
        }

        public ChangeSet merge(ChangeSet other) {
            ChangeSet merged = new ChangeSet();
            for (ChangeSet part : new ChangeSet[]{this, other}) {
                if (part == null) continue;
                merged.conversationIDs.addAll(part.conversationIDs);
                merged.userIDs.addAll(part.userIDs);
                merged.eventTypes.addAll(part.eventTypes);
                merged.interceptingConversationIDs.addAll(part.interceptingConversationIDs);
                merged.messageConversationIDs.addAll(part.messageConversationIDs);
                merged.fullResync |= part.fullResync;
                merged.visibilityChanged |= part.visibilityChanged;
            }
            return merged;
        }

        public boolean hasEventType(String type) { return eventTypes.contains(type); }

        /** The users a targeted refresh reads, in the order the events named them. */
        public List<String> queryUserIDs() { return new ArrayList<>(userIDs); }

        /**
         * The conversations that gained a message, once for each message (not those only marked or
         * pinned in the same batch).
         */
        List<String> messageConversationIDs() {
            return Collections.unmodifiableList(messageConversationIDs);
        }

        boolean intercepting(String conversationID) {
            return interceptingConversationIDs.contains(conversationID);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable pull = this::pull;
    private State state = State.STOPPED;
    private String sessionUser = "";
    private String sessionToken = "";
    private long revision = -1;
    private long retryDelay;
    private Disposable request;

    private MessageAuditRealtimeClient() {
    }

    public static MessageAuditRealtimeClient getInstance() {
        return INSTANCE;
    }

    /** The first listener starts the stream; a new listener hears the current state at once. */
    public void addListener(Listener listener) {
        if (listener == null || listeners.contains(listener)) return;
        listeners.add(listener);
        listener.onAuditSyncStateChanged(state);
        if (state == State.STOPPED) refreshSession();
    }

    /** The stream stops when the last listener leaves. */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) stop();
    }

    /** Follows the current login: a new reviewer or token starts over from the server's head. */
    public void refreshSession() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        String user = certificate == null || certificate.userID == null ? "" : certificate.userID;
        String token = certificate == null || certificate.chatToken == null ? "" : certificate.chatToken;
        if (listeners.isEmpty() || user.isEmpty() || token.isEmpty()) {
            stop();
            return;
        }
        boolean sameSession = user.equals(sessionUser) && token.equals(sessionToken);
        if (sameSession && state != State.STOPPED) return;
        if (!sameSession) revision = -1;
        sessionUser = user;
        sessionToken = token;
        retryDelay = 0;
        cancel();
        setState(State.CONNECTING);
        handler.post(pull);
    }

    /** Feeds a change set from another source (a push) to the listeners. */
    void dispatch(ChangeSet changes) {
        MessageAuditInAppCoordinator.getInstance().onChanges(changes);
        for (Listener listener : listeners) listener.onAuditChanged(changes);
    }

    private void stop() {
        cancel();
        sessionUser = "";
        sessionToken = "";
        revision = -1;
        setState(State.STOPPED);
    }

    private void cancel() {
        handler.removeCallbacks(pull);
        if (request != null) request.dispose();
        request = null;
    }

    private void setState(State next) {
        if (state == next) return;
        state = next;
        for (Listener listener : listeners) listener.onAuditSyncStateChanged(next);
    }

    private void pull() {
        String token = sessionToken;
        String user = sessionUser;
        if (token.isEmpty()) return;
        Parameter parameter = new Parameter().add("revision", revision);
        request = N.API(CustomerServiceRepository.Transport.class)
                .request("customer_service/message_audit/changes/pull", token, parameter.buildJsonBody())
                .map(ResponseBody::string).compose(N.IOMain())
                .subscribe(text -> {
                    if (!Objects.equals(token, sessionToken) || !Objects.equals(user, sessionUser)) return;
                    JSONObject root = JSON.parseObject(text);
                    int code = CustomerServiceRepository.responseCode(root);
                    if (code != 0) {
                        failed(code);
                        return;
                    }
                    JSONObject data = root.getJSONObject("data");
                    boolean first = revision < 0;
                    revision = data.getLongValue("revision");
                    retryDelay = 0;
                    setState(State.LIVE);
                    if (!first) {
                        ChangeSet changes = ChangeSet.parse(data);
                        if (!changes.isEmpty()) dispatch(changes);
                    }
                    if (state == State.LIVE) handler.postDelayed(pull, PULL_INTERVAL_MS);
                }, error -> {
                    if (Objects.equals(token, sessionToken)) failed(-1);
                });
    }

    /** Lost access stops the stream and tells the listeners; anything else retries with back-off. */
    private void failed(int code) {
        if (code == 401 || code == 403 || code == 1002 || code == 1501) {
            List<Listener> current = new ArrayList<>(listeners);
            stop();
            for (Listener listener : current) listener.onPermissionRevoked();
            return;
        }
        retryDelay = retryDelay == 0 ? 2_000L : Math.min(MAX_RETRY_MS, retryDelay * 2);
        setState(State.RETRYING);
        handler.postDelayed(pull, retryDelay);
    }
}
