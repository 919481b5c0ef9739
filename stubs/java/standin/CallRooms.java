// Stand-in for the app servers' call state: the one-to-one call rooms that IM signaling opens
// (inviter, invitees, ringing / active / ended), who joined the media room, and the signals
// waiting for each user until their IM SDK pulls them.
package standin;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class CallRooms {
    /** One call room. */
    public static final class Room {
        public final String roomID;
        public final String inviterUserID;
        public final List<String> inviteeUserIDs;
        public final String mediaType;
        /** Changes when the room starts again after an end; status answers carry it. */
        public final String generation = UUID.randomUUID().toString();
        public String state = "ringing";
        public String endReason = "";
        /** User IDs that fetched a media token, and their participant sessions. */
        public final Map<String, String> participants = new HashMap<>();
        public final Set<String> hungUp = new LinkedHashSet<>();

        Room(String roomID, String inviterUserID, List<String> inviteeUserIDs, String mediaType) {
            this.roomID = roomID;
            this.inviterUserID = inviterUserID;
            this.inviteeUserIDs = inviteeUserIDs;
            this.mediaType = mediaType;
        }

        public boolean member(String userID) {
            return inviterUserID.equals(userID) || inviteeUserIDs.contains(userID);
        }

        public boolean ended() {
            return "ended".equals(state);
        }
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, List<JSONObject>> pending = new HashMap<>();

    public synchronized Room room(String roomID) {
        return roomID == null ? null : rooms.get(roomID);
    }

    synchronized Room open(String roomID, String inviter, List<String> invitees, String mediaType) {
        Room room = new Room(roomID, inviter, invitees, mediaType);
        rooms.put(roomID, room);
        return room;
    }

    synchronized void end(Room room, String reason) {
        room.state = "ended";
        room.endReason = reason;
    }

    /** Queues a signal for a user and wakes a pull waiting for it. */
    synchronized void deliver(String userID, JSONObject signal) {
        pending.computeIfAbsent(userID, key -> new ArrayList<>()).add(signal);
        notifyAll();
    }

    /** The signals waiting for a user, waiting up to {@code waitMs} for one to come. */
    synchronized List<JSONObject> take(String userID, long waitMs) {
        long deadline = System.currentTimeMillis() + waitMs;
        List<JSONObject> queued = pending.get(userID);
        while ((queued == null || queued.isEmpty()) && System.currentTimeMillis() < deadline) {
            try {
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            queued = pending.get(userID);
        }
        List<JSONObject> taken = queued == null ? new ArrayList<>() : new ArrayList<>(queued);
        if (queued != null) queued.clear();
        return taken;
    }
}
