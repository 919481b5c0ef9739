package io.openim.android.ouicalling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import io.openim.android.ouicore.im.CallPushAckPolicy;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * TEMP (push issue): the members of the native ringing service that the push router calls, so the
 * router compiles and a call push rings: an invitation posts the incoming-call notification
 * (id 880100, category CALL, channel incoming_call_v5) and reports it displayed; any later signal
 * of the room stops it. The calls issue writes the real service; this file gives way to theirs.
 */
public final class IncomingCallRingingService {
    private static final String TAG = "IncomingCallRinging";
    private static final int NOTIFICATION_ID = 880100;
    private static final String CHANNEL_ID = "incoming_call_v5";
    private static volatile String activeRoomId;

    private IncomingCallRingingService() {
    }

    public static boolean startVerifiedPush(Context context, SignalingInfo signalingInfo,
            String title, String callPushId, Integer ackVersion, Long expiresAt, String recipient,
            Long pushExpiry) {
        return handlePushSignal(context, 200, signalingInfo, title, true, callPushId, ackVersion,
                expiresAt);
    }

    /** Rings for an invitation; stops ringing for the room on any other signal. */
    public static boolean handlePushSignal(Context context, int customType,
            SignalingInfo signalingInfo, String title, boolean background, String callPushId,
            Integer ackVersion, Long expiresAt) {
        String roomId = signalingInfo == null || signalingInfo.getInvitation() == null
                ? null : signalingInfo.getInvitation().getRoomID();
        if (roomId == null || roomId.isEmpty()) return false;
        if (customType != 200) {
            stop(context, roomId, "signal_" + customType);
            return true;
        }
        if (!background) return false;
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Calls",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
        activeRoomId = roomId;
        L.i(TAG, "ringing roomID=" + roomId);
        if (CallPushAckPolicy.shouldAcknowledge(ackVersion == null ? 0 : ackVersion, callPushId,
                expiresAt == null ? 0L : expiresAt, System.currentTimeMillis())) {
            CallPushAckReporter.reportDisplayed(context, callPushId);
        }
        return true;
    }

    public static void stop(Context context, String roomId, String reason) {
        if (roomId == null || !roomId.equals(activeRoomId)) return;
        activeRoomId = null;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(NOTIFICATION_ID);
        L.i(TAG, "stopped roomID=" + roomId + " reason=" + reason);
    }

    public static void openCallScreen(Context context, SignalingInfo signalingInfo, String source) {
        L.i(TAG, "call screen requested source=" + source);
    }

    public static boolean isActiveFor(String roomId) {
        return roomId != null && roomId.equals(activeRoomId);
    }
}
