// Stand-in for the IM SDK's native core (the part that talks to the IM server and keeps the local
// message store): HTTPS calls to the stand-in server's IM API, the login state, and the messages
// that sync brought down. OpenIMClient, its managers and open_im_sdk.Open_im_sdk work through it.
package io.openim.android.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.enums.LoginStatus;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnCustomBusinessListener;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Engine {
    /** The SDK's error codes that the stand-in gives. */
    public static final int NETWORK_ERROR = 10000;
    public static final int NOT_LOGGED_IN = 10002;
    public static final int TOKEN_INVALID = 1501;

    /** An IM API answer: errCode 0 with its data, or an error. Called on an HTTP thread. */
    public interface Reply {
        void answer(int errCode, String errMsg, JSONObject data);
    }

    public static final Engine INSTANCE = new Engine();
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");

    private OkHttpClient http;
    private Handler main;
    private InitConfig config;
    private OnConnListener listener;
    private OnCustomBusinessListener businessListener;
    private ScheduledExecutorService retries;
    private int loginStatus = LoginStatus.LOGGED_OUT;
    private String userID = "";
    private String token;
    /** Local message store: conversation ID → client message ID → message. */
    private final Map<String, Map<String, Message>> messages = new LinkedHashMap<>();

    private Engine() {
    }

    public synchronized void init(InitConfig config, OnConnListener listener) {
        this.config = config;
        this.listener = listener;
    }

    public synchronized void setBusinessListener(OnCustomBusinessListener listener) {
        businessListener = listener;
    }

    public synchronized boolean initialized() {
        return config != null;
    }

    public synchronized int loginStatus() {
        return loginStatus;
    }

    public synchronized String userID() {
        return loginStatus == LoginStatus.LOGGED ? userID : "";
    }

    /** Runs on the main thread. */
    public void onMain(Runnable task) {
        Handler handler;
        synchronized (this) {
            if (main == null) main = new Handler(Looper.getMainLooper());
            handler = main;
        }
        handler.post(task);
    }

    public <T> void success(OnBase<T> callback, T data) {
        if (callback != null) onMain(() -> callback.onSuccess(data));
    }

    public void error(OnBase<?> callback, int code, String message) {
        if (callback != null) onMain(() -> callback.onError(code, message));
    }

    private void connection(Consumer<OnConnListener> event) {
        OnConnListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) onMain(() -> event.accept(current));
    }

    /**
     * Checks the token against the IM server and syncs the messages; the listener hears connecting,
     * then the outcome.
     */
    public void login(String userID, String token, OnBase<String> callback) {
        synchronized (this) {
            if (config == null) {
                error(callback, NOT_LOGGED_IN, "sdk not initialized");
                return;
            }
            loginStatus = LoginStatus.LOGGING;
            this.userID = userID;
            this.token = token;
        }
        connection(OnConnListener::onConnecting);
        post("/auth/parse_token", new JSONObject(), (code, message, data) -> {
            if (code == 0 && !userID.equals(data.getString("userID"))) {
                code = TOKEN_INVALID;
                message = "token does not belong to " + userID;
            }
            final int errCode = code;
            final String errMsg = message;
            synchronized (this) {
                if (!Objects.equals(token, this.token)) return; // a later login or a logout took over
                loginStatus = errCode == 0 ? LoginStatus.LOGGED : LoginStatus.LOGGED_OUT;
                if (errCode != 0) this.token = null;
            }
            if (errCode != 0) {
                error(callback, errCode, errMsg);
                connection(l -> l.onConnectFailed(errCode, errMsg));
                return;
            }
            // The local store is filled before the login reports success; a failed sync leaves it
            // for a later retryMessageSync.
            sync("login-sync-" + UUID.randomUUID(), (c, m, d) -> {
                success(callback, "");
                connection(OnConnListener::onConnectSuccess);
                collectBusiness(token);
            });
        });
    }

    public void logout(OnBase<String> callback) {
        synchronized (this) {
            loginStatus = LoginStatus.LOGGED_OUT;
            userID = "";
            token = null;
            messages.clear();
        }
        success(callback, "");
    }

    /** After a network change a logged-in SDK connects again, checking its token. */
    public void reconnect() {
        String current;
        synchronized (this) {
            if (loginStatus != LoginStatus.LOGGED) return;
            current = token;
        }
        connection(OnConnListener::onConnecting);
        post("/auth/parse_token", new JSONObject(), (code, message, data) -> {
            synchronized (this) {
                if (!current.equals(token)) return;
                if (code == TOKEN_INVALID) {
                    loginStatus = LoginStatus.LOGGED_OUT;
                    token = null;
                }
            }
            if (code == 0) {
                connection(OnConnListener::onConnectSuccess);
            } else if (code == TOKEN_INVALID) {
                connection(l -> l.onUserTokenInvalid(message));
            } else {
                connection(l -> l.onConnectFailed(code, message));
            }
        });
    }

    /**
     * While this login lasts, collects the server's business notifications (a long poll) and hands
     * each to the business listener on the main thread; a failed poll is tried again after a second.
     */
    private void collectBusiness(String current) {
        post("/msg/business/wait", new JSONObject(), (code, message, data) -> {
            OnCustomBusinessListener receiver;
            synchronized (this) {
                if (!current.equals(token)) return;
                receiver = businessListener;
            }
            if (code == TOKEN_INVALID) return;
            if (code != 0) {
                synchronized (this) {
                    if (retries == null) retries = Executors.newSingleThreadScheduledExecutor(task -> {
                        Thread thread = new Thread(task, "im-business-retry");
                        thread.setDaemon(true);
                        return thread;
                    });
                    retries.schedule(() -> collectBusiness(current), 1, TimeUnit.SECONDS);
                }
                return;
            }
            JSONArray notices = data.getJSONArray("notices");
            for (int i = 0; receiver != null && notices != null && i < notices.size(); i++) {
                String notice = notices.getString(i);
                onMain(() -> receiver.onRecvCustomBusinessMessage(notice));
            }
            collectBusiness(current);
        });
    }

    /** Pulls the messages of the user's conversations into the local store. */
    public void sync(String operationID, Reply reply) {
        String current;
        synchronized (this) {
            current = loginStatus == LoginStatus.LOGGED ? token : null;
        }
        if (current == null) {
            reply.answer(NOT_LOGGED_IN, "not logged in", null);
            return;
        }
        post("/msg/sync", new JSONObject(), operationID, (code, message, data) -> {
            if (code == 0) {
                JSONArray conversations = data.getJSONArray("conversations");
                synchronized (this) {
                    if (!current.equals(token)) {
                        code = NOT_LOGGED_IN;
                        message = "logged out during sync";
                    }
                    for (int i = 0; code == 0 && conversations != null && i < conversations.size(); i++) {
                        JSONObject conversation = conversations.getJSONObject(i);
                        Map<String, Message> stored = messages.computeIfAbsent(
                                conversation.getString("conversationID"), key -> new LinkedHashMap<>());
                        List<Message> list = conversation.getList("messages", Message.class);
                        for (Message one : list == null ? new ArrayList<Message>() : list) {
                            stored.put(one.getClientMsgID(), one);
                        }
                    }
                }
            }
            reply.answer(code, message, data);
        });
    }

    /** The stored messages of a conversation whose client IDs are listed. */
    public synchronized List<Message> find(String conversationID, List<String> clientMsgIDs) {
        List<Message> found = new ArrayList<>();
        Map<String, Message> stored = messages.get(conversationID);
        if (stored == null || clientMsgIDs == null) return found;
        for (String id : clientMsgIDs) {
            Message message = stored.get(id);
            if (message != null) found.add(message);
        }
        return found;
    }

    /** Removes a message from the local store; false when it was not there. */
    public synchronized boolean delete(String conversationID, String clientMsgID) {
        Map<String, Message> stored = messages.get(conversationID);
        return stored != null && stored.remove(clientMsgID) != null;
    }

    public void post(String path, Object body, Reply reply) {
        post(path, body, UUID.randomUUID().toString(), reply);
    }

    private void post(String path, Object body, String operationID, Reply reply) {
        send(path, RequestBody.create(JSON.toJSONString(body), JSON_TYPE), operationID, reply);
    }

    /** Sends a request to the IM API ({@code InitConfig.apiAddr} + path) with the session's token. */
    public void send(String path, RequestBody body, String operationID, Reply reply) {
        Request request;
        OkHttpClient client;
        synchronized (this) {
            if (config == null) {
                reply.answer(NOT_LOGGED_IN, "sdk not initialized", null);
                return;
            }
            if (http == null) {
                // The long polls (business notifications, call signals) hold requests open; they
                // must not use up the requests a host may have running.
                Dispatcher dispatcher = new Dispatcher();
                dispatcher.setMaxRequestsPerHost(64);
                http = new OkHttpClient.Builder().dispatcher(dispatcher).build();
            }
            client = http;
            request = new Request.Builder().url(config.apiAddr + path)
                    .header("token", token == null ? "" : token)
                    .header("operationID", operationID)
                    .post(body).build();
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                reply.answer(NETWORK_ERROR, String.valueOf(e.getMessage()), null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        reply.answer(NETWORK_ERROR, "http " + answer.code(), null);
                        return;
                    }
                    JSONObject envelope = JSON.parseObject(answer.body().string());
                    JSONObject data = envelope.getJSONObject("data");
                    reply.answer(envelope.getIntValue("errCode"), envelope.getString("errMsg"),
                            data == null ? new JSONObject() : data);
                } catch (RuntimeException e) {
                    reply.answer(NETWORK_ERROR, "bad answer: " + e.getMessage(), null);
                }
            }
        });
    }
}
