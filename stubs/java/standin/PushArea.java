// Stand-in for the IM server's push side: devices register their push tokens (vendor or FCM), the
// call-push protocol (capability, displayed ACKs, invitation status), the delivery agreement (app
// state reports, foreground presentation ACKs), vivo system-call capability and the app badge. It
// also composes the call payload the server hands the push vendors (callPush), for a run
// to deliver through a vendor stand-in. State lives in the seed data's "push*" arrays.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;

public final class PushArea implements Router.Area {
    private static final String ID_CHARS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(Router router) {
        router.post("/api/third/android_vendor", call -> registerToken(call, true));
        router.post("/api/third/fcm_update_token", call -> registerToken(call, false));
        router.post("/api/third/calling_push_capability", this::capability);
        router.post("/api/msg/calling/push_ack", this::callAck);
        router.post("/api/msg/calling/invitation_status", this::invitationStatus);
        router.post("/api/third/app_state", this::appState);
        router.post("/api/msg/notification/presentation_ack", this::presentationAck);
        router.post("/api/third/vivo_voip", this::vivoVoip);
        router.post("/api/third/set_app_badge", this::appBadge);
    }

    /** A device's push token for the caller; the same token registered again replaces its row. */
    private Object registerToken(Call call, boolean withPackage) {
        State.Session session = call.imSession();
        JSONObject body = call.json();
        String token = body.getString("fcmToken");
        if (token == null || token.isEmpty() || body.getIntValue("platformID") != 2
                || !session.userID.equals(body.getString("account"))
                || withPackage && !"im.rallevik.chat".equals(body.getString("packageName"))) {
            throw new ApiError(1001, "ArgsError");
        }
        synchronized (call.state) {
            JSONArray devices = call.state.array("pushDevices");
            devices.removeIf(row -> token.equals(((JSONObject) row).getString("token")));
            JSONObject row = new JSONObject();
            row.put("userID", session.userID);
            row.put("token", token);
            row.put("packageName", withPackage ? body.getString("packageName") : "com.zucuzu.aiyu");
            row.put("expireTime", body.getLongValue("expireTime"));
            devices.add(row);
        }
        return null;
    }

    private Object capability(Call call) {
        State.Session session = call.imSession();
        JSONObject body = call.json();
        boolean accepted = body.getIntValue("version") == 1;
        if (accepted) {
            upsert(call.state, "pushCapabilities", session.userID, row -> {
                row.put("enabled", body.getBooleanValue("enabled"));
                row.put("clientBuild", body.getIntValue("clientBuild"));
            });
        }
        JSONObject data = new JSONObject();
        data.put("accepted", accepted);
        data.put("version", 1);
        return data;
    }

    /** Accepted for a call push the server sent this user; the ACK is kept on the call. */
    private Object callAck(Call call) {
        State.Session session = call.imSession();
        String id = call.json().getString("callPushID");
        JSONObject data = new JSONObject();
        synchronized (call.state) {
            JSONObject sent = find(call.state.array("pushCalls"), "callPushID", id);
            boolean accepted = sent != null && session.userID.equals(sent.getString("userID"));
            if (accepted) sent.put("ackedAt", System.currentTimeMillis());
            data.put("accepted", accepted);
        }
        return data;
    }

    private Object invitationStatus(Call call) {
        State.Session session = call.imSession();
        String roomID = call.json().getString("roomID");
        JSONObject data = new JSONObject();
        synchronized (call.state) {
            JSONObject sent = find(call.state.array("pushCalls"), "roomID", roomID);
            boolean mine = sent != null && session.userID.equals(sent.getString("userID"));
            long expiresAt = mine ? sent.getLongValue("expiresAt") : 0L;
            String state = !mine ? "unknown" : sent.getString("state");
            data.put("valid", mine && "ringing".equals(state) && expiresAt > System.currentTimeMillis());
            data.put("state", state);
            data.put("expiresAt", expiresAt);
        }
        return data;
    }

    /** The newest report (by sequence within a session) of the caller's app state is kept. */
    private Object appState(Call call) {
        State.Session session = call.imSession();
        JSONObject body = call.json();
        if (body.getIntValue("version") != 1) throw new ApiError(1001, "ArgsError");
        boolean[] applied = {false};
        upsert(call.state, "pushAppStates", session.userID, row -> {
            boolean sameSession = Objects.equals(row.getString("sessionID"), body.getString("sessionID"));
            if (sameSession && row.getLongValue("sequence") >= body.getLongValue("sequence")) return;
            row.put("enabled", body.getBooleanValue("enabled"));
            row.put("state", body.getString("state"));
            row.put("sessionID", body.getString("sessionID"));
            row.put("sequence", body.getLongValue("sequence"));
            row.put("deviceID", body.getString("deviceID"));
            applied[0] = true;
        });
        JSONObject data = new JSONObject();
        data.put("accepted", true);
        data.put("applied", applied[0]);
        data.put("version", 1);
        if (body.getBooleanValue("enabled")) {
            JSONObject policy = new JSONObject();
            policy.put("version", 1);
            policy.put("connectionMode", "reuse_openim_websocket");
            policy.put("heartbeatOwner", "openim_sdk");
            policy.put("recoverySync", "openim_sequence");
            policy.put("backgroundNotificationOwner", "vendor_push");
            policy.put("presentationAckMode", "foreground_only");
            policy.put("dedupeMessageIDOrder", new JSONArray(Arrays.asList("clientMsgID", "serverMsgID")));
            policy.put("callInvitationStatusPath", "/msg/calling/invitation_status");
            data.put("deliveryPolicy", policy);
        }
        return data;
    }

    private Object presentationAck(Call call) {
        State.Session session = call.imSession();
        JSONObject body = call.json();
        JSONObject row = new JSONObject();
        row.put("userID", session.userID);
        row.put("clientMsgID", body.getString("clientMsgID"));
        row.put("serverMsgID", body.getString("serverMsgID"));
        synchronized (call.state) {
            call.state.array("pushPresentationAcks").add(row);
        }
        JSONObject data = new JSONObject();
        data.put("accepted", true);
        return data;
    }

    private Object vivoVoip(Call call) {
        State.Session session = call.imSession();
        JSONObject body = call.json();
        upsert(call.state, "pushVivoVoip", session.userID, row -> {
            row.put("enabled", body.getBooleanValue("enabled"));
            row.put("mode", body.getString("mode"));
        });
        JSONObject data = new JSONObject();
        data.put("accepted", body.getIntValue("version") == 1);
        data.put("version", 1);
        return data;
    }

    private Object appBadge(Call call) {
        State.Session session = call.imSession();
        JSONObject body = call.json();
        if (!session.userID.equals(body.getString("userID")) || body.getIntValue("appUnreadCount") < 0) {
            throw new ApiError(1001, "ArgsError");
        }
        upsert(call.state, "pushBadges", session.userID,
                row -> row.put("appUnreadCount", body.getIntValue("appUnreadCount")));
        return null;
    }

    /**
     * The payload of a call invitation from inviter to invitee, recorded as ringing until
     * {@code ttlMillis} from now; its call-push ID is the one the client ACKs.
     */
    public static String callPush(State state, String inviterID, String inviteeID, String roomID,
            String mediaType, long ttlMillis) {
        long now = System.currentTimeMillis();
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 24; i++) id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        JSONObject sent = new JSONObject();
        sent.put("callPushID", id.toString());
        sent.put("userID", inviteeID);
        sent.put("roomID", roomID);
        sent.put("state", "ringing");
        sent.put("expiresAt", now + ttlMillis);
        synchronized (state) {
            state.array("pushCalls").add(sent);
        }
        JSONObject invitation = new JSONObject();
        invitation.put("roomID", roomID);
        invitation.put("inviterUserID", inviterID);
        invitation.put("inviteeUserIDList", new JSONArray(Arrays.asList(inviteeID)));
        invitation.put("mediaType", mediaType);
        invitation.put("sessionType", 1);
        invitation.put("initiateTime", now);
        JSONObject payload = new JSONObject();
        payload.put("customType", 200);
        payload.put("data", invitation);
        JSONObject inviter = state.user(inviterID);
        payload.put("title", inviter == null ? inviterID : inviter.getString("nickname"));
        payload.put("callPushID", id.toString());
        payload.put("callPushAckVersion", 1);
        payload.put("callPushExpiresAt", now + ttlMillis);
        return payload.toJSONString();
    }

    private interface RowChange {
        void apply(JSONObject row);
    }

    private static void upsert(State state, String array, String userID, RowChange change) {
        synchronized (state) {
            JSONArray rows = state.array(array);
            JSONObject row = find(rows, "userID", userID);
            if (row == null) {
                row = new JSONObject();
                row.put("userID", userID);
                rows.add(row);
            }
            change.apply(row);
        }
    }

    private static JSONObject find(JSONArray rows, String key, String value) {
        for (int i = 0; value != null && i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (value.equals(row.getString(key))) return row;
        }
        return null;
    }
}
