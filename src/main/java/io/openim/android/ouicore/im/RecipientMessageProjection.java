/*
 * Keeps the owner's ledger of revoked or deleted incoming messages, keyed by conversation, sender,
 * recipient and client message ID. prepare validates a view and returns a new snapshot with that
 * view applied, leaving the ledger itself unchanged. The caller commits the snapshot through
 * restore, which revalidates every record before swapping it in. toJson and viewFor return copies
 * made by a JSON round trip, so callers cannot alter the stored records.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;

public final class RecipientMessageProjection {
    private final String owner;
    /**
     * Maps key(...) strings to validated views, and is replaced as a whole by restore rather than
     * edited in place.
     */
    private JSONObject records = new JSONObject();

    public RecipientMessageProjection(String owner) {
        this.owner = owner;
    }

    // Record key: JSON array of conversation, sender, recipient and client message ID.
    private static String key(JSONObject v) {
        // Serializing the fields as a JSON array quotes each one, so distinct tuples never join
        // into the same key string.
        return JSON.toJSONString(new String[]{v.getString("conversationID"),
                v.getString("senderUserID"), v.getString("recipientUserID"), v.getString("clientMsgID")});
    }
    /**
     * An identifier is a non-empty string of at most 256 characters, with no leading or trailing
     * whitespace and no NUL character.
     */
    private static boolean id(Object v) { return v instanceof String s && !s.isEmpty() && s.length() <= 256 && s.trim().equals(s) && s.indexOf(0) < 0; }
    /**
     * Only Integer or Long count, so a string such as "1" never passes as a number.
     */
    private static boolean integer(Object v) { return v instanceof Integer || v instanceof Long; }
    private static boolean valid(JSONObject v) {
        if (!integer(v.get("schemaVersion")) || v.getIntValue("schemaVersion") != 1 ||
                !integer(v.get("revision")) || v.getLongValue("revision") <= 0 ||
                !integer(v.get("sentAt")) || v.getLongValue("sentAt") <= 0 ||
                !Arrays.asList("revoked", "deleted").contains(v.getString("view"))) return false;
        for (String field : new String[]{"conversationID", "senderUserID", "recipientUserID", "clientMsgID",
                "operationID"}) {
            if (!id(v.get(field))) return false;
        }
        // serverMsgID may be empty but must be present as a string, the view must not carry a
        // message body, and sender must differ from recipient.
        return v.get("serverMsgID") instanceof String s && s.length() <= 256 && s.indexOf(0) < 0 &&
                !v.containsKey("message") && !v.getString("senderUserID").equals(v.getString("recipientUserID"));
    }
    private static JSONObject copy(JSONObject value) { return JSON.parseObject(value.toJSONString()); }

    public synchronized JSONObject prepare(JSONObject view) {
        if (view == null || !valid(view) || !owner.equals(view.getString("recipientUserID"))) return null;
        String key = key(view);
        JSONObject previous = records.getJSONObject(key);
        // An update is accepted only with a higher revision and the same sentAt, over a record
        // that is not deleted, and a revoked record may only become deleted. For example, revoked
        // at revision 2 followed by deleted at revision 3 is accepted, while deleted at revision 3
        // followed by revoked at revision 4 is refused.
        if (previous != null &&
                (view.getLongValue("revision") <= previous.getLongValue("revision") ||
                        "deleted".equals(previous.getString("view")) ||
                        ("revoked".equals(previous.getString("view")) && !"deleted".equals(view.getString("view"))) ||
                        view.getLongValue("sentAt") != previous.getLongValue("sentAt"))) return null;
        // Starts from a copy so the live records stay untouched until restore commits the result.
        JSONObject next = toJson();
        next.getJSONObject("records").put(key, copy(view));
        return next;
    }

    public synchronized void restore(JSONObject snapshot) {
        if (snapshot == null || !integer(snapshot.get("schemaVersion")) || snapshot.getIntValue("schemaVersion") != 1 ||
                !owner.equals(snapshot.getString("owner")) || !(snapshot.get("records") instanceof JSONObject))
            throw new IllegalStateException("消息处理记录暂不可用");
        // Checks a copy and assigns it only after every entry passes, so a bad snapshot leaves the
        // previous records in place.
        JSONObject next = copy(snapshot.getJSONObject("records"));
        for (String key : next.keySet()) {
            // key.equals(key(v)) requires each entry to be stored under the key built from its own
            // fields.
            if (!(next.get(key) instanceof JSONObject v) || !valid(v) || !owner.equals(v.getString("recipientUserID")) || !key.equals(key(v)))
                throw new IllegalStateException("消息处理记录暂不可用");
        }
        records = next;
    }

    public synchronized JSONObject toJson() {
        JSONObject out = new JSONObject();
        out.put("schemaVersion", 1);
        out.put("owner", owner);
        out.put("records", copy(records));
        return out;
    }

    public synchronized JSONObject viewFor(String conversation, String sender, String recipient, String clientMsgID) {
        // Only views with the owner as recipient are ever stored, so any other recipient returns
        // null at once.
        if (!owner.equals(recipient)) return null;
        JSONObject v = records.getJSONObject(JSON.toJSONString(
                new String[]{conversation, sender, recipient, clientMsgID}));
        return v == null ? null : copy(v);
    }

    public synchronized boolean suppressNotification(String conversation, String sender, String recipient, String clientMsgID) {
        JSONObject v = viewFor(conversation, sender, recipient, clientMsgID);
        return v != null && Arrays.asList("revoked", "deleted").contains(v.getString("view"));
    }
}
