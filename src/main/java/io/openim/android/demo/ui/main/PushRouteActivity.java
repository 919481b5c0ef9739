/*
 * Trampoline activity that takes a push-notification launch and forwards it to the right entry
 * screen. It records any notification route first, then reads the target peer and group from
 * either the decoded message route or the plain extras. It chooses MainActivity when a cached user
 * exists and SplashActivity otherwise, and finishes itself without an animation.
 */
package io.openim.android.demo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.demo.SplashActivity;
import io.openim.android.demo.push.AuditNotificationRoute;
import io.openim.android.demo.push.NotificationRouteStore;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.MessageNotificationRoute;
import io.openim.android.ouicore.vm.UserLogic;

public class PushRouteActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AuditNotificationRoute.capture(this, getIntent());

        String targetId = getIntent().getStringExtra("Id");
        String groupId = getIntent().getStringExtra("group_id");
        String searchMessage = getIntent().getStringExtra("search_message");
        MessageNotificationRoute messageRoute = MessageNotificationRoute.decode(
                getIntent().getStringExtra("aiyu_push"));
        // A launch counts as coming from a notification only if the decoded route exists or a peer
        // or group extra is non-empty. The search message on its own does not count.
        boolean fromNotification = messageRoute != null
                || !TextUtils.isEmpty(targetId) || !TextUtils.isEmpty(groupId);
        if (messageRoute != null) {
            // The message route supersedes the plain peer/group extras and is persisted for later.
            NotificationRouteStore.saveMessageRoute(this, messageRoute, searchMessage);
            targetId = messageRoute.peerUserID();
            groupId = messageRoute.groupID;
        } else if (fromNotification) {
            NotificationRouteStore.saveChatRoute(this, targetId, groupId, searchMessage);
        } else {
            // A plain launch with no target drops any stored chat route, so an older notification
            // is not replayed later.
            NotificationRouteStore.discardPendingChatRoute(this);
        }
        boolean isCacheUser = false;
        // Any exception from the lookup is swallowed and leaves isCacheUser false. The launch then
        // falls back to the splash screen instead of crashing.
        try {
            UserLogic userLogic = Easy.find(UserLogic.class);
            isCacheUser = userLogic != null && userLogic.isCacheUser();
        } catch (Exception ignored) {
        }

        Intent intent = new Intent(this, isCacheUser ? MainActivity.class : SplashActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing instance of the target and removes
        // the activities above it. NEW_TASK is included alongside them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The target extras are forwarded only for notification launches with non-empty values, so
        // a plain launch never carries stale ids.
        if (fromNotification && !TextUtils.isEmpty(targetId)) {
            intent.putExtra("Id", targetId);
        }
        if (fromNotification && !TextUtils.isEmpty(groupId)) {
            intent.putExtra("group_id", groupId);
        }
        intent.putExtra("from_notification", fromNotification);
        intent.putExtra("return_to_conversation_list", true);
        if (fromNotification && !TextUtils.isEmpty(searchMessage)) {
            intent.putExtra("search_message", searchMessage);
        }
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }
}
