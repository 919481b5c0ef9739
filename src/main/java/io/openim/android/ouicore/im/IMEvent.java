package io.openim.android.ouicore.im;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.openim.android.ouicore.repository.DelegatedTypingApi;
import io.openim.android.ouicore.repository.RetentionRepository;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnCustomBusinessListener;

/** Hands the IM SDK's events to every registered listener. */
public final class IMEvent {
    private static final IMEvent INSTANCE = new IMEvent();
    private final List<OnConnListener> connListeners = new CopyOnWriteArrayList<>();

    /** The listener given to the SDK at start-up; forwards each connection event. */
    public final OnConnListener connListener = new OnConnListener() {
        @Override
        public void onConnecting() {
            for (OnConnListener listener : connListeners) listener.onConnecting();
        }

        @Override
        public void onConnectSuccess() {
            for (OnConnListener listener : connListeners) listener.onConnectSuccess();
        }

        @Override
        public void onConnectFailed(int errCode, String errMsg) {
            for (OnConnListener listener : connListeners) listener.onConnectFailed(errCode, errMsg);
        }

        @Override
        public void onKickedOffline() {
            for (OnConnListener listener : connListeners) listener.onKickedOffline();
        }

        @Override
        public void onUserTokenExpired() {
            for (OnConnListener listener : connListeners) listener.onUserTokenExpired();
        }

        @Override
        public void onUserTokenInvalid(String errMsg) {
            for (OnConnListener listener : connListeners) listener.onUserTokenInvalid(errMsg);
        }
    };

    /**
     * The listener given to the SDK for the server's business notifications: each goes to the
     * first service that takes its kind; message edits, deletions and view refreshes are the rest.
     */
    public final OnCustomBusinessListener businessListener = message -> {
        if (OrdinarySendState.consume(message) || DelegatedTypingApi.consume(message)
            || RetentionRepository.consumeSettingsHint(message)) return;
        MessageMutationManager.getInstance().handleBusinessNotification(message);
    };

    public static IMEvent getInstance() {
        return INSTANCE;
    }

    public void addConnListener(OnConnListener listener) {
        if (listener != null && !connListeners.contains(listener)) connListeners.add(listener);
    }

    public void removeConnListener(OnConnListener listener) {
        connListeners.remove(listener);
    }

    private IMEvent() {}
}
