/*
 * Remembers the last connected one-to-one call in private SharedPreferences, so that a later
 * process can rebuild an invitation for that call. connected stores a JSON entry tagged with this
 * process's random ID, and finished removes it only when the same process and owner end that room.
 * beforeRedial reads an entry left by another process and asks CallSessionStatusClient whether the
 * old room still reports this device session as interrupted and not terminal; it hands back a JSON
 * message if so, or null otherwise. matches decides whether the server snapshot qualifies.
 */
package io.openim.android.ouicalling.livekit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import io.openim.android.ouicore.base.BaseApp;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InterruptedCall {
    private static final String ENTRY = "connected";
    /**
     * A random value per loaded class, so an entry written in this run can be told apart from one
     * written by an earlier process.
     */
    private static final String PROCESS = java.util.UUID.randomUUID().toString();

    private InterruptedCall() {
    }

    private static SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences("personal_rtc_device_v1", Context.MODE_PRIVATE);
    }

    /**
     * Stores nothing unless the two users are non-empty and distinct, one of them is the inviter,
     * the room ID passes normalRoom and the participant SID is PA_ followed by 4 to 80 allowed
     * characters. Only one entry is kept, so each new call overwrites the previous one.
     */
    public static void connected(String currentUserID, String peerUserID, String roomID,
                                 String participantSID, String inviterUserID) {
        if (currentUserID == null || peerUserID == null || currentUserID.isEmpty()
                || peerUserID.isEmpty() || currentUserID.equals(peerUserID)
                || (!currentUserID.equals(inviterUserID) && !peerUserID.equals(inviterUserID))
                || !normalRoom(roomID) || participantSID == null
                || !participantSID.matches("PA_[A-Za-z0-9_-]{4,80}")) return;
        try {
            JSONObject object = new JSONObject()
                    .put("process", PROCESS).put("owner", currentUserID)
                    .put("peer", peerUserID)
                    .put("room", roomID).put("sid", participantSID)
                    .put("caller", inviterUserID);
            // apply writes asynchronously; any exception is swallowed, which leaves the previous
            // entry in place.
            preferences().edit().putString(ENTRY, object.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the entry only if it names this room and owner and was written by this process, so an
     * entry left by an earlier process is kept for beforeRedial.
     */
    public static void finished(String currentUserID, String roomID) {
        if (roomID == null || roomID.isEmpty()) return;
        try {
            JSONObject object = new JSONObject(preferences().getString(ENTRY, "{}"));
            if (roomID.equals(object.optString("room"))
                    && object.optString("owner").equals(currentUserID)
                    && PROCESS.equals(object.optString("process"))) {
                preferences().edit().remove(ENTRY).apply();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Accepts UUID text in any letter case with version digit 4 and variant digit 8, 9, a or b;
     * null fails.
     */
    private static boolean normalRoom(String value) {
        return value != null && value.matches(
                "(?i)[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}");
    }

    public static void beforeRedial(String currentUserID, String peerUserID, String newRoomID,
                                    String operationToken, BooleanSupplier current,
                                    Consumer<String> completion) {
        // Any exception while reading the entry or starting the query completes with null.
        try {
            // raw is kept so the callback can confirm the stored entry has not changed before
            // answering.
            String raw = preferences().getString(ENTRY, "{}");
            JSONObject object = new JSONObject(raw);
            String oldRoomID = object.optString("room");
            String participantSID = object.optString("sid");
            // Only a call recorded by an earlier process with the same two users is considered.
            if (!normalRoom(oldRoomID) || !normalRoom(newRoomID) || newRoomID.equals(oldRoomID)
                    || PROCESS.equals(object.optString("process"))
                    || !currentUserID.equals(object.optString("owner"))
                    || !peerUserID.equals(object.optString("peer"))
                    || !participantSID.matches("PA_[A-Za-z0-9_-]{4,80}")) {
                completion.accept(null);
                return;
            }
            String queryID = java.util.UUID.randomUUID().toString();
            long start = SystemClock.elapsedRealtime();
            // Queries the old room rather than the new one, using the stored participant SID as
            // the device session and a fixed 2,000 ms budget.
            new CallSessionStatusClient().request(oldRoomID, queryID, operationToken, 2_000, participantSID,
                    new CallSessionStatusClient.Callback() {
                        @Override
                        public void onUnavailable() {
                            completion.accept(null);
                        }

                        @Override
                        public void onSnapshot(HashMap snapshot) {
                            // Answers only if the caller still reports true, the stored entry is
                            // the same string that was read and the snapshot passes matches;
                            // otherwise it answers null.
                            boolean valid = current.getAsBoolean()
                                    && raw.equals(preferences().getString(ENTRY, ""))
                                    && matches(snapshot, oldRoomID, queryID,
                                    SystemClock.elapsedRealtime() - start);
                            if (!valid) {
                                completion.accept(null);
                                return;
                            }
                            try {
                                String inviterUserID = object.getString("caller");
                                // Rebuilds the invitation for the old room, with the invitee being
                                // whichever user is not the stored caller; for example, with
                                // caller A and peer B, the list is [B] whether A or B is
                                // redialing.
                                JSONObject data = new JSONObject()
                                        .put("roomID", oldRoomID)
                                        .put("inviterUserID", inviterUserID)
                                        .put("inviteeUserIDList", new JSONArray().put(currentUserID.equals(inviterUserID) ? peerUserID : currentUserID))
                                        .put("sessionType", 1).put("mediaType", "audio")
                                        .put("actionUserID", currentUserID);
                                // The outer object carries the custom type and the acting user,
                                // and completion receives it as a serialized string.
                                completion.accept(new JSONObject()
                                        .put("customType", 204)
                                        .put("actionUserID", currentUserID)
                                        .put("data", data).toString());
                            } catch (JSONException error) {
                                completion.accept(null);
                            }
                        }
                    });
        } catch (Exception ignored) {
            completion.accept(null);
        }
    }

    /**
     * Unlike CallTerminalConfirmation.ended, this requires interruptedDevice true and terminal
     * false, has no generation check, and truncates numbers with intValue and longValue instead of
     * rejecting fractions. The window, validUntil minus checkedAt, must be above 0 and at most
     * 2,000 ms, and the elapsed time must be below it; for example, checkedAt 5000 and validUntil
     * 6000 accept elapsed times from 0 to 999.
     */
    static boolean matches(Map<?, ?> snapshot, String roomID, String queryID, long elapsed) {
        if (snapshot == null || !roomID.equals(snapshot.get("roomID"))
                || !queryID.equals(snapshot.get("queryID"))
                || !Boolean.TRUE.equals(snapshot.get("interruptedDevice"))
                || !Boolean.FALSE.equals(snapshot.get("terminal"))
                || !(snapshot.get("version") instanceof Number)
                || ((Number) snapshot.get("version")).intValue() != 1
                || !(snapshot.get("checkedAt") instanceof Number)
                || !(snapshot.get("validUntil") instanceof Number)) return false;
        long observedAt = ((Number) snapshot.get("checkedAt")).longValue();
        long expiresAt = ((Number) snapshot.get("validUntil")).longValue();
        long window = expiresAt - observedAt;
        return window > 0 && window <= 2_000 && elapsed >= 0 && elapsed < window;
    }
}
