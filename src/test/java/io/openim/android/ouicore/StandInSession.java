package io.openim.android.ouicore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.SharedStandIn;
import standin.StandIn;

/** Test steps against the stand-in server: start it, sign in through UserLogic, sign out. */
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

    /** Runs the main looper (where results are delivered) until done or 30 s pass. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
