/*
 * Keeps a static, synchronized record of one owner object and the peer user it shows; a newer
 * enter replaces the previous owner, and leave clears the record only when the current owner calls
 * it.
 */
package io.openim.android.ouicore.utils;

import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * Tracks the peer of the private conversation currently shown. The owner
 * is held only through a weak reference.
 */
public final class ActivePrivateChatTracker {
    private static WeakReference<Object> ownerRef = new WeakReference<>(null);
    private static String peerUserId = "";

    private ActivePrivateChatTracker() {
    }

    public static synchronized void enter(Object owner, String userId) {
        if (owner == null || TextUtils.isEmpty(userId)) {
            // A null owner or empty ID acts as leaving, which changes nothing unless that owner is
            // current.
            leave(owner);
            return;
        }
        ownerRef = new WeakReference<>(owner);
        peerUserId = userId;
    }

    public static synchronized void leave(Object owner) {
        // For example, if A enters u1, B enters u2 and then A leaves, the record stays u2.
        if (ownerRef.get() != owner) return;
        ownerRef.clear();
        peerUserId = "";
    }

    public static synchronized boolean isShowingPeer(String userId) {
        // Once the owner is garbage-collected, this returns false even without a call to leave.
        return ownerRef.get() != null
                && !TextUtils.isEmpty(userId)
                && TextUtils.equals(peerUserId, userId);
    }

    public static synchronized String currentPeerUserId() {
        return ownerRef.get() == null ? "" : peerUserId;
    }
}
