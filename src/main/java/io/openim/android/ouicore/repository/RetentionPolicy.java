package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

/**
 * Auto-clean setting of one single chat as the server holds it: messages older than {@code days}
 * (0 = off, or 7) are cleared for both sides. Each change raises {@code version}.
 */
public final class RetentionPolicy {
    public final String peerUserID;
    public final String conversationID;
    public final long version;
    public final int days;
    /** Whether the server can carry the setting out; only then may it change. */
    public final boolean executionReady;

    private RetentionPolicy(String peerUserID, String conversationID, long version, int days,
                            boolean executionReady) {
        this.peerUserID = peerUserID;
        this.conversationID = conversationID;
        this.version = version;
        this.days = days;
        this.executionReady = executionReady;
    }

    public boolean canChange() {
        return executionReady;
    }

    /** Turning auto-clean on clears the older messages at once, which the user must confirm. */
    public boolean needsImmediateConfirmation(int days) {
        return days == 7 && this.days != 7;
    }

    /** Throws unless data is a complete policy for peer. */
    public static RetentionPolicy parse(JSONObject data, String peer) {
        if (data == null || peer == null || peer.isEmpty()
            || !peer.equals(data.get("peerUserID"))
            || !(data.get("conversationID") instanceof String)
            || data.getString("conversationID").isEmpty()
            || !(data.get("version") instanceof Integer || data.get("version") instanceof Long)
            || data.getLongValue("version") < 0
            || !(data.get("days") instanceof Integer)
            || data.getIntValue("days") != 0 && data.getIntValue("days") != 7
            || !(data.get("executionReady") instanceof Boolean)) {
            throw new IllegalArgumentException("Invalid retention policy");
        }
        return new RetentionPolicy(peer, data.getString("conversationID"),
            data.getLongValue("version"), data.getIntValue("days"),
            data.getBooleanValue("executionReady"));
    }
}
