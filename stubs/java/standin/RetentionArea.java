// Stand-in for the business server's auto-clean settings of single chats: one policy per
// conversation, shared by both sides (0 = off, or 7 days), changed only against the version the
// client last read, and idempotent by the client's request ID. A change is carried out at once (the
// history clears that MessageMutationArea serves cover the older messages) and both sides hear of
// it through a business notification.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class RetentionArea implements Router.Area {
    private static final String HINT = "chat.retention.changed";

    @Override
    public void register(Router router) {
        router.post("/chat/message/retention/get", call -> {
            State.Session session = call.chatSession();
            String peer = peer(call, session);
            synchronized (call.state) {
                return view(policy(call.state, session.userID, peer, false), peer);
            }
        });
        router.post("/chat/message/retention/set", this::set);
        router.post("/chat/message/retention/sync", this::sync);
    }

    private Object set(Call call) {
        State.Session session = call.chatSession();
        String peer = peer(call, session);
        JSONObject body = call.json();
        Object days = body.get("days");
        Object expected = body.get("expectedVersion");
        String requestID = body.getString("clientRequestID");
        if (!(days instanceof Integer) || (Integer) days != 0 && (Integer) days != 7
                || !(expected instanceof Integer || expected instanceof Long)
                || requestID == null || !requestID.matches("[A-Za-z0-9_-]{8,128}")
                || !(body.get("confirmImmediateCleanup") instanceof Boolean)) {
            throw new ApiError(1001, "ArgsError");
        }
        synchronized (call.state) {
            JSONObject policy = policy(call.state, session.userID, peer, true);
            JSONObject requests = policy.getJSONObject("requests");
            JSONObject done = requests.getJSONObject(requestID);
            if (done != null) {
                // A request sent again gets the answer it had, if it asks the same.
                if (!done.getString("actor").equals(session.userID) || done.getIntValue("days") != (Integer) days) {
                    throw new ApiError(1001, "ArgsError");
                }
                return done.getJSONObject("result");
            }
            if (((Number) expected).longValue() != policy.getLongValue("version")) {
                throw new ApiError(1002, "VersionConflict");
            }
            boolean confirmNeeded = (Integer) days == 7 && policy.getIntValue("days") != 7;
            if (confirmNeeded && !body.getBooleanValue("confirmImmediateCleanup")) {
                throw new ApiError(1001, "ConfirmationRequired");
            }
            policy.put("days", days);
            policy.put("version", policy.getLongValue("version") + 1);
            policy.put("updatedBy", session.userID);
            JSONObject result = view(policy, peer);
            requests.put(requestID, new JSONObject().fluentPut("actor", session.userID)
                    .fluentPut("days", days).fluentPut("result", result));
            JSONObject hint = new JSONObject().fluentPut("hintID", UUID.randomUUID().toString())
                    .fluentPut("conversationID", policy.getString("conversationID"))
                    .fluentPut("userIDs", policy.getJSONArray("userIDs"))
                    .fluentPut("version", policy.getLongValue("version"));
            for (Object user : policy.getJSONArray("userIDs")) {
                MessageMutationArea.notice(call.state, (String) user, HINT, hint);
            }
            return result;
        }
    }

    /** The caller's changed policies ordered by conversation; the cursor is the last one given. */
    private Object sync(Call call) {
        State.Session session = call.chatSession();
        String cursor = Objects.toString(call.json().getString("cursor"), "");
        int limit = Math.max(1, Math.min(100, call.json().getIntValue("limit", 50)));
        List<JSONObject> found = new ArrayList<>();
        synchronized (call.state) {
            for (JSONObject policy : call.state.objects("retentionPolicies")) {
                if (policy.getJSONArray("userIDs").contains(session.userID)
                        && policy.getString("conversationID").compareTo(cursor) > 0) {
                    found.add(policy);
                }
            }
            found.sort(Comparator.comparing(policy -> policy.getString("conversationID")));
            JSONArray policies = new JSONArray();
            for (JSONObject policy : found.subList(0, Math.min(limit, found.size()))) {
                JSONArray users = policy.getJSONArray("userIDs");
                policies.add(view(policy, session.userID.equals(users.getString(0))
                        ? users.getString(1) : users.getString(0)));
            }
            JSONObject data = new JSONObject();
            data.put("policies", policies);
            data.put("hasMore", found.size() > limit);
            data.put("nextCursor", policies.isEmpty() ? cursor
                    : policies.getJSONObject(policies.size() - 1).getString("conversationID"));
            return data;
        }
    }

    private static String peer(Call call, State.Session session) {
        String peer = call.json().getString("peerUserID");
        if (peer == null || peer.equals(session.userID) || call.state.user(peer) == null) {
            throw new ApiError(1001, "ArgsError");
        }
        return peer;
    }

    /** The policy of the pair's single chat; one that was never set is off at version 0. */
    private static JSONObject policy(State state, String actor, String peer, boolean create) {
        String conversationID = actor.compareTo(peer) < 0 ? "si_" + actor + "_" + peer : "si_" + peer + "_" + actor;
        for (JSONObject policy : state.objects("retentionPolicies")) {
            if (conversationID.equals(policy.getString("conversationID"))) return policy;
        }
        JSONObject policy = new JSONObject();
        policy.put("conversationID", conversationID);
        policy.put("userIDs", new JSONArray(actor.compareTo(peer) < 0 ? List.of(actor, peer) : List.of(peer, actor)));
        policy.put("days", 0);
        policy.put("version", 0L);
        policy.put("requests", new JSONObject());
        if (create) state.array("retentionPolicies").add(policy);
        return policy;
    }

    private static JSONObject view(JSONObject policy, String peer) {
        return new JSONObject().fluentPut("peerUserID", peer)
                .fluentPut("conversationID", policy.getString("conversationID"))
                .fluentPut("version", policy.getLongValue("version"))
                .fluentPut("days", policy.getIntValue("days"))
                .fluentPut("executionReady", true);
    }
}
