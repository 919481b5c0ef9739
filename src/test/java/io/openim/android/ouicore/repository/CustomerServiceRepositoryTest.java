package io.openim.android.ouicore.repository;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.sdk.OpenIMClient;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SharedStandIn;

/**
 * The reviewer's audit API against the stand-in server: the rules and refusals that the audit tab
 * (AuditTabControlsTest) does not reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class CustomerServiceRepositoryTest {
    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();

    @Before
    public void pointAtServer() throws Exception {
        SharedStandIn.get();
    }

    @After
    public void logout() {
        OpenIMClient.getInstance().logout(null);
    }

    @Test
    public void pinsHangOnlyUnderUsersTheReviewerMarked() {
        // The list's menu offers a pin only under a marked user; the server refuses any other.
        StandInSession.login("reviewer", "review123");
        assertEquals(1002, CustomerServiceRepositoryTest.<Boolean>error(cb -> repository.setAuditPin("1002", "si_1001_1002", true, cb)));
    }

    @Test
    public void presenceFollowsSessionsAndThePlainUserIsRefused() {
        StandInSession.login("reviewer", "review123");
        Map<String, AuditPresenceSnapshot> presence = call(cb -> repository.getAuditRealPresence(
                repository.captureAuditSession(), Arrays.asList("9001"), cb));
        // Online while holding a session here, whatever the seed says.
        assertTrue(presence.get("9001").online);
        OpenIMClient.getInstance().logout(null);
        StandInSession.login("alice", "alice123");
        assertEquals(1002, CustomerServiceRepositoryTest.<CustomerServiceRepository.AuditConversationPage>error(cb -> repository.listAuditConversations("", null, 50, cb)));
        repository.refreshCapabilities();
        await(() -> repository.capabilities.val() != null && !repository.capabilities.val().canAuditMessages());
        assertFalse(repository.auditVisibility.isAuditEnabled());
    }

    private interface Request<T> {
        void send(CustomerServiceRepository.Callback<T> callback);
    }

    private static <T> T call(Request<T> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.send(new CustomerServiceRepository.Callback<T>() {
            @Override public void onSuccess(T value) { result.set(value); }
            @Override public void onError(int code, String message) { result.set(new AssertionError(code + " " + message)); }
        });
        await(() -> result.get() != null);
        if (result.get() instanceof AssertionError) throw (AssertionError) result.get();
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    private static <T> int error(Request<T> request) {
        AtomicReference<Integer> code = new AtomicReference<>();
        request.send(new CustomerServiceRepository.Callback<T>() {
            @Override public void onSuccess(T value) { code.set(0); }
            @Override public void onError(int errorCode, String message) { code.set(errorCode); }
        });
        await(() -> code.get() != null);
        return code.get();
    }
}
