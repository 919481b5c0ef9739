package io.openim.android.demo;

import com.alibaba.android.arouter.launcher.ARouter;
import com.vanniktech.emoji.EmojiManager;

import io.openim.android.demo.announcement.AndroidAnnouncementController;
import io.openim.android.demo.emoji.PrimaryEmojiProvider;
import io.openim.android.demo.feedback.FeedbackEvidence;
import io.openim.android.demo.push.AppIconBadgeHelper;
import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.demo.services.CallingPushAckHelper;
import io.openim.android.demo.services.MessagePushPresentationHelper;
import io.openim.android.demo.services.VendorPushHelper;
import io.openim.android.ouicalling.CallingRouteGroup;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.im.MessagePushPresentationReporter;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.vm.UserLogic;

/** The application: the shared core's start-up, then this app's own wiring. */
public class DemoApplication extends BaseApp {
    @Override
    public void onCreate() {
        super.onCreate();
        FeedbackEvidence.install(this);
        EmojiManager.install(new PrimaryEmojiProvider());
        ARouter.init(this);
        // Routes are found by scanning the APK's dex, which a JVM host has none of: the calling
        // group is added directly, and the provider started so that it hears call signals.
        ARouter.getInstance().addRouteGroup(new CallingRouteGroup());
        ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
        AndroidAnnouncementController.install(this);
        installPushDelivery();
    }

    /**
     * Push delivery: the call and presentation hooks of the core, notification channels, the
     * launcher badge, background delivery and the vendor push token, kept in step with login,
     * the IM connection and the app's foreground state.
     */
    private void installPushDelivery() {
        CallInvitationStatusVerifier.setHandler(CallingPushAckHelper::verifyInvitationStatus);
        CallPushAckReporter.setHandler(CallingPushAckHelper::acknowledgeDisplayedCall);
        MessagePushPresentationReporter.setHandler(new MessagePushPresentationReporter.Handler() {
            @Override
            public void acknowledgeForegroundMessage(android.content.Context context,
                    io.openim.android.sdk.models.Message message) {
                MessagePushPresentationHelper.acknowledgeForegroundMessage(context, message);
            }

            @Override
            public boolean shouldSuppressBackgroundLocalNotification(android.content.Context context) {
                return MessagePushPresentationHelper.shouldSuppressBackgroundLocalNotification(context);
            }
        });
        NotificationUtil.ensureChannelsCreated();
        AppIconBadgeHelper.initialize(this);
        BackgroundDeliveryCoordinator.initialize(this);
        VendorPushHelper.initialize(this);
        UserLogic userLogic = Easy.find(UserLogic.class);
        userLogic.loginStatus.observeForever(status -> {
            if (status != UserLogic.LoginStatus.SUCCEED) return;
            AppIconBadgeHelper.accountChanged(this);
            VendorPushHelper.sync(this);
        });
        userLogic.connectStatus.observeForever(status -> {
            if (status == UserLogic.ConnectStatus.CONNECTING) BackgroundDeliveryCoordinator.onSdkConnecting();
            else if (status == UserLogic.ConnectStatus.CONNECTED) BackgroundDeliveryCoordinator.onSdkConnected();
            else if (status == UserLogic.ConnectStatus.CONNECT_ERR) BackgroundDeliveryCoordinator.onSdkDisconnected();
        });
        isAppBackground.observeForever(background -> {
            if (Boolean.TRUE.equals(background)) {
                BackgroundDeliveryCoordinator.onBackground(this);
                MessagePushPresentationHelper.onBackground(this);
            } else {
                BackgroundDeliveryCoordinator.onForeground(this);
                MessagePushPresentationHelper.onForeground(this);
                AppIconBadgeHelper.foreground();
            }
        });
    }
}
