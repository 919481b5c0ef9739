package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Which live-location sessions were deleted. A live location is a run of messages sharing one
 * session; deleting any one of them deletes the session, whether its messages were seen before or
 * after the deletion. Message IDs are kept as "s:" + serverMsgID and "c:" + clientMsgID.
 */
final class LiveLocationDeletionIndex {
    private static final int MAX_ENTRIES = 2000;

    /** Message ID → session key, for the live-location messages observed. */
    private final Map<String, String> sessions = new LinkedHashMap<>();
    private final Set<String> deletedMessages = new LinkedHashSet<>();
    private final Set<String> deletedSessions = new LinkedHashSet<>();

    /**
     * A session is one sender's sharing in one conversation: group, or sender and recipient of a
     * single chat. Without a session ID there is no key ("").
     */
    static String sessionKey(String groupID, String sendID, String recvID, String sessionId) {
        if (TextUtils.isEmpty(sessionId)) return "";
        boolean group = !TextUtils.isEmpty(groupID);
        return JSON.toJSONString(Arrays.asList(group ? "g" : "s", group ? groupID : valueOf(recvID),
            valueOf(sendID), sessionId));
    }

    /** Returns whether the index changed. */
    boolean delete(String serverMsgID, String clientMsgID) {
        boolean changed = false;
        for (String id : ids(serverMsgID, clientMsgID)) {
            changed |= deletedMessages.add(id);
            String session = sessions.get(id);
            if (session != null) changed |= deletedSessions.add(session);
        }
        trim();
        return changed;
    }

    /** Records a message's session; a message deleted before it was observed deletes it now. */
    boolean observe(String serverMsgID, String clientMsgID, String sessionKey) {
        if (TextUtils.isEmpty(sessionKey)) return false;
        boolean changed = false;
        for (String id : ids(serverMsgID, clientMsgID)) {
            if (!sessionKey.equals(sessions.put(id, sessionKey))) changed = true;
            if (deletedMessages.contains(id)) changed |= deletedSessions.add(sessionKey);
        }
        trim();
        return changed;
    }

    boolean isDeleted(String sessionKey) {
        return !TextUtils.isEmpty(sessionKey) && deletedSessions.contains(sessionKey);
    }

    String serialize() {
        JSONObject out = new JSONObject();
        out.put("sessions", new JSONObject(sessions));
        out.put("deletedMessages", new JSONArray(deletedMessages));
        out.put("deletedSessions", new JSONArray(deletedSessions));
        return out.toJSONString();
    }

    /** An empty text is an empty index; anything else that is not a serialized index throws. */
    static LiveLocationDeletionIndex restore(String text) {
        LiveLocationDeletionIndex index = new LiveLocationDeletionIndex();
        if (TextUtils.isEmpty(text)) return index;
        JSONObject in = JSON.parseObject(text);
        JSONObject sessions = in.getJSONObject("sessions");
        JSONArray messages = in.getJSONArray("deletedMessages");
        JSONArray deleted = in.getJSONArray("deletedSessions");
        if (sessions == null || messages == null || deleted == null) {
            throw new IllegalArgumentException("invalid live-location deletion index");
        }
        for (Map.Entry<String, Object> entry : sessions.entrySet()) {
            if (!(entry.getValue() instanceof String)) {
                throw new IllegalArgumentException("invalid live-location session");
            }
            index.sessions.put(entry.getKey(), (String) entry.getValue());
        }
        index.deletedMessages.addAll(messages.toJavaList(String.class));
        index.deletedSessions.addAll(deleted.toJavaList(String.class));
        return index;
    }

    private static String[] ids(String serverMsgID, String clientMsgID) {
        if (TextUtils.isEmpty(serverMsgID)) {
            return TextUtils.isEmpty(clientMsgID) ? new String[0] : new String[]{"c:" + clientMsgID};
        }
        return TextUtils.isEmpty(clientMsgID) ? new String[]{"s:" + serverMsgID}
            : new String[]{"s:" + serverMsgID, "c:" + clientMsgID};
    }

    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    /** Drops the earliest entries beyond the cap. */
    private void trim() {
        trim(sessions.keySet().iterator(), sessions.size());
        trim(deletedMessages.iterator(), deletedMessages.size());
        trim(deletedSessions.iterator(), deletedSessions.size());
    }

    private static void trim(Iterator<String> iterator, int size) {
        for (int excess = size - MAX_ENTRIES; excess > 0 && iterator.hasNext(); excess--) {
            iterator.next();
            iterator.remove();
        }
    }
}
