package io.openim.android.demo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.openim.android.ouicore.im.MessageNotificationRoute;

/**
 * The chat a tapped notification asked for, kept from PushRouteActivity until the main screen
 * takes it (one-shot, for at most a day).
 */
public final class NotificationRouteStore {
    private static final String PREFS = "notification_route";
    private static final long MAX_AGE_MS = 86_400_000L;

    private NotificationRouteStore() {
    }

    public static void saveMessageRoute(Context context, MessageNotificationRoute route,
            String searchMessage) {
        prefs(context).edit().clear()
                .putString("message_route", route.encode())
                .putString("peer", route.peerUserID())
                .putString("group", route.groupID)
                .putString("search", searchMessage)
                .putLong("at", System.currentTimeMillis())
                .apply();
    }

    public static void saveChatRoute(Context context, String peerId, String groupId,
            String searchMessage) {
        prefs(context).edit().clear()
                .putString("peer", peerId)
                .putString("group", groupId)
                .putString("search", searchMessage)
                .putLong("at", System.currentTimeMillis())
                .apply();
    }

    public static void discardPendingChatRoute(Context context) {
        prefs(context).edit().clear().apply();
    }

    /** The stored route, removed as it is read; null when none is stored or it is stale. */
    public static Route consume(Context context) {
        SharedPreferences prefs = prefs(context);
        String peer = prefs.getString("peer", null);
        String group = prefs.getString("group", null);
        MessageNotificationRoute messageRoute =
                MessageNotificationRoute.decode(prefs.getString("message_route", null));
        String search = prefs.getString("search", null);
        long age = System.currentTimeMillis() - prefs.getLong("at", 0L);
        prefs.edit().clear().apply();
        if (age < 0 || age > MAX_AGE_MS
                || (messageRoute == null && TextUtils.isEmpty(peer) && TextUtils.isEmpty(group))) {
            return null;
        }
        return new Route(peer, group, search, messageRoute);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A chat to open: the peer or the group, and the message the notification was about. */
    public static final class Route {
        public final String peerUserID;
        public final String groupID;
        public final String searchMessage;
        public final MessageNotificationRoute messageRoute;

        Route(String peerUserID, String groupID, String searchMessage,
                MessageNotificationRoute messageRoute) {
            this.peerUserID = peerUserID;
            this.groupID = groupID;
            this.searchMessage = searchMessage;
            this.messageRoute = messageRoute;
        }
    }
}
