package io.openim.android.ouicore.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicLong;

import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.vm.UserLogic;

/**
 * The application base: its instance, the signed-in user's certificate, whether the app is in the
 * background, and the generation that message presentation checks against.
 */
public class BaseApp extends Application {
    private static BaseApp instance;

    /** The signed-in session, or null; set by login, cache restore and logout. */
    public LoginCertificate loginCertificate;
    /** True while no activity of the app is started. */
    public final State<Boolean> isAppBackground = new State<>(true);
    /** Unread count of the conversations the user can see (the messages tab badge). */
    public final State<Integer> visibleConversationUnreadCount = new State<>(0);
    public final MessagePresentation messagePresentation = new MessagePresentation();

    private int startedActivities;

    /** May be null before {@link #onCreate()}. */
    public static BaseApp inst() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(lifecycle);
        AppEndpoints.initialize(this);
        Easy.installVM(UserLogic.class);
    }

    public void setLoginCertificate(LoginCertificate loginCertificate) {
        this.loginCertificate = loginCertificate;
        messagePresentation.changed();
    }

    /**
     * A generation that changes whenever the account or the foreground state changes: work that
     * took a snapshot presents its message only while {@link #isCurrent} still holds.
     */
    public final class MessagePresentation {
        private final AtomicLong generation = new AtomicLong();

        public long snapshot() {
            return generation.get();
        }

        public boolean isCurrent(long snapshot) {
            return generation.get() == snapshot;
        }

        public boolean isForeground() {
            return !Boolean.TRUE.equals(isAppBackground.val());
        }

        void changed() {
            generation.incrementAndGet();
        }
    }

    private final ActivityLifecycleCallbacks lifecycle = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle state) {
            ActivityManager.push(activity);
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            if (startedActivities++ == 0) {
                isAppBackground.setValue(false);
                messagePresentation.changed();
                RecoveryTrace.record("app_foreground", "lifecycle", 0);
                AppEndpoints.onForeground();
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            ActivityManager.resumed(activity);
            OngoingCallCapsuleManager.getInstance().attachActivity(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            ActivityManager.paused(activity);
            OngoingCallCapsuleManager.getInstance().pauseActivity(activity);
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
            if (startedActivities > 0 && --startedActivities == 0) {
                isAppBackground.setValue(true);
                messagePresentation.changed();
                RecoveryTrace.record("app_background", "lifecycle", 0);
            }
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
            ActivityManager.remove(activity);
            OngoingCallCapsuleManager.getInstance().destroyActivity(activity);
        }
    };
}
