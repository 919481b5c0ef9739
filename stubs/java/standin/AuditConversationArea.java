// Stand-in for the business server's actions inside one audited conversation
// (customer_service/message_audit/...): a reviewer sends a text or video as one of the two users,
// edits a message, turns interception on or off (an intercepted conversation holds new messages
// from their recipient), revokes or deletes a message for its recipient, and reads or changes a
// user's stranger-contact policy, and marks a user's messages read on their behalf. Everything changes the shared in-memory state; the audit history
// (MessageAuditArea) shows the result.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class AuditConversationArea implements Router.Area {
    private static final String BASE = "/chat/customer_service/message_audit/";

    @Override
    public void register(Router router) {
        router.post(BASE + "proxy/send", call -> proxySend(call, false));
        router.post(BASE + "proxy/send_card", call -> proxySend(call, true));
        router.post(BASE + "proxy/card_user", this::cardUser);
        router.post(BASE + "messages/edit", this::edit);
        router.post(BASE + "messages/delegated_read", this::delegatedRead);
        router.post(BASE + "interception/set", this::interception);
        router.post(BASE + "recipient_action/get", this::recipientState);
        router.post(BASE + "recipient_action/apply", this::recipientApply);
        router.post(BASE + "recipient_action/result", this::recipientResult);
        router.post(BASE + "contact_policy/get", call -> contactPolicy(call, false));
        router.post(BASE + "contact_policy/set", call -> contactPolicy(call, true));
    }

    private static JSONObject stored(State state, JSONObject conversation, String messageID) {
        JSONArray messages = MessageAuditArea.messagesOf(conversation);
        for (int i = 0; i < messages.size(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (Objects.equals(messageID, message.getString("serverMsgID"))
                    || Objects.equals(messageID, message.getString("clientMsgID"))) {
                return message;
            }
        }
        throw new ApiError(1004, "RecordNotFound");
    }

    /** Whether the conversation is one of the users' own single chats (not only an audit record). */
    private static boolean shared(State state, String conversationID) {
        return MessageMutationArea.findConversation(state, conversationID) != null;
    }

    private static JSONObject policy(State state, String userID) {
        JSONObject policies = MessageAuditArea.section(state).getJSONObject("contactPolicies");
        if (policies == null) {
            policies = new JSONObject();
            MessageAuditArea.section(state).put("contactPolicies", policies);
        }
        JSONObject policy = policies.getJSONObject(userID);
        if (policy == null) {
            policy = new JSONObject().fluentPut("userID", userID).fluentPut("blockStrangers", false)
                    .fluentPut("revision", 0L);
            policies.put(userID, policy);
        }
        return policy;
    }

    // ------------------------------------------------------------------ sending as a user

    /**
     * Body {conversationID, sendAsUserID, clientMsgID, contentType (101 text, 104 video), text | video};
     * on send_card {..., card {userID}} (108). A repeated clientMsgID gives the first send's result.
     * The recipient's stranger policy holds.
     */
    private Object proxySend(Call call, boolean card) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = MessageAuditArea.auditor(call, card ? "message_audit.proxy_send.card"
                    : "message_audit.proxy_send").getString("userID");
            JSONObject conversation = MessageAuditArea.conversation(call.state, body.getString("conversationID"));
            String[] pair = MessageAuditArea.pair(call.state, conversation);
            String sender = String.valueOf(body.getString("sendAsUserID"));
            String clientMsgID = body.getString("clientMsgID");
            if (!sender.equals(pair[0]) && !sender.equals(pair[1]) || clientMsgID == null || clientMsgID.isEmpty()) {
                throw new ApiError(1001, "ArgsError");
            }
            JSONArray messages = conversation.getJSONArray("messages");
            if (messages == null) {
                messages = new JSONArray();
                conversation.put("messages", messages);
            }
            for (int i = 0; i < messages.size(); i++) {
                if (clientMsgID.equals(messages.getJSONObject(i).getString("clientMsgID"))) {
                    return result(messages.getJSONObject(i));
                }
            }
            String recipient = sender.equals(pair[0]) ? pair[1] : pair[0];
            if (policy(call.state, recipient).getBooleanValue("blockStrangers")
                    && !MessageAuditArea.friends(call.state, sender, recipient)) {
                throw new ApiError(1302, "the recipient does not accept messages from strangers");
            }
            int contentType = card ? 108 : body.getIntValue("contentType");
            long now = System.currentTimeMillis();
            JSONObject message = new JSONObject();
            message.put("clientMsgID", clientMsgID);
            message.put("serverMsgID", "s-" + UUID.randomUUID());
            message.put("sendID", sender);
            message.put("recvID", recipient);
            message.put("groupID", "");
            message.put("sessionType", 1);
            message.put("contentType", contentType);
            message.put("msgFrom", 100);
            message.put("senderPlatformID", 2);
            long seq = 0;
            for (int i = 0; i < messages.size(); i++) seq = Math.max(seq, messages.getJSONObject(i).getLongValue("seq"));
            message.put("seq", seq + 1);
            message.put("status", 2);
            message.put("createTime", now);
            message.put("sendTime", now);
            if (contentType == 101) {
                String text = body.getString("text");
                if (text == null || text.trim().isEmpty()) throw new ApiError(1001, "ArgsError");
                message.put("textElem", new JSONObject().fluentPut("content", text));
            } else if (contentType == 104) {
                JSONObject video = body.getJSONObject("video");
                JSONObject snapshot = video == null ? null : video.getJSONObject("snapshot");
                if (video == null || snapshot == null || empty(video.getString("url")) || empty(snapshot.getString("url"))
                        || video.getLongValue("duration") <= 0) {
                    throw new ApiError(1001, "ArgsError");
                }
                message.put("videoElem", new JSONObject().fluentPut("videoUrl", video.getString("url"))
                        .fluentPut("videoType", video.getString("mediaType"))
                        .fluentPut("videoSize", video.getLongValue("size"))
                        .fluentPut("duration", video.getLongValue("duration"))
                        .fluentPut("snapshotUrl", snapshot.getString("url"))
                        .fluentPut("snapshotSize", snapshot.getLongValue("size"))
                        .fluentPut("snapshotWidth", snapshot.getIntValue("width"))
                        .fluentPut("snapshotHeight", snapshot.getIntValue("height")));
            } else if (contentType == 108) {
                JSONObject user = cardUser(call.state, body.getJSONObject("card") == null ? null
                        : body.getJSONObject("card").getString("userID"));
                message.put("cardElem", user);
            } else {
                throw new ApiError(1001, "ArgsError");
            }
            message.put("proxied", true);
            message.put("proxyActorUserID", me);
            message.put("proxySendAsUserID", sender);
            // An intercepted conversation keeps the message from its recipient.
            if (conversation.getJSONObject("intercept") != null) message.put("intercepted", true);
            messages.add(message);
            MessageAuditArea.record(call.state, "message.created", conversation);
            return result(message);
        }
    }

    /** Body {keyword}: the user whose ID or account it is, for a card. */
    private Object cardUser(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            MessageAuditArea.auditor(call, "message_audit.proxy_send.card");
            String keyword = body.getString("keyword");
            JSONObject account = call.state.userByAccount(keyword);
            return new JSONObject().fluentPut("user", cardUser(call.state,
                    account == null ? keyword : account.getString("userID")));
        }
    }

    private static JSONObject cardUser(State state, String userID) {
        if (empty(userID) || state.user(userID) == null && !known(state, userID)) {
            throw new ApiError(1004, "RecordNotFound");
        }
        JSONObject user = state.user(userID);
        if (user == null) {
            for (Object item : MessageAuditArea.list(state, "users")) {
                if (userID.equals(((JSONObject) item).getString("userID"))) user = (JSONObject) item;
            }
        }
        return new JSONObject().fluentPut("userID", userID).fluentPut("nickname", user.getString("nickname"))
                .fluentPut("faceURL", user.getString("faceURL") == null ? "" : user.getString("faceURL"));
    }

    private static JSONObject result(JSONObject message) {
        return new JSONObject().fluentPut("proxied", true).fluentPut("messageID", message.getString("serverMsgID"))
                .fluentPut("clientMsgID", message.getString("clientMsgID"))
                .fluentPut("sendTime", message.getLongValue("sendTime"))
                .fluentPut("intercepted", message.getBooleanValue("intercepted"));
    }

    // ------------------------------------------------------------------ edit

    /**
     * Body {conversationID, messageID, contentType, expectedEditCount, mode, text | image}. The first
     * edit keeps the original content; "validate-only" checks without changing anything.
     */
    private Object edit(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            MessageAuditArea.auditor(call, "message_audit.edit");
            String conversationID = body.getString("conversationID");
            JSONObject conversation = MessageAuditArea.conversation(call.state, conversationID);
            String[] pair = MessageAuditArea.pair(call.state, conversation);
            JSONObject message = stored(call.state, conversation, body.getString("messageID"));
            int contentType = message.getIntValue("contentType");
            if (body.getIntValue("contentType") != contentType || contentType != 101 && contentType != 102
                    || "deleted".equals(message.getString("recipientView"))) {
                throw new ApiError(1001, "ArgsError");
            }
            if (body.getIntValue("expectedEditCount") != message.getIntValue("editCount")) {
                throw new ApiError(1006, "the message changed; reload it");
            }
            String text = body.getString("text");
            JSONObject image = body.getJSONObject("image");
            if (contentType == 101 && (text == null || text.trim().isEmpty())
                    || contentType == 102 && (image == null || empty(image.getString("url")))) {
                throw new ApiError(1001, "ArgsError");
            }
            if ("validate-only".equals(body.getString("mode"))) return new JSONObject().fluentPut("valid", true);
            JSONObject before = MessageAuditArea.auditMessage(conversationID, pair, message).getJSONObject("content");
            JSONObject element;
            String content;
            if (contentType == 101) {
                element = new JSONObject().fluentPut("content", text);
                content = element.toJSONString();
            } else {
                JSONObject picture = new JSONObject().fluentPut("url", image.getString("url"))
                        .fluentPut("width", image.getIntValue("width")).fluentPut("height", image.getIntValue("height"))
                        .fluentPut("size", image.getLongValue("size")).fluentPut("type", image.getString("mediaType"));
                element = new JSONObject().fluentPut("sourcePicture", picture).fluentPut("bigPicture", picture)
                        .fluentPut("snapshotPicture", picture);
                content = element.toJSONString();
            }
            // The users' own apps hear of the edit as the sender's edit.
            if (shared(call.state, conversationID)) {
                MessageMutationArea.edit(call.state, message.getString("sendID"), conversationID,
                        message.getString("clientMsgID"), contentType, content, false);
            }
            if (!message.containsKey("originalContent")) message.put("originalContent", before);
            message.put(contentType == 101 ? "textElem" : "pictureElem", element);
            message.put("edited", true);
            message.put("editCount", message.getIntValue("editCount") + 1);
            MessageAuditArea.record(call.state, "message.updated", conversation);
            return new JSONObject().fluentPut("message", MessageAuditArea.auditMessage(conversationID, pair, message));
        }
    }

    // ------------------------------------------------------------------ read on the recipient's behalf

    /**
     * Body {conversationID, recipientUserID, messageIDs (at most 100), source ("intercepted" or
     * "history")}: marks the peer's messages to the recipient read as the recipient would, so the
     * sender's IM sync shows them read and the recipient's conversation no longer counts them unread.
     * An intercepted source takes only held messages, a history source only delivered ones. Messages
     * already read keep their first time.
     */
    private Object delegatedRead(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = MessageAuditArea.auditor(call, "message_audit.proxy_send").getString("userID");
            JSONObject conversation = MessageAuditArea.conversation(call.state, body.getString("conversationID"));
            String[] pair = MessageAuditArea.pair(call.state, conversation);
            String recipient = String.valueOf(body.getString("recipientUserID"));
            String source = body.getString("source");
            JSONArray ids = body.getJSONArray("messageIDs");
            if (!recipient.equals(pair[0]) && !recipient.equals(pair[1]) || ids == null || ids.isEmpty()
                    || ids.size() > 100 || !"intercepted".equals(source) && !"history".equals(source)) {
                throw new ApiError(1001, "ArgsError");
            }
            List<JSONObject> messages = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                JSONObject message = stored(call.state, conversation, ids.getString(i));
                if (!recipient.equals(message.getString("recvID"))
                        || "intercepted".equals(source) != message.getBooleanValue("intercepted")) {
                    throw new ApiError(1001, "ArgsError");
                }
                messages.add(message);
            }
            long now = System.currentTimeMillis();
            for (JSONObject message : messages) {
                if (message.getBooleanValue("isRead")) continue;
                message.put("isRead", true);
                message.put("delegatedReadAt", now);
                message.put("delegatedReaderUserID", me);
            }
            MessageAuditArea.record(call.state, "message.updated", conversation);
            return new JSONObject().fluentPut("delegatedReadAt", now).fluentPut("messageIDs", ids);
        }
    }

    // ------------------------------------------------------------------ interception

    /** Body {conversationID, enabled, endOngoingCalls}; ending calls drops the conversation's live call. */
    private Object interception(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = MessageAuditArea.auditor(call, "message_audit.intercept").getString("userID");
            JSONObject conversation = MessageAuditArea.conversation(call.state, body.getString("conversationID"));
            if (body.getBooleanValue("enabled")) {
                conversation.put("intercept", new JSONObject().fluentPut("ownerUserID", me).fluentPut("enabledBy", me)
                        .fluentPut("enabledAt", System.currentTimeMillis()));
                if (body.getBooleanValue("endOngoingCalls")) {
                    MessageAuditArea.list(call.state, "activeCalls").removeIf(item -> Objects.equals(
                            conversation.getString("conversationID"), ((JSONObject) item).getString("conversationID")));
                }
            } else {
                conversation.remove("intercept");
            }
            MessageAuditArea.record(call.state, "intercept.updated", conversation);
            return new JSONObject().fluentPut("conversationID", conversation.getString("conversationID"))
                    .fluentPut("interceptEnabled", conversation.getJSONObject("intercept") != null)
                    .fluentPut("interceptRule", conversation.getJSONObject("intercept"));
        }
    }

    // ------------------------------------------------------------------ recipient actions

    private static String view(JSONObject message) {
        String view = message.getString("recipientView");
        return view == null ? "visible" : view;
    }

    private static long revision(JSONObject message) {
        return Math.max(1L, message.getLongValue("recipientRevision"));
    }

    private static JSONArray operations(JSONObject message) {
        JSONArray operations = message.getJSONArray("recipientOperations");
        if (operations == null) {
            operations = new JSONArray();
            message.put("recipientOperations", operations);
        }
        return operations;
    }

    /** Body {conversationID, messageID}: the recipient's view, its revision and the actions left. */
    private Object recipientState(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            MessageAuditArea.auditor(call, "message_audit.recipient_action");
            JSONObject conversation = MessageAuditArea.conversation(call.state, body.getString("conversationID"));
            JSONObject message = stored(call.state, conversation, body.getString("messageID"));
            JSONArray actions = new JSONArray();
            if ("visible".equals(view(message))) actions.add("revoke");
            if (!"deleted".equals(view(message))) actions.add("delete");
            return new JSONObject().fluentPut("conversationID", body.getString("conversationID"))
                    .fluentPut("messageID", body.getString("messageID")).fluentPut("revision", revision(message))
                    .fluentPut("view", view(message)).fluentPut("actions", actions)
                    .fluentPut("recipientAction", new JSONObject().fluentPut("operations", operations(message).clone()));
        }
    }

    /**
     * Body {conversationID, messageID, action, clientRequestID, expectedRevision}. A request already
     * seen gives its first outcome; a stale revision is superseded and changes nothing.
     */
    private Object recipientApply(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String me = MessageAuditArea.auditor(call, "message_audit.recipient_action").getString("userID");
            String conversationID = body.getString("conversationID");
            JSONObject conversation = MessageAuditArea.conversation(call.state, conversationID);
            String messageID = body.getString("messageID");
            JSONObject message = stored(call.state, conversation, messageID);
            String action = body.getString("action");
            String requestID = body.getString("clientRequestID");
            if (!"revoke".equals(action) && !"delete".equals(action) || empty(requestID)) {
                throw new ApiError(1001, "ArgsError");
            }
            JSONObject done = operation(message, requestID);
            if (done != null) return outcome(body, message, done);
            if (body.getLongValue("expectedRevision") != revision(message)) {
                return new JSONObject().fluentPut("clientRequestID", requestID).fluentPut("conversationID", conversationID)
                        .fluentPut("messageID", messageID).fluentPut("action", action).fluentPut("status", "superseded")
                        .fluentPut("operationID", "").fluentPut("completedAt", 0L)
                        .fluentPut("revision", revision(message)).fluentPut("view", view(message));
            }
            String view = "revoke".equals(action) ? "revoked" : "deleted";
            if ("deleted".equals(view(message)) || view.equals(view(message))) throw new ApiError(1001, "ViewFinal");
            String operationID = "op-" + UUID.randomUUID();
            // The recipient's app receives the change through the message overlay's refresh.
            if (shared(call.state, conversationID)) {
                MessageMutationArea.recordRecipientView(call.state, conversationID, message.getString("clientMsgID"),
                        view, operationID);
            }
            long now = System.currentTimeMillis();
            message.put("recipientView", view);
            message.put("recipientRevision", revision(message) + 1);
            JSONObject operation = new JSONObject().fluentPut("action", action).fluentPut("status", "completed")
                    .fluentPut("actorUserID", me).fluentPut("clientRequestID", requestID)
                    .fluentPut("operationID", operationID).fluentPut("createdAt", now).fluentPut("completedAt", now);
            operations(message).add(operation);
            MessageAuditArea.record(call.state, "message.updated", conversation);
            return outcome(body, message, operation);
        }
    }

    /** Body {clientRequestID, conversationID, messageID, action}: that request's outcome, or not_found. */
    private Object recipientResult(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            MessageAuditArea.auditor(call, "message_audit.recipient_action");
            JSONObject conversation = MessageAuditArea.conversation(call.state, body.getString("conversationID"));
            JSONObject message = stored(call.state, conversation, body.getString("messageID"));
            JSONObject done = operation(message, body.getString("clientRequestID"));
            if (done != null) return outcome(body, message, done);
            return new JSONObject().fluentPut("clientRequestID", body.getString("clientRequestID"))
                    .fluentPut("conversationID", body.getString("conversationID"))
                    .fluentPut("messageID", body.getString("messageID")).fluentPut("action", body.getString("action"))
                    .fluentPut("status", "not_found");
        }
    }

    private static JSONObject operation(JSONObject message, String requestID) {
        for (Object item : operations(message)) {
            if (Objects.equals(requestID, ((JSONObject) item).getString("clientRequestID"))) return (JSONObject) item;
        }
        return null;
    }

    private static JSONObject outcome(JSONObject body, JSONObject message, JSONObject operation) {
        return new JSONObject().fluentPut("clientRequestID", operation.getString("clientRequestID"))
                .fluentPut("conversationID", body.getString("conversationID"))
                .fluentPut("messageID", body.getString("messageID")).fluentPut("action", operation.getString("action"))
                .fluentPut("status", operation.getString("status")).fluentPut("operationID", operation.getString("operationID"))
                .fluentPut("completedAt", operation.getLongValue("completedAt"))
                .fluentPut("revision", revision(message)).fluentPut("view", view(message));
    }

    // ------------------------------------------------------------------ contact policy

    /** Body {targetUserID} to read; {targetUserID, blockStrangers, expectedRevision} to write. */
    private Object contactPolicy(Call call, boolean write) {
        JSONObject body = call.json();
        synchronized (call.state) {
            MessageAuditArea.auditor(call, "message_audit.contact_policy");
            String userID = body.getString("targetUserID");
            if (empty(userID) || call.state.user(userID) == null && !known(call.state, userID)) {
                throw new ApiError(1004, "RecordNotFound");
            }
            JSONObject policy = policy(call.state, userID);
            if (write) {
                if (!(body.get("blockStrangers") instanceof Boolean)) throw new ApiError(1001, "ArgsError");
                if (body.getLongValue("expectedRevision") != policy.getLongValue("revision")) {
                    throw new ApiError(1006, "the contact setting changed; reload it");
                }
                policy.put("blockStrangers", body.getBooleanValue("blockStrangers"));
                policy.put("revision", policy.getLongValue("revision") + 1);
                policy.put("updatedAt", System.currentTimeMillis());
            }
            return policy.clone();
        }
    }

    private static boolean known(State state, String userID) {
        for (Object item : MessageAuditArea.list(state, "users")) {
            if (userID.equals(((JSONObject) item).getString("userID"))) return true;
        }
        return false;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
