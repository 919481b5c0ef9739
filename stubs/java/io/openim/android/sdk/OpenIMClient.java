// Stand-in for the IM SDK's entry point (io.openim.android.sdk.OpenIMClient): start-up, login and
// logout against the stand-in server's IM API, connection events, file upload and SDK logs.
package io.openim.android.sdk;

import android.app.Application;
import android.util.Log;

import com.alibaba.fastjson2.JSON;

import io.openim.android.sdk.enums.LoginStatus;
import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnCustomBusinessListener;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.listener.OnPutFileListener;
import io.openim.android.sdk.manager.ConversationManager;
import io.openim.android.sdk.manager.FriendshipManager;
import io.openim.android.sdk.manager.GroupManager;
import io.openim.android.sdk.manager.MessageManager;
import io.openim.android.sdk.manager.SignalingManager;
import io.openim.android.sdk.manager.UserInfoManager;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.PutArgs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public class OpenIMClient {
    private static final OpenIMClient INSTANCE = new OpenIMClient();

    public final ConversationManager conversationManager = new ConversationManager();
    public final FriendshipManager friendshipManager = new FriendshipManager();
    public final GroupManager groupManager = new GroupManager();
    public final MessageManager messageManager = new MessageManager();
    public final UserInfoManager userInfoManager = new UserInfoManager();
    public final SignalingManager signalingManager = new SignalingManager();
    private final Engine engine = Engine.INSTANCE;

    public static OpenIMClient getInstance() {
        return INSTANCE;
    }

    /** Keeps the settings and the connection listener; false without an IM API address. */
    public boolean initSDK(Application app, InitConfig config, OnConnListener listener) {
        if (config == null || config.apiAddr == null || config.apiAddr.isEmpty()) return false;
        engine.init(config, listener);
        return true;
    }

    /** Hears the business notifications that the server pushes to the logged-in user. */
    public void setCustomBusinessListener(OnCustomBusinessListener listener) {
        engine.setBusinessListener(listener);
    }

    /** Logs in when the IM server accepts the token for this user; see {@link Engine#login}. */
    public void login(OnBase<String> callback, String userID, String imToken) {
        engine.login(userID, imToken, new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                if (callback != null) callback.onError(code, error);
            }

            @Override
            public void onSuccess(String data) {
                // Signals for the new user start arriving once it is logged in.
                signalingManager.resume();
                if (callback != null) callback.onSuccess(data);
            }
        });
    }

    public void logout(OnBase<String> callback) {
        engine.logout(callback);
    }

    /** One of {@link LoginStatus}'s values. */
    public int getLoginStatus() {
        return engine.loginStatus();
    }

    /** The logged-in user's ID, or "" when none is. */
    public String getLoginUserID() {
        return engine.userID();
    }

    public void networkChanged() {
        engine.reconnect();
    }

    /**
     * Uploads a local file to the server's object store. The listener hears progress in percent and
     * then JSON {"url": ...} or an error, on the main thread.
     */
    public void uploadFile(OnFileUploadProgressListener listener, OnPutFileListener putListener, PutArgs args) {
        File file = new File(args.filepath);
        if (!file.isFile()) {
            engine.error(listener, 1001, "file not found: " + args.filepath);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
        RequestBody body = new RequestBody() {
            @Override
            public MediaType contentType() {
                return mediaType;
            }

            @Override
            public long contentLength() {
                return file.length();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                long total = Math.max(1, file.length());
                long sent = 0;
                long reported = -1;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = Files.newInputStream(file.toPath())) {
                    for (int read; (read = in.read(buffer)) > 0; ) {
                        sink.write(buffer, 0, read);
                        sent += read;
                        long percent = sent * 100 / total;
                        if (percent != reported) {
                            reported = percent;
                            engine.onMain(() -> listener.onProgress(percent));
                        }
                    }
                }
            }
        };
        String path = "/object/upload?name=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
        engine.send(path, body, UUID.randomUUID().toString(), (code, message, data) -> {
            if (code != 0) {
                engine.error(listener, code, message);
            } else {
                engine.success(listener, JSON.toJSONString(data));
            }
        });
    }

    /** Writes an SDK log line: the message, the error, and key/value pairs. */
    public void logs(int logLevel, String file, int line, String msg, String err, String... keysAndValues) {
        StringBuilder text = new StringBuilder(msg);
        if (err != null && !err.isEmpty()) text.append(" err=").append(err);
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            text.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
        }
        Log.println(logLevel <= 6 && logLevel >= 2 ? logLevel : Log.INFO, file + ":" + line, text.toString());
    }
}
