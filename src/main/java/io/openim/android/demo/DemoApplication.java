package io.openim.android.demo;

import com.alibaba.android.arouter.launcher.ARouter;
import com.vanniktech.emoji.EmojiManager;

import io.openim.android.demo.announcement.AndroidAnnouncementController;
import io.openim.android.demo.emoji.PrimaryEmojiProvider;
import io.openim.android.demo.feedback.FeedbackEvidence;
import io.openim.android.ouicalling.CallingRouteGroup;
import io.openim.android.ouicore.base.BaseApp;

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
    }
}
