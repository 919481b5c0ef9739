// Stand-in for the servers' call API: IM signaling between users (invite, accept, reject, cancel,
// hang up, and the pull through which a user's IM SDK receives them), the business server's
// LiveKit token for a call room and its call-session status.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

final class CallArea implements Router.Area {
    /** How long a call-session status answer stays valid. */
    private static final long STATUS_VALID_MS = 1_500L;

    @Override
    public void register(Router router) {
        router.post("/api/signal/invite", this::invite);
        router.post("/api/signal/accept", call -> answer(call, "accept"));
        router.post("/api/signal/reject", call -> answer(call, "reject"));
        router.post("/api/signal/cancel", this::cancel);
        router.post("/api/signal/hungup", this::hangUp);
        router.post("/api/signal/pull", this::pull);
        router.post("/chat/user/rtc/get_token", this::token);
        router.post("/chat/call/session/status", this::status);
    }

    private Object invite(Call call) {
        State.Session session = call.imSession();
        JSONObject invitation = invitation(call);
        List<String> invitees = invitation.getList("inviteeUserIDList", String.class);
        if (invitees == null || invitees.isEmpty() || invitees.contains(session.userID)
                || !session.userID.equals(invitation.getString("inviterUserID"))) {
            throw new ApiError(1001, "ArgsError");
        }
        for (String invitee : invitees) {
            if (call.state.user(invitee) == null) throw new ApiError(1004, "RecordNotFound");
        }
        String roomID = invitation.getString("roomID");
        if (roomID == null || roomID.isEmpty()) roomID = UUID.randomUUID().toString();
        if (call.state.calls.room(roomID) != null) throw new ApiError(1001, "room exists");
        String mediaType = "video".equals(invitation.getString("mediaType")) ? "video" : "audio";
        CallRooms.Room room = call.state.calls.open(roomID, session.userID, new ArrayList<>(invitees), mediaType);
        for (String invitee : invitees) {
            call.state.calls.deliver(invitee, signal("invitation", room, session.userID, ""));
        }
        JSONObject data = new JSONObject();
        data.put("roomID", roomID);
        return data;
    }

    /** The invitee accepts or rejects a ringing call; the inviter hears of it. */
    private Object answer(Call call, String action) {
        State.Session session = call.imSession();
        CallRooms.Room room = ringing(call);
        if (!room.inviteeUserIDs.contains(session.userID)) throw new ApiError(1002, "NoPermission");
        if ("accept".equals(action)) {
            room.state = "active";
        } else {
            call.state.calls.end(room, "reject");
        }
        call.state.calls.deliver(room.inviterUserID,
                signal("accept".equals(action) ? "accepted" : "rejected", room, session.userID, action));
        return room(room);
    }

    /** The inviter withdraws a call that still rings. */
    private Object cancel(Call call) {
        State.Session session = call.imSession();
        CallRooms.Room room = ringing(call);
        if (!room.inviterUserID.equals(session.userID)) throw new ApiError(1002, "NoPermission");
        String reason = call.json().getString("reason");
        call.state.calls.end(room, reason == null || reason.isEmpty() ? "cancel" : reason);
        for (String invitee : room.inviteeUserIDs) {
            call.state.calls.deliver(invitee, signal("cancelled", room, session.userID, room.endReason));
        }
        return room(room);
    }

    /** Either side ends an accepted call; the other side hears of it. */
    private Object hangUp(Call call) {
        State.Session session = call.imSession();
        CallRooms.Room room = call.state.calls.room(roomID(call));
        if (room == null) throw new ApiError(1004, "RecordNotFound");
        if (!room.member(session.userID)) throw new ApiError(1002, "NoPermission");
        room.hungUp.add(session.userID);
        if (!room.ended()) {
            call.state.calls.end(room, "hangup");
            List<String> others = new ArrayList<>(room.inviteeUserIDs);
            others.add(room.inviterUserID);
            others.remove(session.userID);
            for (String other : others) {
                call.state.calls.deliver(other, signal("hungup", room, session.userID, "hangup"));
            }
        }
        return room(room);
    }

    /** The signals waiting for the caller; waits up to "waitMs" (at most 8 s) for one. */
    private Object pull(Call call) {
        State.Session session = call.imSession();
        long waitMs = Math.max(0L, Math.min(8_000L, call.json().getLongValue("waitMs")));
        JSONArray signals = new JSONArray();
        signals.addAll(call.state.calls.take(session.userID, waitMs));
        JSONObject data = new JSONObject();
        data.put("signals", signals);
        return data;
    }

    /**
     * A LiveKit token for a member of a room that has not ended: JWT-shaped, with the identity in
     * "sub" and the room in "video.room" (unsigned), the wss URL of this server, and relay
     * settings for the host the client called.
     */
    private Object token(Call call) {
        State.Session session = call.chatSession();
        JSONObject body = call.json();
        String identity = body.getString("identity");
        if (!session.userID.equals(identity)) throw new ApiError(1002, "NoPermission");
        CallRooms.Room room = call.state.calls.room(body.getString("room"));
        if (room == null) throw new ApiError(1004, "RecordNotFound");
        if (!room.member(identity)) throw new ApiError(1002, "NoPermission");
        if (room.ended()) throw new ApiError(1003, "CallEnded");
        synchronized (call.state.calls) {
            room.participants.put(identity, "PA_" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        }
        String host = call.requestedHost();
        JSONObject claims = new JSONObject();
        claims.put("sub", identity);
        claims.put("iat", System.currentTimeMillis() / 1000);
        JSONObject video = new JSONObject();
        video.put("room", room.roomID);
        video.put("roomJoin", true);
        claims.put("video", video);
        JSONObject data = new JSONObject();
        data.put("serverUrl", "wss://" + host + "/rtc");
        data.put("token", base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toJSONString()) + ".");
        data.put("rtcConfig", relay(host));
        return data;
    }

    /** The call-session snapshot that the app's status clients read. */
    private Object status(Call call) {
        call.chatSession();
        JSONObject body = call.json();
        CallRooms.Room room = call.state.calls.room(body.getString("roomID"));
        if (room == null) throw new ApiError(1004, "RecordNotFound");
        long now = System.currentTimeMillis();
        JSONObject data = new JSONObject();
        data.put("version", 1);
        data.put("roomID", room.roomID);
        data.put("queryID", body.getString("queryID"));
        data.put("checkedAt", now);
        data.put("validUntil", now + STATUS_VALID_MS);
        synchronized (call.state.calls) {
            data.put("generation", room.generation);
            data.put("state", room.state);
            data.put("terminal", room.ended());
            data.put("initialRetryAllowed", !room.ended());
            String device = body.getString("deviceSession");
            data.put("interruptedDevice", device != null && !room.ended()
                    && room.participants.containsValue(device));
        }
        return data;
    }

    static JSONObject relay(String host) {
        int colon = host.lastIndexOf(':');
        String turn = colon > 0 ? host.substring(0, colon) : host;
        long now = System.currentTimeMillis();
        JSONObject server = new JSONObject();
        JSONArray urls = new JSONArray();
        urls.add("turn:" + turn + ":3478?transport=udp");
        urls.add("turn:" + turn + ":3478?transport=tcp");
        urls.add("turns:" + turn + ":443?transport=tcp");
        server.put("urls", urls);
        server.put("username", "standin-" + now);
        server.put("credential", UUID.randomUUID().toString());
        JSONArray servers = new JSONArray();
        servers.add(server);
        JSONObject config = new JSONObject();
        config.put("version", 1);
        config.put("platform", "android");
        config.put("issuedAt", now);
        config.put("expiresAt", now + 6 * 3_600_000L);
        config.put("refreshAfter", now + 5 * 3_600_000L);
        config.put("iceServers", servers);
        return config;
    }

    private static JSONObject invitation(Call call) {
        JSONObject invitation = call.json().getJSONObject("invitation");
        if (invitation == null) throw new ApiError(1001, "ArgsError");
        return invitation;
    }

    private static String roomID(Call call) {
        JSONObject body = call.json();
        JSONObject invitation = body.getJSONObject("invitation");
        return invitation != null ? invitation.getString("roomID") : body.getString("roomID");
    }

    private static CallRooms.Room ringing(Call call) {
        CallRooms.Room room = call.state.calls.room(roomID(call));
        if (room == null) throw new ApiError(1004, "RecordNotFound");
        if (!"ringing".equals(room.state)) throw new ApiError(1003, "CallNotRinging");
        return room;
    }

    private static JSONObject room(CallRooms.Room room) {
        JSONObject data = new JSONObject();
        data.put("roomID", room.roomID);
        data.put("state", room.state);
        return data;
    }

    /** A signal as the IM SDK hands it on: its kind, who acted, and the invitation. */
    private static JSONObject signal(String type, CallRooms.Room room, String opUserID, String reason) {
        JSONObject invitation = new JSONObject();
        invitation.put("roomID", room.roomID);
        invitation.put("inviterUserID", room.inviterUserID);
        invitation.put("inviteeUserIDList", new JSONArray(room.inviteeUserIDs));
        invitation.put("mediaType", room.mediaType);
        invitation.put("sessionType", 1);
        JSONObject signal = new JSONObject();
        signal.put("type", type);
        signal.put("opUserID", opUserID);
        signal.put("reason", reason);
        signal.put("invitation", invitation);
        return signal;
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
