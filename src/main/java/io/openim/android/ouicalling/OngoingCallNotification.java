package io.openim.android.ouicalling;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.openim.android.ouicalling.vm.CallSession;

/**
 * The notification of a connected call (layout notification_ongoing_call: peer, status and the
 * running duration); tapping it returns to the call screen.
 */
final class OngoingCallNotification {
    static final int NOTIFICATION_ID = 880101;
    private static final String CHANNEL_ID = "ongoing_call";

    private OngoingCallNotification() {
    }

    /** Posts or updates the notification while the call is connected, removes it otherwise. */
    static void update(Context context, CallSession session) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        if (session == null || session.status() != CallSession.Status.CONNECTED) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.call_ongoing_channel), NotificationManager.IMPORTANCE_LOW));
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_ongoing_call);
        views.setTextViewText(R.id.call_notice_name, session.peerName());
        views.setTextViewText(R.id.call_notice_text, context.getString(session.networkWarning() > 0
                ? R.string.call_network_weak : R.string.call_status_connected));
        views.setChronometer(R.id.call_notice_duration, session.connectedAt(), null, true);
        PendingIntent open = PendingIntent.getActivity(context, 3,
                new Intent(context, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setCustomContentView(views)
                .setContentIntent(open)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build());
    }
}
