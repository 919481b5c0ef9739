package io.openim.android.demo.ui.audit;

import android.app.Activity;
import android.content.Intent;

import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows the live monitor in the ongoing-call capsule: tapping it opens the monitor's video, its
 * conversation action opens the screen the monitor was started from, the microphone button pauses
 * or resumes listening and hang-up stops the monitor.
 */
public final class AuditPlaybackCapsuleManager {
    private static final Map<String, Intent> SOURCES = new ConcurrentHashMap<>();
    private static boolean showing;

    static {
        AuditMonitorController.addListener(AuditPlaybackCapsuleManager::render);
    }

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

    private static void render(AuditMonitorController.State state) {
        OngoingCallCapsuleManager capsule = OngoingCallCapsuleManager.getInstance();
        if (state.getStatus() == AuditMonitorController.Status.IDLE) {
            // Only a capsule this class showed is ended: the reviewer's own call keeps its own.
            if (showing) capsule.end();
            showing = false;
            return;
        }
        showing = true;
        String roomID = state.getRoomID();
        capsule.show(() -> {
            Activity activity = ActivityManager.currentResumedActivity();
            if (activity != null) AuditMonitorController.openVideo(activity);
        }, () -> {
            Activity activity = ActivityManager.currentResumedActivity();
            Intent source = monitorSource(roomID);
            if (activity != null && source != null) activity.startActivity(source);
        }, AuditMonitorController::togglePause, null, AuditMonitorController::stop, true);
        capsule.updateStatus(state.getStatus() == AuditMonitorController.Status.CONNECTING ? "正在连接监听"
                : state.getPaused() ? "监听已暂停" : "监听中");
        capsule.updateMicrophoneEnabled(!state.getPaused());
        capsule.updateConnected(state.getStatus() != AuditMonitorController.Status.CONNECTING);
    }
}
