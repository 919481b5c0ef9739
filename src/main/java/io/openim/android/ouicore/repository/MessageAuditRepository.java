package io.openim.android.ouicore.repository;

/**
 * Live-call side of the message audit. Only the call state that audit lists carry is here.
 */
public final class MessageAuditRepository {
    private MessageAuditRepository() {
    }

    /** A call going on in an audited conversation. */
    public static final class ActiveCall {
        public boolean monitorable;
        /** "audio", "voice" or "video". */
        public String mediaType;
        /** "ongoing", "connected", "reconnecting", ... */
        public String status;
        public String roomID;
        public long startedAt;
        public long connectedAt;
        /** "active", "starting", "recording", "started", or empty when not recorded. */
        public String recordingStatus;
    }
}
