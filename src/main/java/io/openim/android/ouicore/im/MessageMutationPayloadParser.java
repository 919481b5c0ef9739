/*
 * Turns JSON notification strings and sync records into Mutation objects that describe an edited
 * or deleted message, and recognizes two refresh signals. The notification entry points all call
 * findBusinessPayload, which walks nested objects under a few field names until it reaches the
 * object whose "key" is one of the four key constants. parseSyncMutation reads a flat record
 * instead. Both mutation paths fill identity fields through parseMutation and return null unless a
 * server or client message ID is present.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

public final class MessageMutationPayloadParser {
    public static final String EDITED_KEY = "aiyu.message.edited.v1";
    public static final String DELETED_KEY = "aiyu.message.deleted.v1";
    public static final String SENDER_PICTURE_REFRESH_KEY = "aiyu.message.sender_picture.refresh.v1";
    public static final String RECIPIENT_REFRESH_KEY = "aiyu.message.recipient_view.refresh.v1";
    /**
     * findBusinessPayload stops descending into any object that declares a contentType other than
     * this value.
     */
    public static final int BUSINESS_CONTENT_TYPE = 2001;

    private MessageMutationPayloadParser() {}

    /**
     * Mutable result holder. The empty-string defaults do not survive parsing, because getString
     * replaces them with null when a key is absent, so a field may be null afterwards.
     */
    public static final class Mutation {
        public String eventID = "";
        public String conversationID = "";
        public String serverMsgID = "";
        public String clientMsgID = "";
        public String groupID = "";
        public long seq;
        public boolean edited;
        public boolean deleted;
        public long updatedAt;
        public String text = "";
        public String content = "";
        public int contentType;
        public String sendID = "";
        public String recvID = "";
        public boolean senderOnly;

        /**
         * Any mutation without senderOnly passes. A senderOnly one passes only in a one-to-one
         * chat with contentType 102, where self is both the payload and the expected sender,
         * recvID is non-empty and equals the expected receiver, and self is not that receiver.
         * Example: self "u1", sendID "u1", expected "u1"/"u2", recvID "u2" passes; expected
         * receiver "u1" fails. A deleted notification mutation never sets contentType, so it stays
         * 0 and cannot pass when senderOnly.
         */
        public boolean canApplyToSender(String selfID, String expectedSendID, String expectedRecvID) {
            return !senderOnly || (!isEmpty(selfID) && selfID.equals(sendID) && selfID.equals(expectedSendID)
                    && !isEmpty(recvID) && recvID.equals(expectedRecvID) && !selfID.equals(expectedRecvID)
                    && contentType == 102 && isEmpty(groupID));
        }

        public boolean isIdentifiable() {
            return !isEmpty(serverMsgID) || !isEmpty(clientMsgID);
        }
    }

    /**
     * Returns null for empty input, when no edit or delete payload is found, when data is missing,
     * or on any parse exception; otherwise returns the identifiable mutation.
     */
    public static Mutation parseBusinessNotification(String rawCustomData) {
        if (isEmpty(rawCustomData)) return null;
        try {
            JSONObject root = JSON.parseObject(rawCustomData);
            JSONObject payload = findBusinessPayload(root, 0);
            if (payload == null) return null;
            String key = payload.getString("key");
            // The two refresh keys also satisfy findBusinessPayload, so they are rejected here.
            if (!EDITED_KEY.equals(key) && !DELETED_KEY.equals(key)) return null;
            JSONObject data = objectValue(payload.get("data"));
            if (data == null) return null;
            Mutation mutation = parseMutation(data);
            if (mutation == null) return null;
            // The kind comes from the payload key, never from flags inside data, so exactly one of
            // deleted or edited is true.
            mutation.deleted = DELETED_KEY.equals(key);
            mutation.edited = EDITED_KEY.equals(key);
            mutation.updatedAt = data.getLongValue("occurredAt");
            mutation.eventID = data.getString("eventID");
            if (mutation.edited) {
                mutation.content = data.getString("content");
                mutation.contentType = data.getIntValue("contentType");
                // For contentType 102 the text stays empty. Otherwise data.text wins, and failing
                // that the text is extracted from content. Example: text "" and content
                // {"content":"hi"} give "hi".
                mutation.text = mutation.contentType == 102
                        ? "" : firstNonEmpty(data.getString("text"), extractText(mutation.content));
            }
            return mutation.isIdentifiable() ? mutation : null;
        } catch (Exception ignored) {
            // Malformed payloads are treated as unrelated data.
        }
        return null;
    }

    /**
     * Requires the refresh key and a data object holding exactly one entry, schemaVersion.
     * getIntValue converts the stored value, which makes this check looser than the one in
     * isRecipientRefresh. An absent schemaVersion reads as 0 and fails.
     */
    public static boolean isSenderPictureRefresh(String rawCustomData) {
        try {
            JSONObject root = JSON.parseObject(rawCustomData);
            JSONObject payload = findBusinessPayload(root, 0);
            JSONObject data = payload == null ? null : objectValue(payload.get("data"));
            return payload != null && SENDER_PICTURE_REFRESH_KEY.equals(payload.getString("key"))
                    && data != null && data.size() == 1
                    && data.getIntValue("schemaVersion") == 1;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Same shape as isSenderPictureRefresh, except that schemaVersion must equal an Integer 1 as
     * parsed. A long or a non-integer value of 1 does not match.
     */
    public static boolean isRecipientRefresh(String rawCustomData) {
        try {
            JSONObject root = JSON.parseObject(rawCustomData);
            JSONObject payload = findBusinessPayload(root, 0);
            JSONObject data = payload == null ? null : objectValue(payload.get("data"));
            return payload != null && RECIPIENT_REFRESH_KEY.equals(payload.getString("key"))
                    && data != null && data.size() == 1
                    && Integer.valueOf(1).equals(data.get("schemaVersion"));
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Depth runs from 0 to 5, so at most six nesting levels are examined. The key test runs before
     * the contentType test, so a payload object that carries its own contentType still matches.
     * Fields are tried in array order, and the first match wins.
     */
    private static JSONObject findBusinessPayload(JSONObject object, int depth) {
        if (object == null || depth > 5) return null;
        String key = object.getString("key");
        if (EDITED_KEY.equals(key) || DELETED_KEY.equals(key)
                || SENDER_PICTURE_REFRESH_KEY.equals(key)
                || RECIPIENT_REFRESH_KEY.equals(key)) return object;
        if (object.containsKey("contentType") && object.getIntValue("contentType") != BUSINESS_CONTENT_TYPE) {
            return null;
        }
        for (String name : new String[]{"detail", "content", "businessMessage", "customElem"}) {
            try {
                // objectValue also parses string fields that hold JSON. Exceptions are caught per
                // field, so one bad field does not stop the search in later fields.
                JSONObject found = findBusinessPayload(objectValue(object.get(name)), depth + 1);
                if (found != null) return found;
            } catch (Exception ignored) {
                // Non-object fields are ignored; only nested objects parse as JSONObject.
            }
        }
        return null;
    }

    /**
     * Reads edited and deleted as independent booleans, which absent keys leave false. The record
     * may therefore carry both flags or neither.
     */
    public static Mutation parseSyncMutation(Object value) {
        JSONObject object = objectValue(value);
        if (object == null) return null;
        Mutation mutation = parseMutation(object);
        if (mutation == null) return null;
        mutation.edited = object.getBooleanValue("edited");
        mutation.deleted = object.getBooleanValue("deleted");
        mutation.updatedAt = object.getLongValue("updatedAt");
        mutation.content = object.getString("content");
        mutation.contentType = object.getIntValue("contentType");
        mutation.text = mutation.contentType == 102 ? "" : extractText(mutation.content);
        return mutation.isIdentifiable() ? mutation : null;
    }

    private static Mutation parseMutation(JSONObject object) {
        Mutation mutation = new Mutation();
        mutation.conversationID = object.getString("conversationID");
        mutation.serverMsgID = object.getString("serverMsgID");
        mutation.clientMsgID = object.getString("clientMsgID");
        mutation.groupID = object.getString("groupID");
        mutation.senderOnly = object.getBooleanValue("senderOnly");
        mutation.sendID = object.getString("sendID");
        mutation.recvID = object.getString("recvID");
        mutation.seq = object.getLongValue("seq");
        return mutation;
    }

    /**
     * A JSONObject is returned as it is, a non-empty string is parsed as JSON and throws if it is
     * not JSON, and any other non-null value is serialized and reparsed into a JSONObject.
     */
    private static JSONObject objectValue(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof String) {
            String text = (String) value;
            if (!isEmpty(text)) return JSON.parseObject(text);
        }
        return value == null ? null : JSON.parseObject(JSON.toJSONString(value));
    }

    /**
     * Expects a JSON object whose "content" field holds the text. {"content":"hi"} gives "hi".
     * Plain "hi" fails to parse and is returned unchanged, and JSON without the field is also
     * returned raw.
     */
    private static String extractText(String rawContent) {
        if (isEmpty(rawContent)) return "";
        try {
            JSONObject content = JSON.parseObject(rawContent);
            String text = content == null ? null : content.getString("content");
            return isEmpty(text) ? rawContent : text;
        } catch (Exception ignored) {
            return rawContent;
        }
    }

    /**
     * A null fallback becomes "", so the result is never null.
     */
    private static String firstNonEmpty(String primary, String fallback) {
        return isEmpty(primary) ? (fallback == null ? "" : fallback) : primary;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

}
