// Stand-in for the business server's typing state: a reviewer who answers for one of two users
// (the selected user of a handling session) sends typing pulses, and the other user reads whether
// the selected user is typing. A typing state lasts TTL_MS unless another pulse renews it; the
// reader hears of each change through a business notification.
package standin;

import com.alibaba.fastjson2.JSONObject;

final class TypingArea implements Router.Area {
    static final long TTL_MS = 5_000L;
    private static final String CHANGED = "chat.typing.changed";

    @Override
    public void register(Router router) {
        router.post("/chat/customer_service/message_audit/handling/typing", this::handling);
        router.post("/chat/message/typing/state", this::read);
    }

    /**
     * Body {userA, userB, handlingSessionID, selectedUserID, selectionVersion, sequence, typing}. A
     * pulse whose sequence is not above the last one of its session and selection is stale and
     * changes nothing.
     */
    private Object handling(Call call) {
        State.Session session = call.chatSession();
        JSONObject body = call.json();
        String a = body.getString("userA");
        String b = body.getString("userB");
        String selected = body.getString("selectedUserID");
        String handling = body.getString("handlingSessionID");
        synchronized (call.state) {
            JSONObject reviewer = call.state.user(session.userID);
            if (reviewer == null || !"auditor".equals(reviewer.getString("role"))) {
                throw new ApiError(1002, "NoPermission");
            }
            if (a == null || b == null || a.equals(b) || call.state.user(a) == null || call.state.user(b) == null
                    || !a.equals(selected) && !b.equals(selected) || handling == null
                    || handling.length() < 16 || handling.length() > 128
                    || body.getLongValue("selectionVersion") <= 0 || body.getLongValue("sequence") <= 0
                    || !(body.get("typing") instanceof Boolean)) {
                throw new ApiError(1001, "ArgsError");
            }
            String peer = a.equals(selected) ? b : a;
            JSONObject sequences = table(call.state, "typingSequences");
            String sequenceKey = session.chatToken + "|" + handling + "|" + selected + "|"
                    + body.getLongValue("selectionVersion");
            long sequence = body.getLongValue("sequence");
            if (sequence <= sequences.getLongValue(sequenceKey)) {
                return new JSONObject().fluentPut("applied", false);
            }
            sequences.put(sequenceKey, sequence);
            boolean typing = body.getBooleanValue("typing");
            long now = System.currentTimeMillis();
            table(call.state, "typingStates").put(selected + ">" + peer, new JSONObject()
                    .fluentPut("typing", typing).fluentPut("expiresAt", typing ? now + TTL_MS : now));
            MessageMutationArea.notice(call.state, peer, CHANGED, new JSONObject()
                    .fluentPut("conversationID", conversationID(selected, peer))
                    .fluentPut("peerUserID", selected));
            return new JSONObject().fluentPut("applied", true).fluentPut("expiresAt", typing ? now + TTL_MS : now);
        }
    }

    /** Body {peerUserID}: whether that user is typing to the caller now, and until when. */
    private Object read(Call call) {
        State.Session session = call.chatSession();
        String peer = call.json().getString("peerUserID");
        if (peer == null || peer.equals(session.userID) || call.state.user(peer) == null) {
            throw new ApiError(1001, "ArgsError");
        }
        long now = System.currentTimeMillis();
        JSONObject state;
        synchronized (call.state) {
            state = table(call.state, "typingStates").getJSONObject(peer + ">" + session.userID);
        }
        boolean typing = state != null && state.getBooleanValue("typing") && state.getLongValue("expiresAt") > now;
        return new JSONObject().fluentPut("conversationID", conversationID(peer, session.userID))
                .fluentPut("peerUserID", peer).fluentPut("typing", typing)
                .fluentPut("serverTime", now).fluentPut("expiresAt", typing ? state.getLongValue("expiresAt") : now);
    }

    private static JSONObject table(State state, String name) {
        JSONObject table = state.data.getJSONObject(name);
        if (table == null) {
            table = new JSONObject();
            state.data.put(name, table);
        }
        return table;
    }

    private static String conversationID(String x, String y) {
        return x.compareTo(y) < 0 ? "si_" + x + "_" + y : "si_" + y + "_" + x;
    }
}
