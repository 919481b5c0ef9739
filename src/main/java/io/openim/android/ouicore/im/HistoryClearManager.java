package io.openim.android.ouicore.im;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.sdk.models.Message;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Which chat history the signed-in account may still show. The account generation changes when
 * another account (or none) is signed in, so work begun for one account can tell it is stale.
 * This piece keeps no cleared ranges yet: every message of the current account is kept.
 */
public final class HistoryClearManager {
    /** Told when cleared history changes; may be called off the UI thread. */
    public interface Listener {
        void onHistoryClearsChanged(Set<String> affectedSources);
    }

    private static final HistoryClearManager INSTANCE = new HistoryClearManager();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private String account;
    private long generation;

    public static HistoryClearManager getInstance() {
        return INSTANCE;
    }

    public synchronized long captureAccountGeneration() {
        LoginCertificate certificate = BaseApp.inst() == null ? null : BaseApp.inst().loginCertificate;
        String current = certificate == null ? null : certificate.userID;
        if (!Objects.equals(current, account)) {
            account = current;
            generation++;
        }
        return generation;
    }

    public boolean isAccountGenerationCurrent(long captured) {
        return captureAccountGeneration() == captured;
    }

    public boolean shouldKeep(Message message) {
        return message != null;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private HistoryClearManager() {
    }
}
