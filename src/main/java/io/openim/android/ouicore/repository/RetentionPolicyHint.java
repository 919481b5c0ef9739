package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

/**
 * A notice that the retention policy of a single chat changed:
 * {"key":"chat.retention.changed","data":{"hintID","conversationID","userIDs":[a,b],"version"}},
 * possibly wrapped in detail, content or businessMessage.
 */
public final class RetentionPolicyHint {
    public static final String KEY = "chat.retention.changed";

    public final String id;
    public final String peer;
    public final String conversation;
    public final long version;

    private RetentionPolicyHint(String id, String peer, String conversation, long version) {
        this.id = id;
        this.peer = peer;
        this.conversation = conversation;
        this.version = version;
    }

    /** Null unless text is a hint of one of actor's own single chats. */
    public static RetentionPolicyHint parse(String text, String actor) {
        if (text == null || actor == null || actor.isEmpty() || !text.contains(KEY)) return null;
        try {
            JSONObject root = JSON.parseObject(text);
            for (int depth = 0; depth < 4 && root != null; depth++) {
                if (KEY.equals(root.getString("key"))) return fromData(data(root.get("data")), actor);
                Object nested = root.get("detail");
                if (nested == null) nested = root.get("content");
                if (nested == null) nested = root.get("businessMessage");
                root = data(nested);
            }
        } catch (RuntimeException ignored) {
            // Text that is not JSON is no hint.
        }
        return null;
    }

    private static JSONObject data(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        return value instanceof String ? JSON.parseObject((String) value) : null;
    }

    private static RetentionPolicyHint fromData(JSONObject data, String actor) {
        if (data == null) return null;
        JSONArray users = data.getJSONArray("userIDs");
        String id = data.getString("hintID");
        Object version = data.get("version");
        if (users == null || users.size() != 2 || id == null || id.isEmpty()
            || !(version instanceof Integer || version instanceof Long)) return null;
        String peer;
        if (actor.equals(users.getString(0))) {
            peer = users.getString(1);
        } else if (actor.equals(users.getString(1))) {
            peer = users.getString(0);
        } else {
            return null;
        }
        if (peer == null || peer.isEmpty() || peer.equals(actor)
            || !RetentionExchange.conversationID(actor, peer).equals(data.getString("conversationID"))) {
            return null;
        }
        return new RetentionPolicyHint(id, peer, data.getString("conversationID"),
            ((Number) version).longValue());
    }
}
