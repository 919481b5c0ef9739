/*
 * Carries what a notification needs to reopen a specific message. fromMessage builds it from an
 * SDK Message, encode turns it into JSON and then URL-safe Base64 without padding or line wraps,
 * and decode reverses that through fromJson. Every factory returns null unless isValid passes.
 * toMessageAnchor rebuilds a Message holding only the identity fields.
 */
package io.openim.android.ouicore.im;

import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.Nullable;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.models.Message;

import java.nio.charset.StandardCharsets;

/**
 * Route from a notification to a message, serialized as JSON and
 * encoded as URL-safe Base64.
 */
public final class MessageNotificationRoute {
    public static final String EXTRA_KEY = "aiyu_push";
    public static final int SCHEMA_VERSION = 1;
    public static final String ROUTE_MESSAGE = "message";

    public int schemaVersion;
    public String route;
    public String conversationID;
    public String clientMsgID;
    public String serverMsgID;
    public int seq;
    public int sessionType;
    public String senderID;
    public String groupID;
    public long sendTime;

    private MessageNotificationRoute() {
    }

    /**
     * Returns null for a null message or an empty conversationID. The sender is copied without
     * null replacement, so a message with no sender fails validation.
     */
    @Nullable
    public static MessageNotificationRoute fromMessage(
            @Nullable Message message, @Nullable String conversationID) {
        if (message == null || TextUtils.isEmpty(conversationID)) return null;
        MessageNotificationRoute route = new MessageNotificationRoute();
        route.schemaVersion = SCHEMA_VERSION;
        route.route = ROUTE_MESSAGE;
        route.conversationID = conversationID;
        route.clientMsgID = emptyIfNull(message.getClientMsgID());
        route.serverMsgID = emptyIfNull(message.getServerMsgID());
        route.seq = message.getSeq();
        route.sessionType = message.getSessionType();
        route.senderID = message.getSendID();
        route.groupID = emptyIfNull(message.getGroupID());
        route.sendTime = message.getSendTime();
        return route.isValid() ? route : null;
    }

    /**
     * Absent numbers read as 0, so a payload missing schemaVersion or sessionType is rejected.
     * Absent IDs and groupID become "". Any parse exception yields null.
     */
    @Nullable
    public static MessageNotificationRoute fromJson(@Nullable String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject root = JSON.parseObject(json);
            if (root == null) return null;
            MessageNotificationRoute route = new MessageNotificationRoute();
            route.schemaVersion = root.getIntValue("schemaVersion");
            route.route = root.getString("route");
            route.conversationID = root.getString("conversationID");
            route.clientMsgID = emptyIfNull(root.getString("clientMsgID"));
            route.serverMsgID = emptyIfNull(root.getString("serverMsgID"));
            route.seq = root.getIntValue("seq");
            route.sessionType = root.getIntValue("sessionType");
            route.senderID = root.getString("senderID");
            route.groupID = emptyIfNull(root.getString("groupID"));
            route.sendTime = root.getLongValue("sendTime");
            return route.isValid() ? route : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * The flags must match those used by encode. Malformed Base64 throws a RuntimeException, which
     * is caught and returned as null.
     */
    @Nullable
    public static MessageNotificationRoute decode(@Nullable String encoded) {
        if (TextUtils.isEmpty(encoded)) return null;
        try {
            byte[] bytes = Base64.decode(
                    encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            return fromJson(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Needs schema 1, route "message", a conversation, a sender and sessionType 1, 2 or 3. It also
     * needs at least one locator: a client ID, a server ID or a positive seq. Example: both IDs ""
     * with seq 7 passes, while seq 0 fails.
     */
    public boolean isValid() {
        return schemaVersion == SCHEMA_VERSION
                && TextUtils.equals(ROUTE_MESSAGE, route)
                && !TextUtils.isEmpty(conversationID)
                && !TextUtils.isEmpty(senderID)
                && (sessionType == 1
                || sessionType == 2
                || sessionType == 3)
                && (!TextUtils.isEmpty(clientMsgID)
                || !TextUtils.isEmpty(serverMsgID)
                || seq > 0)
                && sendTime >= 0;
    }

    /**
     * Null IDs and groupID are written as "", so fromJson(toJson()) restores the same values.
     */
    public String toJson() {
        JSONObject root = new JSONObject();
        root.put("schemaVersion", schemaVersion);
        root.put("route", route);
        root.put("conversationID", conversationID);
        root.put("clientMsgID", emptyIfNull(clientMsgID));
        root.put("serverMsgID", emptyIfNull(serverMsgID));
        root.put("seq", seq);
        root.put("sessionType", sessionType);
        root.put("senderID", senderID);
        root.put("groupID", emptyIfNull(groupID));
        root.put("sendTime", sendTime);
        return root.toJSONString();
    }

    public String encode() {
        return Base64.encodeToString(toJson().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * The conversationID is not carried onto the Message, so callers must keep it separately.
     */
    public Message toMessageAnchor() {
        Message message = new Message();
        message.setClientMsgID(emptyIfNull(clientMsgID));
        message.setServerMsgID(emptyIfNull(serverMsgID));
        message.setSeq(seq);
        message.setSessionType(sessionType);
        message.setSendID(senderID);
        message.setGroupID(emptyIfNull(groupID));
        message.setSendTime(sendTime);
        return message;
    }

    /**
     * Only sessionType 1 yields a peer, and it is the sender; every other type yields null.
     */
    public String peerUserID() {
        return sessionType == 1 ? senderID : null;
    }

    private static String emptyIfNull(String value) {
        return value == null ? "" : value;
    }
}
