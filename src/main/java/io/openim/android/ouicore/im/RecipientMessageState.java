/*
 * Holds the owner's sync state for revoked or deleted incoming messages: a page cursor, a
 * RecipientMessageProjection ledger, and pending views still waiting for acknowledgement.
 * preparePage and acknowledge build a new snapshot from a server page or from acknowledged
 * operation IDs without changing this object's fields. The caller stores that snapshot and applies
 * it through restore, which validates everything before any field is changed. viewFor and applyTo
 * then use the ledger to drop deleted messages or rewrite revoked ones, and suppressNotification
 * reports whether a notification refers to such a message.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.NotificationElem;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

public final class RecipientMessageState {
    public final String owner;
    public final RecipientMessageProjection ledger;
    /**
     * Position of the last applied page; preparePage refuses any page whose cursor is behind it.
     */
    public long cursor;
    /**
     * Views whose operation IDs are not yet acknowledged; only restore replaces this array.
     */
    private JSONArray pending = new JSONArray();
    public RecipientMessageState(String owner) { this.owner = owner; this.ledger = new RecipientMessageProjection(owner); }

    private static boolean integer(Object v) { return v instanceof Long || v instanceof Integer; }
    public JSONObject toJson() {
        JSONObject out = new JSONObject();
        // The pending array is copied through a JSON round trip so the snapshot is detached from
        // the live state.
        out.put("cursor", cursor); out.put("ledger", ledger.toJson()); out.put("pending", JSON.parseArray(pending.toJSONString()));
        return out;
    }
    public JSONArray pending() { return JSON.parseArray(pending.toJSONString()); }

    /**
     * All checks run against throwaway objects, and cursor, ledger and pending are assigned only
     * after every check passes, so a failed restore leaves them unchanged.
     */
    public void restore(JSONObject snapshot) {
        if (snapshot == null || !integer(snapshot.get("cursor")) || snapshot.getLongValue("cursor") < 0 ||
                !(snapshot.get("ledger") instanceof JSONObject) || !(snapshot.get("pending") instanceof JSONArray))
            throw new IllegalStateException("消息状态暂不可用");
        RecipientMessageProjection next = new RecipientMessageProjection(owner);
        next.restore(snapshot.getJSONObject("ledger"));
        // Records here must also carry a positive changedAt, which the projection's own validation
        // does not require.
        for (Object item : next.toJson().getJSONObject("records").values()) {
            JSONObject v = (JSONObject) item;
            if (!Arrays.asList("revoked", "deleted").contains(v.getString("view")) ||
                    !integer(v.get("changedAt")) || v.getLongValue("changedAt") <= 0)
                throw new IllegalStateException("消息状态暂不可用");
        }
        // Every pending view must be valid on its own and match the restored ledger entry.
        for (Object item : snapshot.getJSONArray("pending")) {
            if (!(item instanceof JSONObject v)) throw new IllegalStateException("消息同步任务无效");
            // A fresh empty projection makes prepare check only the view's own validity and owner,
            // not its order against stored records.
            RecipientMessageProjection empty = new RecipientMessageProjection(owner);
            if (empty.prepare(v) == null) throw new IllegalStateException("消息同步任务无效");
            JSONObject current = next.viewFor(v.getString("conversationID"), v.getString("senderUserID"), owner, v.getString("clientMsgID"));
            // Each pending view must carry the operationID of the ledger's current record for the
            // same message.
            if (current == null || !current.getString("operationID").equals(v.getString("operationID")))
                throw new IllegalStateException("消息同步任务不一致");
        }
        ledger.restore(next.toJson());
        cursor = snapshot.getLongValue("cursor");
        pending = JSON.parseArray(snapshot.getJSONArray("pending").toJSONString());
    }

    public JSONObject preparePage(JSONObject page) {
        // A page may not move the cursor backwards, upper must be at least the page cursor, and a
        // page with hasMore must advance the cursor strictly. For example, with cursor 10, a page
        // at cursor 10 with hasMore true is refused, while the same page with hasMore false is
        // accepted.
        if (page == null || !integer(page.get("cursor")) || !integer(page.get("upper")) ||
                !(page.get("hasMore") instanceof Boolean) || !(page.get("views") instanceof JSONArray v) ||
                v.size() > 100 || page.getLongValue("cursor") < cursor ||
                page.getLongValue("upper") < page.getLongValue("cursor") ||
                (page.getBooleanValue("hasMore") && page.getLongValue("cursor") <= cursor))
            throw new IllegalStateException("消息状态分页无效");
        // Works on a copy of the ledger, so a page that throws partway leaves this state
        // unchanged.
        RecipientMessageProjection next = new RecipientMessageProjection(owner);
        next.restore(ledger.toJson());
        for (Object item : v) {
            if (!(item instanceof JSONObject view)) throw new IllegalStateException("消息状态无效");
            if (!Arrays.asList("revoked", "deleted").contains(view.getString("view")) ||
                    !integer(view.get("changedAt")) || view.getLongValue("changedAt") <= 0)
                throw new IllegalStateException("消息状态无效");
            // Checks the view on its own against an empty projection before comparing it with
            // stored history.
            if (new RecipientMessageProjection(owner).prepare(view) == null)
                throw new IllegalStateException("消息状态无效");
            // Single-chat conversation IDs are "si_" plus both user IDs in sorted order.
            String[] users = {view.getString("senderUserID"), owner};
            // For sender "b" and owner "a", sorting gives the ID "si_a_b".
            Arrays.sort(users);
            if (!("si_" + users[0] + "_" + users[1]).equals(view.getString("conversationID")))
                throw new IllegalStateException("消息会话不一致");
            JSONObject stored = next.viewFor(view.getString("conversationID"), view.getString("senderUserID"),
                    owner, view.getString("clientMsgID"));
            // A stored record must share sentAt and serverMsgID with the view. A view with the
            // same revision must also match on operationID, view and changedAt, so an identical
            // repeat is tolerated but a conflicting one throws.
            if (stored != null) {
                if (stored.getLongValue("sentAt") != view.getLongValue("sentAt") ||
                        !java.util.Objects.equals(stored.getString("serverMsgID"), view.getString("serverMsgID")))
                    throw new IllegalStateException("消息状态不一致");
                if (stored.getLongValue("revision") == view.getLongValue("revision"))
                    for (String field : new String[]{"operationID", "view", "changedAt"})
                        if (!java.util.Objects.equals(stored.get(field), view.get(field)))
                            throw new IllegalStateException("消息状态不一致");
            }
            JSONObject changed = next.prepare(view);
            // prepare returns null for a revision at or below the stored one, which is skipped as
            // already applied. A null result for a new message or a higher revision means a
            // refused transition, such as deleted back to revoked.
            if (changed == null && (stored == null || view.getLongValue("revision") > stored.getLongValue("revision")))
                throw new IllegalStateException("消息状态转换无效");
            // Each change is committed before the next view is checked, so later views in the same
            // page build on earlier ones.
            if (changed != null) next.restore(changed);
        }
        JSONObject result = new JSONObject();
        JSONObject resolved = new JSONObject();
        // Earlier pending views and this page's views are each resolved to the ledger's latest
        // record and keyed by its operationID. A message updated twice therefore keeps a single
        // pending entry, for its newest view.
        JSONArray candidates = pending();
        candidates.addAll(page.getJSONArray("views"));
        for (Object item : candidates) {
            JSONObject pending = (JSONObject) item;
            JSONObject view = next.viewFor(pending.getString("conversationID"), pending.getString("senderUserID"),
                    owner, pending.getString("clientMsgID"));
            resolved.put(view.getString("operationID"), view);
        }
        // The result has the same shape as toJson, ready for restore; it keeps the page's cursor,
        // while upper is only checked and not stored.
        result.put("cursor", page.getLongValue("cursor"));
        result.put("ledger", next.toJson());
        result.put("pending", new JSONArray(resolved.values()));
        return result;
    }

    public JSONObject acknowledge(Set<String> operationIDs) {
        // Removes acknowledged operation IDs from a copy of the state, leaving cursor and ledger
        // as they are; this object changes only when the caller restores the result.
        JSONObject next = toJson();
        JSONArray remainder = new JSONArray();
        for (Object item : pending) {
            JSONObject view = (JSONObject) item;
            if (!operationIDs.contains(view.getString("operationID"))) remainder.add(view);
        }
        next.put("pending", remainder);
        return next;
    }

    public static boolean needsLocalDelete(JSONObject view, Message message) {
        // The local message must have session type 1 and match the view on sender, recipient,
        // client message ID and server message ID; any mismatch throws rather than returning
        // false.
        if (message == null || message.getSessionType() != 1 || !Objects.equals(message.getSendID(), view.getString("senderUserID")) ||
                !Objects.equals(message.getRecvID(), view.getString("recipientUserID")) ||
                !Objects.equals(message.getClientMsgID(), view.getString("clientMsgID")) ||
                !Objects.equals(message.getServerMsgID(), view.getString("serverMsgID")))
            throw new IllegalStateException("本地消息标识不一致");
        // True only for a deleted view whose local message status is not 4.
        return "deleted".equals(view.getString("view")) && message.getStatus() != 4;
    }

    public boolean suppressNotification(String conversation, String clientMsgID, String serverMsgID) {
        // Returns false without a conversation or when both message IDs are missing.
        if (conversation == null || conversation.isEmpty() ||
                ((clientMsgID == null || clientMsgID.isEmpty()) && (serverMsgID == null || serverMsgID.isEmpty()))) return false;
        // Scans a copy of the ledger. An empty or null clientMsgID or serverMsgID matches any
        // value, so a match on the other ID alone is enough.
        for (Object element : ledger.toJson().getJSONObject("records").values()) {
            JSONObject item = (JSONObject) element;
            if (!conversation.equals(item.getString("conversationID")) || !owner.equals(item.getString("recipientUserID"))) continue;
            if ((clientMsgID == null || clientMsgID.isEmpty() || clientMsgID.equals(item.getString("clientMsgID"))) &&
                    (serverMsgID == null || serverMsgID.isEmpty() || serverMsgID.equals(item.getString("serverMsgID"))) &&
                    ("revoked".equals(item.getString("view")) || "deleted".equals(item.getString("view")))) return true;
        }
        return false;
    }

    public JSONObject viewFor(Message message) {
        // Only messages with session type 1, no group ID and the owner as recipient are looked up.
        if (message == null || message.getSessionType() != 1 || (message.getGroupID() != null && !message.getGroupID().isEmpty()) ||
                !owner.equals(message.getRecvID())) return null;
        // Rebuilds the conversation ID from sender and recipient in the same way preparePage
        // checks it.
        String[] users = {message.getSendID(), message.getRecvID()};
        // A null sender returns early because Arrays.sort would throw on a null element; the
        // recipient equals the owner here, so it is never null.
        if (users[0] == null) return null;
        Arrays.sort(users);
        JSONObject view = ledger.viewFor("si_" + users[0] + "_" + users[1], message.getSendID(), message.getRecvID(),
                message.getClientMsgID());
        // A serverMsgID on the message that differs from the ledger throws, while an empty one
        // skips this check.
        if (view != null && message.getServerMsgID() != null && !message.getServerMsgID().isEmpty() &&
                !message.getServerMsgID().equals(view.getString("serverMsgID")))
            throw new IllegalStateException("消息标识不一致");
        return view;
    }

    // Returns false when the message should be dropped; a revoked message is rewritten into a revoke notification.
    public boolean applyTo(Message message) {
        JSONObject view = viewFor(message);
        if (view == null) return true;
        if ("deleted".equals(view.getString("view"))) return false;
        if (!"revoked".equals(view.getString("view"))) return true;
        // The detail names the original sender as revoker, keeps the original send time and
        // nickname, and takes revokeTime from the view's changedAt.
        JSONObject detail = new JSONObject();
        detail.put("revokerID", message.getSendID());
        detail.put("clientMsgID", message.getClientMsgID());
        detail.put("revokeTime", view.getLongValue("changedAt"));
        detail.put("sourceMessageSendTime", message.getSendTime());
        detail.put("sourceMessageSendID", message.getSendID());
        detail.put("sourceMessageSenderNickname", message.getSenderNickname());
        detail.put("sessionType", message.getSessionType());
        NotificationElem notification = new NotificationElem();
        notification.setDetail(detail.toJSONString());
        notification.setDefaultTips("对方已撤回");
        message.setNotificationElem(notification);
        // Sets content type 2101 and clears every content element and extra field below, so none
        // of the revoked content stays on the message.
        message.setContentType(2101);
        message.setTextElem(null);
        message.setPictureElem(null);
        message.setSoundElem(null);
        message.setVideoElem(null);
        message.setFileElem(null);
        message.setAtTextElem(null);
        message.setLocationElem(null);
        message.setCustomElem(null);
        message.setQuoteElem(null);
        message.setMergeElem(null);
        message.setFaceElem(null);
        message.setCardElem(null);
        message.setAdvancedTextElem(null);
        message.setTypingElem(null);
        message.setOfflinePush(null);
        message.setEx(null);
        message.setExt(null);
        message.setLocalEx(null);
        message.setAttachedInfo(null);
        message.setAttachedInfoElem(null);
        return true;
    }
}
