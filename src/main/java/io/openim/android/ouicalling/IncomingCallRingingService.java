package io.openim.android.ouicalling;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicalling.vm.CallSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.im.CallTerminalStateStore;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.models.InvitationInfo;
import io.openim.android.sdk.models.SignalingInfo;

/**
 * Rings for an incoming call: a call-category notification (id 880100, channel
 * incoming_call_v5) whose full-screen, accept and reject intents lead to the call screen, and the
 * ringtone, until the call is answered, cancelled or stopped.
 */
public class IncomingCallRingingService extends Service {
    public static final int NOTIFICATION_ID = 880100;
    public static final String CHANNEL_ID = "incoming_call_v5";
    static final String EXTRA_SIGNALING = "call_signaling";
    static final String EXTRA_TITLE = "call_title";
    static final String EXTRA_ACTION = "call_action";
    static final String EXTRA_ROOM_ID = "call_room_id";
    static final String EXTRA_CALL_PUSH_ID = "call_push_id";
    private static final String TAG = "IncomingCallRinging";
    /** Push custom types of call signals. */
    private static final int SIGNAL_INVITE = 200;
    private static final int SIGNAL_ACCEPT = 201;
    private static final int SIGNAL_REJECT = 202;
    private static final int SIGNAL_CANCEL = 203;
    private static final int SIGNAL_HANGUP = 204;

    private static volatile String activeRoomID;
    private Ringtone ringtone;

    /** Starts ringing for an invitation that a CallSession holds. */
    public static void start(Context context, SignalingInfo signalingInfo, String title) {
        start(context, signalingInfo, title, null);
    }

    /** With the push's ID, which is acknowledged once the ringing notification is shown. */
    private static void start(Context context, SignalingInfo signalingInfo, String title, String callPushId) {
        String roomID = roomID(signalingInfo);
        if (TextUtils.isEmpty(roomID)) return;
        activeRoomID = roomID;
        Intent intent = new Intent(context, IncomingCallRingingService.class)
                .putExtra(EXTRA_SIGNALING, JSON.toJSONString(signalingInfo))
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CALL_PUSH_ID, callPushId);
        ContextCompat.startForegroundService(context, intent);
        // In the foreground the call screen opens at once; in the background the notification's
        // full-screen intent opens it.
        if (!Boolean.TRUE.equals(BaseApp.inst().isAppBackground.val())) {
            openCallScreen(context, signalingInfo, "invitation");
        }
    }

    /**
     * A call invitation from a push that the server vouched for; false when it is stale, its
     * room ended, or another call is in progress.
     */
    public static boolean startVerifiedPush(Context context, SignalingInfo signalingInfo, String title,
            String callPushId, Integer ackVersion, Long expiresAt, String recipient, Long expiry) {
        long now = System.currentTimeMillis();
        if ((expiresAt != null && expiresAt <= now) || (expiry != null && expiry > 0 && expiry <= now)) {
            return false;
        }
        String self = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.userID;
        if (!TextUtils.isEmpty(recipient) && !recipient.equals(self)) return false;
        CallSession session = CallSession.receive(context, signalingInfo);
        if (session == null) return false;
        L.i(TAG, "push invitation room=" + session.roomID() + ", callPushId=" + callPushId);
        start(context, session.signalingInfo(), TextUtils.isEmpty(title) ? session.peerName() : title,
                callPushId);
        return true;
    }

    /**
     * A call signal from a push: an invitation rings, any other signal for the ringing room stops
     * it. True when the signal was handled here.
     */
    public static boolean handlePushSignal(Context context, int customType, SignalingInfo signalingInfo,
            String title, boolean background, String callPushId, Integer ackVersion, Long expiresAt) {
        String roomID = roomID(signalingInfo);
        if (TextUtils.isEmpty(roomID)) return false;
        switch (customType) {
            case SIGNAL_INVITE:
                return startVerifiedPush(context, signalingInfo, title, callPushId, ackVersion,
                        expiresAt, null, null);
            case SIGNAL_ACCEPT:
            case SIGNAL_REJECT:
            case SIGNAL_CANCEL:
            case SIGNAL_HANGUP:
                if (customType != SIGNAL_ACCEPT) CallTerminalStateStore.markTerminal(roomID, "push_" + customType);
                boolean ringing = isActiveFor(roomID);
                stop(context, roomID, "push_" + customType);
                return ringing;
            default:
                return false;
        }
    }

    /** Stops ringing for the room (any room when roomId is empty). */
    public static void stop(Context context, String roomId, String reason) {
        String active = activeRoomID;
        if (active == null || (!TextUtils.isEmpty(roomId) && !roomId.equals(active))) return;
        activeRoomID = null;
        L.i(TAG, "stop room=" + active + ", reason=" + reason);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
        context.stopService(new Intent(context, IncomingCallRingingService.class));
    }

    public static boolean isActiveFor(String roomId) {
        return roomId != null && roomId.equals(activeRoomID);
    }

    /** Opens the call screen for an invitation. */
    public static void openCallScreen(Context context, SignalingInfo signalingInfo, String source) {
        if (CallSession.current() == null && signalingInfo != null) CallSession.receive(context, signalingInfo);
        Intent intent = new Intent(context, CallActivity.class)
                .putExtra(EXTRA_ROOM_ID, roomID(signalingInfo))
                .putExtra(EXTRA_ACTION, "open")
                .putExtra("call_source", source)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /** The call screen intent for a notification action ("open", "accept", "reject"). */
    public static Intent buildCallActivityIntent(Context context, Intent source, String action) {
        Intent intent = new Intent(context, CallActivity.class);
        if (source != null && source.getExtras() != null) intent.putExtras(source.getExtras());
        intent.putExtra(EXTRA_ACTION, action);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SignalingInfo signalingInfo = intent == null ? null
                : JSON.parseObject(intent.getStringExtra(EXTRA_SIGNALING), SignalingInfo.class);
        String roomID = roomID(signalingInfo);
        if (TextUtils.isEmpty(roomID) || !roomID.equals(activeRoomID)) {
            startForeground(NOTIFICATION_ID, notification(roomID, "", false));
            stopSelf();
            return START_NOT_STICKY;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        startForeground(NOTIFICATION_ID, notification(roomID, TextUtils.isEmpty(title)
                ? inviter(signalingInfo) : title, isVideo(signalingInfo)));
        CallPushAckReporter.reportDisplayed(this, intent.getStringExtra(EXTRA_CALL_PUSH_ID));
        ring();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (ringtone != null) ringtone.stop();
        ringtone = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification notification(String roomID, String title, boolean video) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.call_incoming_channel), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_call_incoming)
                .setContentTitle(title)
                .setContentText(getString(video ? R.string.call_incoming_video : R.string.call_incoming_audio))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setFullScreenIntent(action(roomID, "open", 0), true)
                .setContentIntent(action(roomID, "open", 0))
                .addAction(0, getString(R.string.call_reject), action(roomID, "reject", 1))
                .addAction(0, getString(R.string.call_accept), action(roomID, "accept", 2))
                .build();
    }

    private PendingIntent action(String roomID, String action, int requestCode) {
        Intent intent = new Intent(this, IncomingCallActionActivity.class)
                .putExtra(EXTRA_ACTION, action)
                .putExtra(EXTRA_ROOM_ID, roomID)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void ring() {
        if (ringtone != null) return;
        try {
            ringtone = RingtoneManager.getRingtone(this,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            if (ringtone == null) return;
            ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
            ringtone.play();
        } catch (RuntimeException e) {
            L.w(TAG, "ringtone unavailable: " + e.getMessage());
            ringtone = null;
        }
    }

    private static String roomID(SignalingInfo signalingInfo) {
        return signalingInfo == null || signalingInfo.getInvitation() == null
                ? null : signalingInfo.getInvitation().getRoomID();
    }

    private static String inviter(SignalingInfo signalingInfo) {
        InvitationInfo invitation = signalingInfo.getInvitation();
        return invitation.getInviterUserID() == null ? "" : invitation.getInviterUserID();
    }

    private static boolean isVideo(SignalingInfo signalingInfo) {
        return "video".equals(signalingInfo.getInvitation().getMediaType());
    }
}
