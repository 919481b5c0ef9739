// Stand-in for the business server's message overlays: senders' edits and deletions of their
// messages, reviewers' revokes and deletions of a message for its recipient (recipient views),
// history clears and retired identities, and the syncs that bring them to the app. The static
// methods are the server-side operations that make them; each tells the users concerned through a
// business notification.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class MessageMutationArea implements Router.Area {
    static final String EDITED = "aiyu.message.edited.v1";
    static final String DELETED = "aiyu.message.deleted.v1";
    static final String SENDER_PICTURE_REFRESH = "aiyu.message.sender_picture.refresh.v1";
    static final String RECIPIENT_REFRESH = "aiyu.message.recipient_view.refresh.v1";
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    @Override
    public void register(Router router) {
        router.post("/chat/message/mutation/sync", this::syncMutations);
        router.post("/chat/message/recipient_view/sync", this::syncRecipientViews);
        router.post("/chat/message/history_clear/sync", this::syncHistoryClears);
        router.post("/chat/user/retired_identity/list", call -> {
            call.chatSession();
            JSONArray retired = new JSONArray();
            for (JSONObject item : call.state.objects("retiredIdentities")) retired.add(item.clone());
            return new JSONObject().fluentPut("retired", retired);
        });
    }

    /**
     * The sender changes the content of its message: text (101, content {"content": text}), picture
     * (102, a picture element) or custom (110). A sender-only edit is a picture in a single chat
     * that only the sender sees replaced.
     */
    public static JSONObject edit(State state, String userID, String conversationID, String clientMsgID,
                                  int contentType, String content, boolean senderOnly) {
        synchronized (state) {
            JSONObject message = ownMessage(state, userID, conversationID, clientMsgID);
            if (contentType != message.getIntValue("contentType") || content == null || content.isEmpty()
                    || senderOnly && (contentType != 102 || !isEmpty(message.getString("groupID")))) {
                throw new ApiError(1001, "ArgsError");
            }
            JSONObject mutation = mutation(state, conversationID, message);
            mutation.put("edited", true);
            mutation.put("senderOnly", senderOnly);
            mutation.put("contentType", contentType);
            mutation.put("content", content);
            store(state, mutation);
            if (senderOnly) {
                notice(state, userID, SENDER_PICTURE_REFRESH, new JSONObject().fluentPut("schemaVersion", 1));
            } else {
                noticeMembers(state, conversationID, EDITED, notification(mutation));
            }
            return mutation;
        }
    }

    /** The sender deletes its message for everyone; a deletion is final. */
    public static JSONObject delete(State state, String userID, String conversationID, String clientMsgID) {
        synchronized (state) {
            JSONObject message = ownMessage(state, userID, conversationID, clientMsgID);
            JSONObject mutation = mutation(state, conversationID, message);
            mutation.put("deleted", true);
            store(state, mutation);
            noticeMembers(state, conversationID, DELETED, notification(mutation));
            return mutation;
        }
    }

    /**
     * A reviewer's operation on a single-chat message as its recipient sees it: "revoked" or
     * "deleted". Views only move forward (revoked may become deleted); repeating the current view
     * gives the stored one back. The recipient hears of it through a refresh notification.
     */
    public static JSONObject recordRecipientView(State state, String conversationID, String clientMsgID,
                                                 String view, String operationID) {
        if (!"revoked".equals(view) && !"deleted".equals(view) || isEmpty(operationID)) {
            throw new ApiError(1001, "ArgsError");
        }
        synchronized (state) {
            JSONObject message = message(state, conversationID, clientMsgID);
            if (message.getIntValue("sessionType") != 1) throw new ApiError(1001, "ArgsError");
            JSONObject current = null;
            for (JSONObject stored : state.objects("recipientViews")) {
                if (conversationID.equals(stored.getString("conversationID"))
                        && clientMsgID.equals(stored.getString("clientMsgID"))) {
                    current = stored;
                }
            }
            if (current != null) {
                if (view.equals(current.getString("view"))) return viewOf(current);
                if ("deleted".equals(current.getString("view"))) throw new ApiError(1001, "ViewFinal");
                state.array("recipientViews").remove(current);
            }
            long seq = state.data.getLongValue("recipientViewSeq") + 1;
            state.data.put("recipientViewSeq", seq);
            JSONObject stored = new JSONObject();
            stored.put("schemaVersion", 1);
            stored.put("conversationID", conversationID);
            stored.put("senderUserID", message.getString("sendID"));
            stored.put("recipientUserID", message.getString("recvID"));
            stored.put("clientMsgID", clientMsgID);
            stored.put("serverMsgID", Objects.toString(message.getString("serverMsgID"), ""));
            stored.put("sentAt", message.getLongValue("sendTime"));
            stored.put("operationID", operationID);
            stored.put("revision", current == null ? 1 : current.getLongValue("revision") + 1);
            stored.put("view", view);
            stored.put("changedAt", System.currentTimeMillis());
            stored.put("seq", seq);
            state.array("recipientViews").add(stored);
            notice(state, message.getString("recvID"), RECIPIENT_REFRESH,
                    new JSONObject().fluentPut("schemaVersion", 1));
            return viewOf(stored);
        }
    }

    /** Clears a conversation's history for one user up to clearSeq (0: up to its latest message). */
    public static JSONObject clearHistory(State state, String userID, String conversationID, long clearSeq) {
        synchronized (state) {
            JSONObject conversation = conversation(state, conversationID);
            if (!state.members(conversation).contains(userID)) throw new ApiError(1002, "NoPermission");
            long seq = clearSeq > 0 ? clearSeq : maxSeq(conversation, Long.MAX_VALUE);
            JSONObject clear = new JSONObject().fluentPut("userID", userID)
                    .fluentPut("conversationID", conversationID).fluentPut("clearSeq", seq)
                    .fluentPut("clearedAt", System.currentTimeMillis());
            state.array("historyClears").add(clear);
            return clear;
        }
    }

    /** Retires a user ID: what its holder sent or received until now is no longer shown. */
    public static void retire(State state, String userID) {
        synchronized (state) {
            state.array("retiredIdentities").add(new JSONObject().fluentPut("userID", userID)
                    .fluentPut("retiredAt", System.currentTimeMillis()));
        }
    }

    /**
     * The mutations of the caller's conversations after the cursor (updatedAt, serverMsgID), in that
     * order; sender-only ones only for their sender, and only when asked for.
     */
    private Object syncMutations(Call call) {
        State.Session session = call.chatSession();
        JSONObject body = call.json();
        long cursorTime = body.getLongValue("cursorUpdatedAt");
        String cursorID = Objects.toString(body.getString("cursorServerMsgID"), "");
        int limit = Math.max(1, Math.min(100, body.getIntValue("limit", 100)));
        List<JSONObject> found = new ArrayList<>();
        synchronized (call.state) {
            List<String> mine = new ArrayList<>();
            for (JSONObject conversation : call.state.conversationsOf(session.userID)) {
                mine.add(conversation.getString("conversationID"));
            }
            for (JSONObject mutation : call.state.objects("messageMutations")) {
                long time = mutation.getLongValue("updatedAt");
                String id = mutation.getString("serverMsgID");
                if (!mine.contains(mutation.getString("conversationID"))
                        || time < cursorTime || time == cursorTime && id.compareTo(cursorID) <= 0
                        || mutation.getBooleanValue("senderOnly") && (!body.getBooleanValue("senderPictureEdits")
                        || !session.userID.equals(mutation.getString("sendID")))) {
                    continue;
                }
                found.add(mutation.clone());
            }
        }
        found.sort(Comparator.<JSONObject>comparingLong(m -> m.getLongValue("updatedAt"))
                .thenComparing(m -> m.getString("serverMsgID")));
        boolean hasMore = found.size() > limit;
        List<JSONObject> page = found.subList(0, Math.min(limit, found.size()));
        JSONObject data = new JSONObject();
        data.put("mutations", new JSONArray(page));
        data.put("hasMore", hasMore);
        if (!page.isEmpty()) {
            JSONObject last = page.get(page.size() - 1);
            data.put("nextCursor", new JSONObject().fluentPut("updatedAt", last.getLongValue("updatedAt"))
                    .fluentPut("serverMsgID", last.getString("serverMsgID")));
        }
        return data;
    }

    /**
     * The caller's recipient views changed after cursor, up to upper (0 on a scan's first page: the
     * latest change now), in change order. The answer's cursor is the last change it holds, or upper
     * when the scan is done.
     */
    private Object syncRecipientViews(Call call) {
        State.Session session = call.chatSession();
        JSONObject body = call.json();
        long cursor = Math.max(0, body.getLongValue("cursor"));
        int limit = Math.max(1, Math.min(100, body.getIntValue("limit", 100)));
        List<JSONObject> found = new ArrayList<>();
        long upper;
        synchronized (call.state) {
            upper = body.getLongValue("upper") > 0 ? body.getLongValue("upper")
                    : call.state.data.getLongValue("recipientViewSeq");
            for (JSONObject view : call.state.objects("recipientViews")) {
                long seq = view.getLongValue("seq");
                if (session.userID.equals(view.getString("recipientUserID")) && seq > cursor && seq <= upper) {
                    found.add(view);
                }
            }
        }
        found.sort(Comparator.comparingLong(view -> view.getLongValue("seq")));
        boolean hasMore = found.size() > limit;
        JSONArray views = new JSONArray();
        for (JSONObject view : found.subList(0, Math.min(limit, found.size()))) views.add(viewOf(view));
        long next = hasMore ? found.get(limit - 1).getLongValue("seq") : Math.max(cursor, upper);
        JSONObject data = new JSONObject();
        data.put("cursor", next);
        data.put("upper", Math.max(upper, next));
        data.put("hasMore", hasMore);
        data.put("views", views);
        return data;
    }

    /**
     * The caller's clears: its own and those of a 7-day auto-clean, which covers the messages sent
     * more than 7 days ago; per conversation the furthest one.
     */
    private Object syncHistoryClears(Call call) {
        State.Session session = call.chatSession();
        JSONObject byConversation = new JSONObject();
        synchronized (call.state) {
            for (JSONObject clear : call.state.objects("historyClears")) {
                if (session.userID.equals(clear.getString("userID"))) {
                    merge(byConversation, clear.getString("conversationID"),
                            clear.getLongValue("clearSeq"), clear.getLongValue("clearedAt"));
                }
            }
            long cutoff = System.currentTimeMillis() - 7 * DAY_MS;
            for (JSONObject policy : call.state.objects("retentionPolicies")) {
                if (policy.getIntValue("days") != 7
                        || !policy.getJSONArray("userIDs").contains(session.userID)) continue;
                JSONObject conversation = findConversation(call.state, policy.getString("conversationID"));
                long seq = conversation == null ? 0 : maxSeq(conversation, cutoff);
                if (seq > 0) merge(byConversation, policy.getString("conversationID"), seq, cutoff);
            }
        }
        return new JSONObject().fluentPut("clears", new JSONArray(byConversation.values()));
    }

    private static void merge(JSONObject byConversation, String conversationID, long seq, long at) {
        JSONObject held = byConversation.getJSONObject(conversationID);
        if (held == null) {
            byConversation.put(conversationID, new JSONObject().fluentPut("conversationID", conversationID)
                    .fluentPut("clearSeq", seq).fluentPut("clearedAt", at));
        } else {
            held.put("clearSeq", Math.max(seq, held.getLongValue("clearSeq")));
            held.put("clearedAt", Math.max(at, held.getLongValue("clearedAt")));
        }
    }

    /** The highest seq among the conversation's messages sent at or before the time. */
    private static long maxSeq(JSONObject conversation, long sentAtOrBefore) {
        long max = 0;
        JSONArray messages = conversation.getJSONArray("messages");
        for (int i = 0; messages != null && i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLongValue("sendTime") <= sentAtOrBefore) max = Math.max(max, message.getLongValue("seq"));
        }
        return max;
    }

    private static JSONObject mutation(State state, String conversationID, JSONObject message) {
        // updatedAt strictly grows, so the sync cursor never skips or repeats a mutation.
        long updatedAt = Math.max(System.currentTimeMillis(), state.data.getLongValue("mutationClock") + 1);
        state.data.put("mutationClock", updatedAt);
        JSONObject mutation = new JSONObject();
        mutation.put("eventID", UUID.randomUUID().toString());
        mutation.put("conversationID", conversationID);
        mutation.put("serverMsgID", Objects.toString(message.getString("serverMsgID"), ""));
        mutation.put("clientMsgID", message.getString("clientMsgID"));
        mutation.put("groupID", Objects.toString(message.getString("groupID"), ""));
        mutation.put("seq", message.getLongValue("seq"));
        mutation.put("sendID", message.getString("sendID"));
        mutation.put("recvID", Objects.toString(message.getString("recvID"), ""));
        mutation.put("senderOnly", false);
        mutation.put("edited", false);
        mutation.put("deleted", false);
        mutation.put("contentType", message.getIntValue("contentType"));
        mutation.put("content", "");
        mutation.put("updatedAt", updatedAt);
        return mutation;
    }

    /** Keeps the latest mutation of each message (of each kind: shared, or sender-only). */
    private static void store(State state, JSONObject mutation) {
        JSONArray all = state.array("messageMutations");
        for (JSONObject held : state.objects("messageMutations")) {
            if (held.getString("clientMsgID").equals(mutation.getString("clientMsgID"))
                    && held.getString("conversationID").equals(mutation.getString("conversationID"))
                    && held.getBooleanValue("senderOnly") == mutation.getBooleanValue("senderOnly")) {
                if (held.getBooleanValue("deleted")) throw new ApiError(1004, "RecordNotFound");
                all.remove(held);
            }
        }
        all.add(mutation);
    }

    private static JSONObject notification(JSONObject mutation) {
        JSONObject data = mutation.clone();
        data.put("occurredAt", mutation.getLongValue("updatedAt"));
        return data;
    }

    private static void noticeMembers(State state, String conversationID, String key, JSONObject data) {
        for (String member : state.members(conversation(state, conversationID))) notice(state, member, key, data);
    }

    static void notice(State state, String userID, String key, JSONObject data) {
        state.notices.send(userID, new JSONObject().fluentPut("key", key).fluentPut("data", data).toJSONString());
    }

    private static JSONObject viewOf(JSONObject stored) {
        JSONObject view = stored.clone();
        view.remove("seq");
        return view;
    }

    private static JSONObject ownMessage(State state, String userID, String conversationID, String clientMsgID) {
        JSONObject message = message(state, conversationID, clientMsgID);
        if (!Objects.equals(userID, message.getString("sendID"))) throw new ApiError(1002, "NoPermission");
        return message;
    }

    private static JSONObject message(State state, String conversationID, String clientMsgID) {
        JSONArray messages = conversation(state, conversationID).getJSONArray("messages");
        for (int i = 0; messages != null && i < messages.size(); i++) {
            if (Objects.equals(clientMsgID, messages.getJSONObject(i).getString("clientMsgID"))) {
                return messages.getJSONObject(i);
            }
        }
        throw new ApiError(1004, "RecordNotFound");
    }

    private static JSONObject conversation(State state, String conversationID) {
        JSONObject conversation = findConversation(state, conversationID);
        if (conversation == null) throw new ApiError(1004, "RecordNotFound");
        return conversation;
    }

    static JSONObject findConversation(State state, String conversationID) {
        for (JSONObject conversation : state.objects("conversations")) {
            if (Objects.equals(conversationID, conversation.getString("conversationID"))) return conversation;
        }
        return null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
