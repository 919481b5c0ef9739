package io.openim.android.demo.ui.audit;

import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers, per monitored room, the screen its monitor was started from. */
public final class AuditPlaybackCapsuleManager {
    private static final Map<String, Intent> SOURCES = new ConcurrentHashMap<>();

    private AuditPlaybackCapsuleManager() {
    }

    public static void rememberMonitorSource(String roomID, Intent logicalSource) {
        if (roomID == null || roomID.isEmpty()) return;
        if (logicalSource == null) SOURCES.remove(roomID);
        else SOURCES.put(roomID, new Intent(logicalSource));
    }

    /** The screen the room's monitor was started from, or null. */
    public static Intent monitorSource(String roomID) {
        Intent source = roomID == null ? null : SOURCES.get(roomID);
        return source == null ? null : new Intent(source);
    }
}
