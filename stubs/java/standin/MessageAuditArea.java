// Stand-in for the business server's message-audit API (customer_service/message_audit/...): the
// reviewers' capabilities, the audited one-to-one conversations and their messages, reviewers'
// user marks, conversation marks and pins, users' presence and offline-reminder preferences. Data
// comes from the seed's "messageAudit" section and the shared users and conversations; marks, pins
// and preferences change in memory.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongFunction;

final class MessageAuditArea implements Router.Area {
    private static final String BASE = "/chat/customer_service/message_audit/";

    @Override
    public void register(Router router) {
        router.post(BASE + "capabilities/get", this::capabilities);
        router.post(BASE + "conversations/list", call -> page(call, "list"));
        router.post(BASE + "conversations/search", call -> page(call, "search"));
        router.post(BASE + "conversations/grouped", call -> page(call, "grouped"));
        router.post(BASE + "conversations/ongoing", this::ongoing);
        router.post(BASE + "conversation_marks/list", this::markedConversations);
        router.post(BASE + "conversation_marks/set", this::setConversationMark);
        router.post(BASE + "marks/list", this::marks);
        router.post(BASE + "pins/set", this::setPin);
        router.post(BASE + "messages/list", this::messages);
        router.post(BASE + "presence/get", this::presence);
        router.post(BASE + "notification_preference/get", call -> preference(call, false));
        router.post(BASE + "notification_preference/set", call -> preference(call, true));
        router.post(BASE + "changes/pull", this::pullChanges);
    }

    // ------------------------------------------------------------------ access

    static JSONObject section(State state) {
        JSONObject section = state.data.getJSONObject("messageAudit");
        if (section == null) {
            section = new JSONObject();
            state.data.put("messageAudit", section);
        }
        return section;
    }

    static JSONArray list(State state, String name) {
        JSONObject section = section(state);
        JSONArray array = section.getJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            section.put(name, array);
        }
        return array;
    }

    private static JSONObject reviewer(State state, String userID) {
        for (Object item : list(state, "reviewers")) {
            JSONObject reviewer = (JSONObject) item;
            if (Objects.equals(userID, reviewer.getString("userID"))) return reviewer;
        }
        return null;
    }

    /** The caller's reviewer entry; a user who may not audit is refused (1002). */
    static JSONObject auditor(Call call, String scope) {
        State.Session session = call.chatSession();
        JSONObject reviewer = reviewer(call.state, session.userID);
        if (reviewer == null || !reviewer.getBooleanValue("messageAudit")) {
            throw new ApiError(1002, "NoPermission");
        }
        if (scope != null && !scopes(reviewer).contains(scope)) throw new ApiError(1002, "NoPermission");
        return reviewer;
    }

    private static List<String> scopes(JSONObject reviewer) {
        JSONArray scopes = reviewer.getJSONArray("scopes");
        return scopes == null ? new ArrayList<>() : scopes.toList(String.class);
    }

    private Object capabilities(Call call) {
        State.Session session = call.chatSession();
        JSONObject data = new JSONObject();
        synchronized (call.state) {
            JSONObject reviewer = reviewer(call.state, session.userID);
            data.put("contractVersion", section(call.state).getIntValue("contractVersion"));
            data.put("messageAudit", reviewer != null && reviewer.getBooleanValue("messageAudit"));
            data.put("auditSuperAdmin", reviewer != null && reviewer.getBooleanValue("superAdmin"));
            data.put("messageAuditConversationSearch", reviewer != null && reviewer.getBooleanValue("conversationSearch"));
            data.put("scopes", reviewer == null ? new JSONArray() : reviewer.getJSONArray("scopes"));
        }
        return data;
    }

    // ------------------------------------------------------------------ conversations

    /** Every audited one-to-one conversation: the shared single chats and the section's own. */
    private static List<JSONObject> conversations(State state) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject conversation : state.objects("conversations")) {
            if (conversation.getIntValue("conversationType") == 1 && state.members(conversation).size() == 2) {
                found.add(conversation);
            }
        }
        for (Object item : list(state, "conversations")) found.add((JSONObject) item);
        found.addAll(AuditMediaArea.conversations(state));
        return found;
    }

    static JSONObject conversation(State state, String conversationID) {
        for (JSONObject conversation : conversations(state)) {
            if (Objects.equals(conversationID, conversation.getString("conversationID"))) return conversation;
        }
        throw new ApiError(1004, "RecordNotFound");
    }

    static String[] pair(State state, JSONObject conversation) {
        List<String> ids = state.members(conversation);
        ids.sort(null);
        return new String[]{ids.get(0), ids.get(1)};
    }

    static JSONArray messagesOf(JSONObject conversation) {
        JSONArray messages = conversation.getJSONArray("messages");
        return messages == null ? new JSONArray() : messages;
    }

    private static JSONObject profileSource(State state, String userID) {
        JSONObject user = state.user(userID);
        if (user != null) return user;
        for (Object item : list(state, "users")) {
            JSONObject extra = (JSONObject) item;
            if (Objects.equals(userID, extra.getString("userID"))) return extra;
        }
        return null;
    }

    private static String nickname(State state, String userID) {
        JSONObject user = profileSource(state, userID);
        return user == null ? userID : user.getString("nickname");
    }

    private static JSONObject profile(State state, String reviewerID, String userID) {
        JSONObject user = profileSource(state, userID);
        JSONObject profile = new JSONObject();
        profile.put("userID", userID);
        profile.put("nickname", user == null ? userID : user.getString("nickname"));
        profile.put("faceURL", user == null ? "" : user.getString("faceURL"));
        profile.put("official", user != null && user.getBooleanValue("official"));
        JSONArray markers = markers(state, "userMarks", "userID", userID);
        profile.put("markers", markers);
        profile.put("marked", markedBy(markers, reviewerID));
        return profile;
    }

    /** The reviewers who marked the target, oldest first. */
    private static JSONArray markers(State state, String kind, String key, String target) {
        JSONArray markers = new JSONArray();
        for (Object item : list(state, kind)) {
            JSONObject mark = (JSONObject) item;
            if (!Objects.equals(target, mark.getString(key))) continue;
            JSONObject marker = new JSONObject();
            marker.put("actorUserID", mark.getString("reviewerID"));
            marker.put("actorNickname", nickname(state, mark.getString("reviewerID")));
            markers.add(marker);
        }
        return markers;
    }

    private static boolean markedBy(JSONArray markers, String reviewerID) {
        for (Object item : markers) {
            if (Objects.equals(reviewerID, ((JSONObject) item).getString("actorUserID"))) return true;
        }
        return false;
    }

    private static boolean markedByOthers(JSONArray markers, String reviewerID) {
        for (Object item : markers) {
            if (!Objects.equals(reviewerID, ((JSONObject) item).getString("actorUserID"))) return true;
        }
        return false;
    }

    /** An IM message as the audit API shows it. */
    static JSONObject auditMessage(String conversationID, String[] pair, JSONObject stored) {
        JSONObject message = new JSONObject();
        String sender = stored.getString("sendID");
        message.put("messageID", stored.getString("serverMsgID") != null ? stored.getString("serverMsgID")
                : stored.getString("clientMsgID"));
        message.put("conversationID", conversationID);
        message.put("userA", pair[0]);
        message.put("userB", pair[1]);
        message.put("senderUserID", sender);
        message.put("receiverUserID", pair[0].equals(sender) ? pair[1] : pair[0]);
        message.put("side", pair[0].equals(sender) ? "A" : "B");
        message.put("contentType", stored.getIntValue("contentType"));
        message.put("sentAt", stored.getLongValue("sendTime"));
        message.put("read", stored.getBooleanValue("isRead"));
        message.put("delegatedReadAt", stored.getLongValue("delegatedReadAt"));
        message.put("intercepted", stored.getBooleanValue("intercepted"));
        JSONObject content = new JSONObject();
        switch (stored.getIntValue("contentType")) {
            case 101:
                content.put("kind", "text");
                JSONObject text = stored.getJSONObject("textElem");
                content.put("text", text == null ? "" : text.getString("content"));
                break;
            case 102:
                content.put("kind", "image");
                JSONObject picture = stored.getJSONObject("pictureElem");
                JSONObject source = picture == null ? null : picture.getJSONObject("sourcePicture");
                content.put("url", source == null ? "" : source.getString("url"));
                break;
            case 103:
                content.put("kind", "voice");
                JSONObject sound = stored.getJSONObject("soundElem");
                content.put("url", sound == null ? "" : sound.getString("sourceUrl"));
                content.put("durationSeconds", sound == null ? 0 : sound.getLongValue("duration"));
                break;
            case 104:
                content.put("kind", "video");
                JSONObject video = stored.getJSONObject("videoElem");
                content.put("url", video == null ? "" : video.getString("videoUrl"));
                content.put("thumbnailURL", video == null ? "" : video.getString("snapshotUrl"));
                break;
            case 108:
                content.put("kind", "card");
                JSONObject card = stored.getJSONObject("cardElem");
                content.put("text", "[名片] " + (card == null ? "" : card.getString("nickname")));
                break;
            case 110:
                // A live-location share (custom types 930-932) carries its session's last report.
                JSONObject custom = stored.getJSONObject("customElem");
                JSONObject data = custom == null ? null : com.alibaba.fastjson2.JSON.parseObject(custom.getString("data"));
                int customType = data == null ? 0 : data.getIntValue("customType");
                JSONObject session = data == null ? null : data.getJSONObject("data");
                if (customType >= 930 && customType <= 932 && session != null) {
                    content.put("kind", "location");
                    content.put("liveLocation", new JSONObject().fluentPut("state", session.getString("state"))
                            .fluentPut("participants", session.getJSONArray("participants")));
                    break;
                }
                content.put("kind", "system");
                content.put("text", "");
                break;
            default:
                content.put("kind", "system");
                content.put("text", "");
        }
        message.put("content", content);
        // What reviewers did to it: sent as a user, edited, revoked or deleted for the recipient.
        for (String key : new String[]{"proxied", "proxyActorUserID", "proxySendAsUserID", "edited", "editCount",
                "originalContent", "recipientView"}) {
            if (stored.containsKey(key)) message.put(key, stored.get(key));
        }
        message.put("originalContentAvailable", stored.containsKey("originalContent"));
        message.put("revoked", "revoked".equals(stored.getString("recipientView")));
        return message;
    }

    /** A conversation row as the given reviewer sees it. */
    private static JSONObject row(State state, String reviewerID, JSONObject conversation) {
        String conversationID = conversation.getString("conversationID");
        String[] pair = pair(state, conversation);
        JSONArray stored = messagesOf(conversation);
        JSONObject row = new JSONObject();
        row.put("conversationID", conversationID);
        row.put("userA", pair[0]);
        row.put("userB", pair[1]);
        row.put("messageCount", stored.size());
        JSONObject latest = null;
        JSONObject latestByUser = new JSONObject();
        for (int i = 0; i < stored.size(); i++) {
            JSONObject message = auditMessage(conversationID, pair, stored.getJSONObject(i));
            if (latest == null || message.getLongValue("sentAt") >= latest.getLongValue("sentAt")) latest = message;
            JSONObject previous = latestByUser.getJSONObject(message.getString("senderUserID"));
            if (previous == null || message.getLongValue("sentAt") >= previous.getLongValue("sentAt")) {
                latestByUser.put(message.getString("senderUserID"), message);
            }
        }
        row.put("latestMessage", latest);
        row.put("latestByUser", latestByUser);
        row.put("lastMessageAt", latest == null ? conversation.getLongValue("createTime") : latest.getLongValue("sentAt"));
        JSONArray markers = markers(state, "conversationMarks", "conversationID", conversationID);
        row.put("markers", markers);
        row.put("marked", markedBy(markers, reviewerID));
        row.put("markedByOthers", markedByOthers(markers, reviewerID));
        JSONArray pinned = new JSONArray();
        for (Object item : list(state, "pins")) {
            JSONObject pin = (JSONObject) item;
            if (reviewerID.equals(pin.getString("reviewerID")) && conversationID.equals(pin.getString("conversationID"))) {
                pinned.add(pin.getString("userID"));
            }
        }
        row.put("pinnedForUserIDs", pinned);
        JSONObject intercept = conversation.getJSONObject("intercept");
        row.put("interceptEnabled", intercept != null);
        row.put("interceptRule", intercept);
        row.put("activeCall", activeCall(state, conversationID));
        row.put("contactActivity", friends(state, pair[0], pair[1]) ? "friends" : "stranger");
        return row;
    }

    private static JSONObject activeCall(State state, String conversationID) {
        for (Object item : list(state, "activeCalls")) {
            JSONObject call = (JSONObject) item;
            if (conversationID.equals(call.getString("conversationID"))) {
                JSONObject copy = call.clone();
                copy.remove("conversationID");
                return copy;
            }
        }
        return null;
    }

    static boolean friends(State state, String a, String b) {
        for (Object item : state.array("friends")) {
            JSONArray pair = (JSONArray) item;
            if (pair.contains(a) && pair.contains(b)) return true;
        }
        return false;
    }

    private static boolean matches(State state, JSONObject row, JSONObject conversation, String keyword) {
        String needle = keyword.toLowerCase(Locale.ROOT);
        for (String user : new String[]{row.getString("userA"), row.getString("userB")}) {
            if (user.equals(keyword) || String.valueOf(nickname(state, user)).toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        JSONArray stored = messagesOf(conversation);
        for (int i = 0; i < stored.size(); i++) {
            JSONObject text = stored.getJSONObject(i).getJSONObject("textElem");
            if (text != null && String.valueOf(text.getString("content")).toLowerCase(Locale.ROOT).contains(needle)) {
                return true;
            }
        }
        return false;
    }

    private static boolean userMarked(State state, String userID, String reviewerID, boolean mine) {
        for (Object item : list(state, "userMarks")) {
            JSONObject mark = (JSONObject) item;
            if (userID.equals(mark.getString("userID"))
                    && reviewerID.equals(mark.getString("reviewerID")) == mine) return true;
        }
        return false;
    }

    /** The list, search and server-group reads, newest message first, paged by (time, conversation). */
    private Object page(Call call, String kind) {
        JSONObject body = call.json();
        String group = "grouped".equals(kind) ? String.valueOf(body.getString("group")) : "all";
        String scope = "intercepting".equals(group) ? "message_audit.intercepting.list" : null;
        synchronized (call.state) {
            JSONObject reviewer = auditor(call, scope);
            String me = reviewer.getString("userID");
            if (("others_marked_users".equals(group)) && !reviewer.getBooleanValue("superAdmin")) {
                throw new ApiError(1002, "NoPermission");
            }
            String keyword = "search".equals(kind) ? body.getString("keyword")
                    : "grouped".equals(kind) ? body.getString("keyword") : body.getString("userID");
            keyword = keyword == null ? "" : keyword.trim();
            boolean search = "search".equals(kind) || ("grouped".equals(kind) && body.getBooleanValue("keywordSearch"));
            if ("search".equals(kind) && !reviewer.getBooleanValue("conversationSearch")) {
                throw new ApiError(1002, "NoPermission");
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject conversation : conversations(call.state)) {
                JSONObject row = row(call.state, me, conversation);
                String a = row.getString("userA");
                String b = row.getString("userB");
                if (!keyword.isEmpty()) {
                    if (search ? !matches(call.state, row, conversation, keyword)
                            : !a.equals(keyword) && !b.equals(keyword)) continue;
                }
                if ("intercepting".equals(group) && !row.getBooleanValue("interceptEnabled")) continue;
                if ("marked_users".equals(group) && !userMarked(call.state, a, me, true)
                        && !userMarked(call.state, b, me, true)) continue;
                if ("others_marked_users".equals(group) && !userMarked(call.state, a, me, false)
                        && !userMarked(call.state, b, me, false)) continue;
                rows.add(row);
            }
            return pageOf(call.state, me, rows, body, row -> row.getLongValue("lastMessageAt"), "conversationID",
                    "cursorTime", "cursorConversationID");
        }
    }

    /**
     * One page of rows, latest first by (time, ID): those after the body's cursor ({@code timeKey},
     * {@code idKey}), with the cursor of the next page.
     */
    private static JSONObject pageOf(State state, String me, List<JSONObject> rows, JSONObject body,
                                     ToLongFunction<JSONObject> time, String idField, String timeKey, String idKey) {
        rows.sort(Comparator.comparingLong(time).thenComparing((JSONObject row) -> row.getString(idField)).reversed());
        long cursorTime = body.getLongValue(timeKey);
        String cursorID = String.valueOf(body.getString(idKey));
        if (cursorTime > 0) {
            rows.removeIf(row -> {
                long at = time.applyAsLong(row);
                return at > cursorTime || (at == cursorTime && row.getString(idField).compareTo(cursorID) >= 0);
            });
        }
        int limit = body.getIntValue("limit");
        int size = limit <= 0 ? 50 : Math.min(limit, 200);
        List<JSONObject> shown = rows.size() > size ? rows.subList(0, size) : rows;
        JSONObject profiles = new JSONObject();
        for (JSONObject row : shown) {
            for (String user : new String[]{row.getString("userA"), row.getString("userB")}) {
                if (!profiles.containsKey(user)) profiles.put(user, profile(state, me, user));
            }
        }
        JSONObject data = new JSONObject();
        data.put("conversations", new JSONArray(shown));
        data.put("profiles", profiles);
        data.put("hasMore", rows.size() > size);
        if (rows.size() > size) {
            JSONObject last = shown.get(shown.size() - 1);
            JSONObject cursor = new JSONObject();
            cursor.put(timeKey, time.applyAsLong(last));
            cursor.put(idKey, last.getString(idField));
            data.put("nextCursor", cursor);
        }
        data.put("serverTime", System.currentTimeMillis());
        return data;
    }

    /** Conversations with a live call, latest connection first, paged by (connectedAt, conversation). */
    private Object ongoing(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = auditor(call, "message_audit.ongoing_calls.list").getString("userID");
            String keyword = body.getString("keyword") == null ? "" : body.getString("keyword").trim();
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject conversation : conversations(call.state)) {
                JSONObject row = row(call.state, me, conversation);
                if (row.get("activeCall") == null) continue;
                if (!keyword.isEmpty() && !keyword.equals(row.getString("userA")) && !keyword.equals(row.getString("userB"))) {
                    continue;
                }
                rows.add(row);
            }
            return pageOf(call.state, me, rows, body,
                    row -> row.getJSONObject("activeCall").getLongValue("connectedAt"), "conversationID",
                    "cursorConnectedAt", "cursorConversationID");
        }
    }

    /** Marked conversations ("mine" or "others"), latest mark first, paged by (createdAt, markID). */
    private Object markedConversations(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            JSONObject reviewer = auditor(call, "message_audit.conversation_marks.list");
            String me = reviewer.getString("userID");
            boolean others = "others".equals(body.getString("scope"));
            if (others && !reviewer.getBooleanValue("superAdmin")) throw new ApiError(1002, "NoPermission");
            Map<String, JSONObject> latestMark = new LinkedHashMap<>();
            for (Object item : list(call.state, "conversationMarks")) {
                JSONObject mark = (JSONObject) item;
                if (me.equals(mark.getString("reviewerID")) == others) continue;
                JSONObject previous = latestMark.get(mark.getString("conversationID"));
                if (previous == null || mark.getLongValue("createdAt") > previous.getLongValue("createdAt")) {
                    latestMark.put(mark.getString("conversationID"), mark);
                }
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject mark : latestMark.values()) {
                JSONObject row = row(call.state, me, conversation(call.state, mark.getString("conversationID")));
                row.put("markID", markID(mark));
                row.put("markedAt", mark.getLongValue("createdAt"));
                rows.add(row);
            }
            return pageOf(call.state, me, rows, body, row -> row.getLongValue("markedAt"), "markID",
                    "cursorCreatedAt", "cursorMarkID");
        }
    }

    private static String markID(JSONObject mark) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("SHA-256").digest(
                    (mark.getString("reviewerID") + "/" + mark.getString("conversationID")).getBytes(
                            java.nio.charset.StandardCharsets.UTF_8));
            return String.format("%064x", new java.math.BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object setConversationMark(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = auditor(call, "message_audit.mark").getString("userID");
            String conversationID = body.getString("conversationID");
            conversation(call.state, conversationID);
            JSONArray marks = list(call.state, "conversationMarks");
            marks.removeIf(item -> me.equals(((JSONObject) item).getString("reviewerID"))
                    && conversationID.equals(((JSONObject) item).getString("conversationID")));
            if (body.getBooleanValue("marked")) {
                JSONObject mark = new JSONObject();
                mark.put("reviewerID", me);
                mark.put("conversationID", conversationID);
                mark.put("createdAt", System.currentTimeMillis());
                marks.add(mark);
            } else {
                // The reminder preference belongs to the mark and goes with it.
                list(call.state, "notificationPreferences").removeIf(item ->
                        me.equals(((JSONObject) item).getString("reviewerID"))
                                && conversationID.equals(((JSONObject) item).getString("conversationID")));
            }
            record(call.state, "mark.updated", conversation(call.state, conversationID));
            JSONArray markers = markers(call.state, "conversationMarks", "conversationID", conversationID);
            JSONObject data = new JSONObject();
            data.put("marked", markedBy(markers, me));
            data.put("markerSnapshotProvided", true);
            data.put("markedByOthers", markedByOthers(markers, me));
            data.put("markers", markers);
            return data;
        }
    }

    /** The users marked by this reviewer (and, with shared marks, by others), with this reviewer's pins. */
    private Object marks(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            JSONObject reviewer = auditor(call, null);
            String me = reviewer.getString("userID");
            boolean shared = scopes(reviewer).contains("message_audit.shared_marks.read");
            Map<String, JSONObject> byUser = new LinkedHashMap<>();
            for (Object item : list(call.state, "userMarks")) {
                JSONObject mark = (JSONObject) item;
                boolean mine = me.equals(mark.getString("reviewerID"));
                if (!mine && !shared) continue;
                byUser.computeIfAbsent(mark.getString("userID"), id -> new JSONObject());
            }
            List<String> users = new ArrayList<>(byUser.keySet());
            users.sort(null);
            String cursor = body.getString("cursorMarkID");
            if (cursor != null && !cursor.isEmpty()) users.removeIf(user -> user.compareTo(cursor) <= 0);
            int limit = body.getIntValue("limit") <= 0 ? 100 : body.getIntValue("limit");
            JSONArray result = new JSONArray();
            JSONObject profiles = new JSONObject();
            for (String user : users.subList(0, Math.min(limit, users.size()))) {
                JSONArray markers = markers(call.state, "userMarks", "userID", user);
                JSONObject mark = new JSONObject();
                mark.put("userID", user);
                mark.put("markedByMe", markedBy(markers, me));
                mark.put("marked", markedBy(markers, me));
                mark.put("sharedMarked", markedByOthers(markers, me));
                mark.put("markers", markers);
                JSONArray pinned = new JSONArray();
                for (Object item : list(call.state, "pins")) {
                    JSONObject pin = (JSONObject) item;
                    if (me.equals(pin.getString("reviewerID")) && user.equals(pin.getString("userID"))) {
                        pinned.add(pin.getString("conversationID"));
                    }
                }
                mark.put("pinnedConversationIDs", pinned);
                result.add(mark);
                if (body.getBooleanValue("withProfiles")) profiles.put(user, profile(call.state, me, user));
            }
            JSONObject data = new JSONObject();
            data.put("marks", result);
            data.put("profiles", profiles);
            data.put("hasMore", users.size() > limit);
            if (users.size() > limit) {
                data.put("nextCursor", new JSONObject().fluentPut("cursorMarkID", users.get(limit - 1)));
            }
            return data;
        }
    }

    /** Pins a conversation under a user this reviewer marked, or unpins it. */
    private Object setPin(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = auditor(call, "message_audit.pin").getString("userID");
            String userID = String.valueOf(body.getString("userID"));
            String conversationID = body.getString("conversationID");
            JSONObject conversation = conversation(call.state, conversationID);
            if (!call.state.members(conversation).contains(userID)) throw new ApiError(1004, "RecordNotFound");
            boolean pinned = body.getBooleanValue("pinned");
            if (pinned && !userMarked(call.state, userID, me, true)) {
                throw new ApiError(1002, "only users you marked can hold pinned conversations");
            }
            JSONArray pins = list(call.state, "pins");
            pins.removeIf(item -> me.equals(((JSONObject) item).getString("reviewerID"))
                    && userID.equals(((JSONObject) item).getString("userID"))
                    && conversationID.equals(((JSONObject) item).getString("conversationID")));
            if (pinned) {
                pins.add(new JSONObject().fluentPut("reviewerID", me).fluentPut("userID", userID)
                        .fluentPut("conversationID", conversationID));
            }
            record(call.state, "pin.updated", conversation);
            return new JSONObject().fluentPut("pinned", pinned);
        }
    }

    /** Messages newest first, paged back by (sentAt, messageID). */
    private Object messages(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            auditor(call, null);
            String conversationID = body.getString("conversationID");
            JSONObject conversation = conversation(call.state, conversationID);
            String[] pair = pair(call.state, conversation);
            List<JSONObject> messages = new ArrayList<>();
            JSONArray stored = messagesOf(conversation);
            for (int i = 0; i < stored.size(); i++) {
                JSONObject message = auditMessage(conversationID, pair, stored.getJSONObject(i));
                String kind = message.getJSONObject("content").getString("kind");
                if (body.getBooleanValue("mediaOnly") && !"image".equals(kind) && !"video".equals(kind)) continue;
                messages.add(message);
            }
            messages.sort(Comparator.comparingLong((JSONObject m) -> m.getLongValue("sentAt"))
                    .thenComparing(m -> m.getString("messageID")).reversed());
            long cursorTime = body.getLongValue("cursorTime");
            String cursorID = String.valueOf(body.getString("cursorMessageID"));
            if (cursorTime > 0) {
                messages.removeIf(m -> m.getLongValue("sentAt") > cursorTime
                        || (m.getLongValue("sentAt") == cursorTime && m.getString("messageID").compareTo(cursorID) >= 0));
            }
            int limit = body.getIntValue("limit") <= 0 ? 50 : Math.min(body.getIntValue("limit"), 200);
            List<JSONObject> shown = messages.size() > limit ? messages.subList(0, limit) : messages;
            JSONObject data = new JSONObject();
            data.put("conversationID", conversationID);
            data.put("messages", new JSONArray(shown));
            data.put("hasMore", messages.size() > limit);
            data.put("serverTime", System.currentTimeMillis());
            if (messages.size() > limit) {
                JSONObject last = shown.get(shown.size() - 1);
                data.put("nextCursor", new JSONObject().fluentPut("cursorTime", last.getLongValue("sentAt"))
                        .fluentPut("cursorMessageID", last.getString("messageID")));
            }
            return data;
        }
    }

    /** Online while the user holds a session on this server, else as last seen in the seed. */
    private Object presence(Call call) {
        JSONArray ids = call.json().getJSONArray("userIDs");
        synchronized (call.state) {
            auditor(call, "message_audit.presence.read");
            if (ids != null && ids.size() > 100) throw new ApiError(1001, "ArgsError");
            JSONObject seeded = section(call.state).getJSONObject("presence");
            JSONArray result = new JSONArray();
            for (int i = 0; ids != null && i < ids.size(); i++) {
                String userID = ids.getString(i);
                if (profileSource(call.state, userID) == null) continue;
                JSONObject seed = seeded == null ? null : seeded.getJSONObject(userID);
                List<String> platforms = call.state.platformsOf(userID);
                JSONObject item = new JSONObject();
                item.put("userID", userID);
                item.put("online", !platforms.isEmpty() || (seed != null && seed.getBooleanValue("online")));
                item.put("platforms", platforms.isEmpty() && seed != null ? seed.getJSONArray("platforms") : platforms);
                item.put("lastSeenAt", !platforms.isEmpty() ? System.currentTimeMillis()
                        : seed == null ? 0 : seed.getLongValue("lastSeenAt"));
                item.put("checkedAt", System.currentTimeMillis());
                item.put("accountStatus", seed == null || seed.getString("accountStatus") == null
                        ? "normal" : seed.getString("accountStatus"));
                result.add(item);
            }
            return new JSONObject().fluentPut("presence", result);
        }
    }

    /** A marked conversation's offline-reminder setting; unmarked ones have none (1004). */
    private Object preference(Call call, boolean write) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = auditor(call, "message_audit.notifications").getString("userID");
            String conversationID = body.getString("conversationID");
            conversation(call.state, conversationID);
            if (!markedBy(markers(call.state, "conversationMarks", "conversationID", conversationID), me)) {
                throw new ApiError(1004, "RecordNotFound");
            }
            JSONArray preferences = list(call.state, "notificationPreferences");
            JSONObject found = null;
            for (Object item : preferences) {
                JSONObject preference = (JSONObject) item;
                if (me.equals(preference.getString("reviewerID")) && conversationID.equals(preference.getString("conversationID"))) {
                    found = preference;
                }
            }
            if (write) {
                if (found == null) {
                    found = new JSONObject().fluentPut("reviewerID", me).fluentPut("conversationID", conversationID);
                    preferences.add(found);
                }
                found.put("offlineMuted", body.getBooleanValue("offlineMuted"));
            }
            return new JSONObject().fluentPut("conversationID", conversationID)
                    .fluentPut("offlineMuted", found != null && found.getBooleanValue("offlineMuted"));
        }
    }

    // ------------------------------------------------------------------ change log

    // The state's "changeLog" holds the changes in arrival order (an event's revision is its index
    // + 1), and "seenMessages" each conversation's message count when the log last looked.

    static void record(State state, String type, JSONObject conversation) {
        String[] pair = pair(state, conversation);
        JSONObject event = new JSONObject();
        event.put("type", type);
        event.put("conversationID", conversation.getString("conversationID"));
        event.put("userIDs", new JSONArray(List.of(pair[0], pair[1])));
        event.put("intercepting", conversation.getJSONObject("intercept") != null);
        list(state, "changeLog").add(event);
    }

    /** Logs a message.created event for each message a conversation gained since the last look. */
    private static void scanMessages(State state) {
        JSONObject seenMessages = section(state).getJSONObject("seenMessages");
        if (seenMessages == null) {
            seenMessages = new JSONObject();
            section(state).put("seenMessages", seenMessages);
        }
        for (JSONObject conversation : conversations(state)) {
            String conversationID = conversation.getString("conversationID");
            int count = messagesOf(conversation).size();
            Integer seen = (Integer) seenMessages.put(conversationID, count);
            for (int i = seen == null ? count : seen; i < count; i++) record(state, "message.created", conversation);
        }
    }

    /** The events after the caller's revision; -1 asks only for the head revision. */
    private Object pullChanges(Call call) {
        long since = call.json().getLongValue("revision", -1L);
        synchronized (call.state) {
            auditor(call, null);
            scanMessages(call.state);
            JSONArray changeLog = list(call.state, "changeLog");
            JSONObject data = new JSONObject();
            data.put("revision", changeLog.size());
            JSONArray events = new JSONArray();
            if (since > changeLog.size()) {
                data.put("fullResync", true);
            } else if (since >= 0) {
                for (int i = (int) since; i < changeLog.size(); i++) events.add(changeLog.getJSONObject(i));
            }
            data.put("events", events);
            return data;
        }
    }
}
