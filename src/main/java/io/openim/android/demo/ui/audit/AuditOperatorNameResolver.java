/*
 * Resolves user IDs to display names for audit messages. The logged-in user's own nickname comes
 * first, then a nickname cached from the IM SDK's user lookup, and otherwise a fixed
 * customer-service label. ensure gathers IDs that are not cached, not known to be unavailable and
 * not already in flight into one getUsersInfo call. Its callback fills the name cache or marks IDs
 * unavailable, then complete runs the registered listeners on the main thread so callers can
 * re-read displayName. Entries in names and unavailable are never removed here.
 */
package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves and caches the display names of operators shown in audit messages,
 * falling back to a generic customer-service label.
 */
final class AuditOperatorNameResolver {
    /**
     * A single shared instance, so every caller sees the same caches and in-flight set.
     */
    private static final AuditOperatorNameResolver INSTANCE = new AuditOperatorNameResolver();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Nicknames keyed by user ID as the server returned it.
     */
    private final Map<String, String> names = new ConcurrentHashMap<>();
    /**
     * IDs with a lookup in flight, used to stop duplicate concurrent requests for the same user.
     */
    private final Set<String> requested = ConcurrentHashMap.newKeySet();
    /**
     * IDs whose lookup failed or came back without a nickname; ensure skips them, so they keep the
     * fallback label.
     */
    private final Set<String> unavailable = ConcurrentHashMap.newKeySet();
    /**
     * Callbacks waiting for any outstanding lookup; a plain list, so every access locks on it.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    static AuditOperatorNameResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Trims the ID first, so " u1 " and "u1" share one cache entry; an empty or null ID gets the
     * fallback label.
     */
    String displayName(String userId) {
        userId = value(userId);
        if (TextUtils.isEmpty(userId)) return "客服";
        if (BaseApp.inst().loginCertificate != null
                && TextUtils.equals(userId, BaseApp.inst().loginCertificate.userID)
                && !TextUtils.isEmpty(BaseApp.inst().loginCertificate.nickname)) {
            return BaseApp.inst().loginCertificate.nickname;
        }
        String cached = names.get(userId);
        return !TextUtils.isEmpty(cached) ? cached : "客服";
    }

    /**
     * Example: ensure([" a", "a", "b"]) with "b" cached trims and dedups into one lookup for "a"
     * and registers the listener, because "a" is still pending.
     */
    void ensure(Collection<String> userIds, Runnable listener) {
        if (userIds == null || userIds.isEmpty()) return;
        final Set<String> missing = new HashSet<>();
        boolean pending = false;
        for (String rawUserId : userIds) {
            String userId = value(rawUserId);
            if (TextUtils.isEmpty(userId)
                    || isSelfNamed(userId)
                    || names.containsKey(userId)
                    || unavailable.contains(userId)) continue;
            pending = true;
            // If another call is already fetching this ID, nothing new is requested, but pending
            // stays true so the listener still runs when that fetch completes.
            if (requested.add(userId)) missing.add(userId);
        }
        // A listener is kept only when something is unresolved; if every ID is already resolved it
        // is never called, and the caller should read displayName directly.
        if (pending && listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
        if (missing.isEmpty()) return;

        OpenIMClient.getInstance().userInfoManager.getUsersInfo(
                new OnBase<List<PublicUserInfo>>() {
                    @Override
                    public void onError(int code, String error) {
                        // A failed call marks the whole batch unavailable, so later ensure calls
                        // never retry those IDs.
                        unavailable.addAll(missing);
                        complete(missing);
                    }

                    @Override
                    public void onSuccess(List<PublicUserInfo> data) {
                        // Only entries with both an ID and a nickname count; requested IDs missing
                        // from the response become unavailable below.
                        Map<String, String> updates = new HashMap<>();
                        if (data != null) {
                            for (PublicUserInfo info : data) {
                                if (info == null || TextUtils.isEmpty(info.getUserID())
                                        || TextUtils.isEmpty(info.getNickname())) continue;
                                updates.put(info.getUserID(), info.getNickname());
                            }
                        }
                        names.putAll(updates);
                        for (String userId : missing) {
                            if (!updates.containsKey(userId)) unavailable.add(userId);
                        }
                        complete(missing);
                    }
                },
                new ArrayList<>(missing));
    }

    void ensure(String userId, Runnable listener) {
        ensure(Collections.singletonList(userId), listener);
    }

    private boolean isSelfNamed(String userId) {
        return BaseApp.inst().loginCertificate != null
                && TextUtils.equals(userId, BaseApp.inst().loginCertificate.userID)
                && !TextUtils.isEmpty(BaseApp.inst().loginCertificate.nickname);
    }

    /**
     * Clears the batch from the in-flight set before posting. On the main thread it copies the
     * listeners and clears them only when no other lookup remains, so listeners waiting on other
     * batches survive, and a listener can run once for each batch that finishes. Running the copy
     * lets callbacks call ensure without disturbing the iteration.
     */
    private void complete(Set<String> completed) {
        requested.removeAll(completed);
        mainHandler.post(() -> {
            List<Runnable> callbacks;
            synchronized (listeners) {
                callbacks = new ArrayList<>(listeners);
                if (requested.isEmpty()) listeners.clear();
            }
            for (Runnable callback : callbacks) callback.run();
        });
    }

    /**
     * Null becomes an empty string, so later checks need only TextUtils.isEmpty.
     */
    private static String value(String value) {
        return value == null ? "" : value.trim();
    }
}
