package io.openim.android.ouicore.im;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The launcher badge of the signed-in account: the last count is kept per user and shown again
 * when the account comes back, a new count is shown at once and sent to the server shortly after
 * (a burst of counts sends only the last one). Nobody signed in shows no badge.
 */
public final class DesktopBadgeCoordinator {

    /** What the coordinator does through the platform. */
    public interface Runtime {
        /** Shows the count on the launcher icon; false when the launcher has no badges. */
        boolean apply(int value);

        /** The count kept under the key, or null when none is kept. */
        Integer restore(String key);

        void save(String key, int value);

        /** Runs the task a little later (once, replacing nothing). */
        void schedule(Runnable task);

        void cancel(Runnable task);

        /** Sends the count to the server; the callback gets whether it was accepted. */
        void sync(String user, String token, int value, Consumer<Boolean> callback);
    }

    /** One signed-in account; a new one begins at every account change. */
    public static final class Session {
        final String user;
        final String token;

        Session(String user, String token) {
            this.user = user;
            this.token = token;
        }
    }

    private final Runtime runtime;
    private final Runnable syncTask = this::syncNow;
    private Session session = new Session("", "");
    private int localValue;
    /** The count the server accepted for the current session, or -1. */
    private int syncedValue = -1;

    public DesktopBadgeCoordinator(Runtime runtime) {
        this.runtime = runtime;
    }

    /** Switches to the account ("" when signed out) and shows the count kept for it. */
    public synchronized void account(String user, String token) {
        user = user == null ? "" : user;
        token = token == null ? "" : token;
        if (user.equals(session.user) && token.equals(session.token)) return;
        runtime.cancel(syncTask);
        session = new Session(user, token);
        syncedValue = -1;
        Integer stored = user.isEmpty() ? null : runtime.restore(key(user));
        localValue = stored == null || stored < 0 ? 0 : stored;
        runtime.apply(localValue);
    }

    /** Shows the current count again (launchers may drop a badge while the app runs). */
    public synchronized void reapplyLocal() {
        runtime.apply(session.user.isEmpty() ? 0 : localValue);
    }

    public synchronized Session currentSession() {
        return session;
    }

    /**
     * Takes a count computed under the session, if that session is still current and the count
     * still visible: shows it, keeps it, and schedules the server sync.
     */
    public synchronized void complete(Session counted, int value, BooleanSupplier visible) {
        if (counted != session || session.user.isEmpty() || !visible.getAsBoolean()) return;
        int count = Math.max(0, value);
        if (count != localValue) {
            localValue = count;
            runtime.save(key(session.user), count);
            runtime.apply(count);
        }
        runtime.cancel(syncTask);
        if (count != syncedValue) runtime.schedule(syncTask);
    }

    private synchronized void syncNow() {
        Session sent = session;
        int value = localValue;
        if (sent.user.isEmpty() || value == syncedValue) return;
        runtime.sync(sent.user, sent.token, value, accepted -> {
            synchronized (DesktopBadgeCoordinator.this) {
                if (Boolean.TRUE.equals(accepted) && sent == session) syncedValue = value;
            }
        });
    }

    private static String key(String user) {
        return "badge_" + user;
    }
}
