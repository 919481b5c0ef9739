package io.openim.android.ouicore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.AccountRecoveryCoordinator;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.repository.ConversationFolderRepository;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.Message;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.SharedStandIn;
import standin.StandIn;

/**
 * Test steps against the stand-in server: start it, sign in through UserLogic, sign out, wait for
 * its answers, and follow the activity a screen started.
 */
public final class StandInSession {
    private StandInSession() {
    }

    /** A fresh server, and the app signed out of whatever an earlier test left signed in. */
    public static StandIn start() throws Exception {
        StandIn server = SharedStandIn.fresh();
        logout();
        return server;
    }

    public static LoginCertificate login(String account, String password) {
        AtomicReference<LoginCertificate> result = new AtomicReference<>();
        Easy.find(UserLogic.class).login(account, password, new OnBase<LoginCertificate>() {
            @Override
            public void onSuccess(LoginCertificate data) {
                result.set(data);
            }
        });
        await(() -> result.get() != null);
        return result.get();
    }

    /** The sign-out steps: the SDK, the certificate, and the per-account services. */
    public static void logout() {
        OpenIMClient.getInstance().logout(null);
        BaseApp.inst().setLoginCertificate(null);
        AccountRecoveryCoordinator.getInstance().clearSession();
        // Each per-account service drops the account once it looks while nobody is signed in.
        MessageMutationManager.getInstance().applyToMessage(new Message());
        ConversationFolderRepository.getInstance().loadCacheForCurrentUser();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where results are delivered) until done; fails after 30 s. */
    public static void await(BooleanSupplier done) {
        await(done, false);
    }

    /**
     * As await, each turn moving the looper's clock on 10 ms: for code that waits on posted delays
     * or on frames (a pager lays out its pages on them).
     */
    public static void awaitTicking(BooleanSupplier done) {
        await(done, true);
    }

    private static void await(BooleanSupplier done, boolean ticking) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (ticking) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The activity the given one started, created and resumed. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }
}
