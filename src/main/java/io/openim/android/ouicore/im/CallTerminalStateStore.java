/*
 * Remembers for ten minutes which call rooms have ended, in a memory map backed by
 * SharedPreferences, so the state outlives the process. observeMessage records rooms from terminal
 * call-history messages whose time is near now and notifies the optional listener. markTerminal
 * records a room directly. isTerminated answers from memory first, then from preferences, and
 * removes expired entries it finds. Each write also prunes expired preference entries.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SignalingInfo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CallTerminalStateStore {

    private static final String TAG = "CallTerminalStateStore";
    private static final String PREFS_NAME = "call_terminal_rooms";
    private static final String KEY_PREFIX = "room_";
    private static final long TERMINAL_TTL_MS = 10L * 60L * 1000L;
    private static final long HISTORY_FRESHNESS_MS = TERMINAL_TTL_MS;
    /**
     * Room ID to the time it was marked, in milliseconds; shared across threads without locking.
     */
    private static final ConcurrentHashMap<String, Long> MEMORY = new ConcurrentHashMap<>();
    private static volatile Listener listener;

    private CallTerminalStateStore() {
    }

    public static void observeMessage(Message message) {
        if (!IMUtil.isTerminalCallHistoryMessage(message)) {
            return;
        }
        String roomID = IMUtil.getCallHistoryRoomID(message);
        if (isEmpty(roomID)) {
            return;
        }
        // A missing send time falls back to the stored call history's date; if both are missing
        // the time stays 0.
        long eventTime = normalizeMillis(message.getSendTime());
        if (eventTime <= 0L) {
            CallHistory historyEntity = IMUtil.getLocalCallHistory(message);
            eventTime = historyEntity == null ? 0L : normalizeMillis(historyEntity.getDate());
        }
        long now = System.currentTimeMillis();
        // Rejects events more than ten minutes in the future or past; an unknown time (0) is still
        // recorded.
        if (eventTime > 0L
                && (eventTime > now + HISTORY_FRESHNESS_MS || now - eventTime > HISTORY_FRESHNESS_MS)) {
            return;
        }
        Object version = IMUtil.getCustomMessageData(message).get("historyVersion");
        // Used only for the log line; a missing or non-numeric value logs as 0.
        long historyVersion = version instanceof Number ? ((Number) version).longValue() : 0L;
        Log.i("CallLifecycle", "room=" + roomID
                + " event=terminal_observed detail=seq_" + message.getSeq()
                + "_version_" + historyVersion);
        markTerminal(roomID, "history");
        Listener callback = listener;
        if (callback != null) {
            callback.onTerminalRoomObserved(roomID, "history");
        }
    }

    public static void markTerminal(SignalingInfo signalingInfo, String source) {
        if (signalingInfo == null || signalingInfo.getInvitation() == null) {
            return;
        }
        markTerminal(signalingInfo.getInvitation().getRoomID(), source);
    }

    public static void markTerminal(String roomID, String source) {
        if (isEmpty(roomID)) {
            return;
        }
        long now = System.currentTimeMillis();
        MEMORY.put(roomID, now);
        SharedPreferences preferences = preferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            // Pruning and the new entry go into one editor, and apply writes them asynchronously.
            prunePreferences(preferences, editor, now);
            editor.putLong(KEY_PREFIX + roomID, now).apply();
        }
        L.i(TAG, "terminal room recorded: roomID=" + roomID + ", source=" + source);
    }

    public static boolean isTerminated(String roomID) {
        if (isEmpty(roomID)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long memoryValue = MEMORY.get(roomID);
        // A stale memory entry is removed so the preferences are consulted.
        if (isFresh(memoryValue, now)) {
            return true;
        }
        if (memoryValue != null) {
            MEMORY.remove(roomID);
        }

        SharedPreferences preferences = preferences();
        if (preferences == null) {
            return false;
        }
        long value = preferences.getLong(KEY_PREFIX + roomID, 0L);
        // A fresh stored value is copied back into memory for later lookups.
        if (isFresh(value, now)) {
            MEMORY.put(roomID, value);
            return true;
        }
        if (value > 0L) {
            preferences.edit().remove(KEY_PREFIX + roomID).apply();
        }
        return false;
    }

    /**
     * The window includes its end, so an entry exactly 600000 ms old is still fresh; a timestamp
     * later than now is not fresh.
     */
    static boolean isFresh(Long recordedAt, long now) {
        return recordedAt != null
                && recordedAt > 0L
                && now >= recordedAt
                && now - recordedAt <= TERMINAL_TTL_MS;
    }

    /**
     * Returns null when no app instance exists or the lookup throws, leaving only the memory map
     * in use.
     */
    private static SharedPreferences preferences() {
        try {
            Context app = BaseApp.inst();
            return app == null ? null : app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void prunePreferences(SharedPreferences preferences,
            SharedPreferences.Editor editor, long now) {
        // Entries are copied before iteration; prefixed entries that are not Long values are
        // removed as well as expired ones.
        for (Map.Entry<String, ?> entry : new ArrayList<>(preferences.getAll().entrySet())) {
            if (!entry.getKey().startsWith(KEY_PREFIX)) {
                continue;
            }
            Object value = entry.getValue();
            if (!(value instanceof Long) || !isFresh((Long) value, now)) {
                editor.remove(entry.getKey());
            }
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Positive values below 10^12 are treated as seconds: 1600000000 becomes 1600000000000, while
     * values already in milliseconds pass through.
     */
    private static long normalizeMillis(long timestamp) {
        return timestamp > 0L && timestamp < 1_000_000_000_000L ? timestamp * 1000L : timestamp;
    }

    public interface Listener {
        void onTerminalRoomObserved(String roomID, String source);
    }

    public static void setListener(Listener callback) {
        listener = callback;
    }
}
