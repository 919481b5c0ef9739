package io.openim.android.ouicore.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SharedStandIn;

/** The reviewer's audit API against the stand-in server and its seeded audit data. */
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
    public void reviewerGetsCapabilitiesAndTheSeededListNewestFirst() {
        login("reviewer", "review123");
        repository.refreshCapabilities();
        await(() -> repository.capabilities.val() != null);
        assertTrue(repository.capabilities.val().canAuditMessages());
        assertTrue(repository.auditVisibility.isAuditEnabled());
        CustomerServiceRepository.AuditConversationPage page = call(cb ->
                repository.listAuditConversations("", null, 2, cb));
        assertEquals(Arrays.asList("si_1004_1005", "si_1003_1004"), ids(page));
        assertTrue(page.hasMore);
        assertEquals("Dave", page.profiles.get("1004").nickname);
        CustomerServiceRepository.AuditConversationPage rest = call(cb ->
                repository.listAuditConversations("", page.nextCursor, 10, cb));
        assertEquals(Arrays.asList("si_1002_1005", "si_1001_1003", "si_1001_1002"), ids(rest));
        assertFalse(rest.hasMore);
        // A keyword finds message text; a user ID filter keeps that user's conversations.
        assertEquals(Arrays.asList("si_1003_1004"), ids(call(cb ->
                repository.searchAuditConversations("transfer", null, 50, cb))));
        assertEquals(Arrays.asList("si_1001_1003", "si_1001_1002"), ids(call(cb ->
                repository.listAuditConversations("1001", null, 50, cb))));
        assertEquals(Arrays.asList("si_1003_1004"), ids(call(cb ->
                repository.listGroupedAuditConversations("intercepting", "", false, null, 50, cb))));
    }

    @Test
    public void markAndPinChangeWhatTheListShows() {
        login("reviewer", "review123");
        CustomerServiceRepository.AuditConversationMarkResult mark = call(cb ->
                repository.setAuditConversationMark("si_1001_1002", "1001", "1002", true, cb));
        assertTrue(mark.marked);
        assertEquals(Arrays.asList("si_1001_1002"), ids(call(cb ->
                repository.listMarkedAuditConversations(null, 50, "mine", cb))));
        // Pins hang under a user the reviewer marked: 1001 is, 1002 is not.
        assertEquals(Boolean.TRUE, CustomerServiceRepositoryTest.<Boolean>call(cb -> repository.setAuditPin("1001", "si_1001_1002", true, cb)));
        assertEquals(1002, CustomerServiceRepositoryTest.<Boolean>error(cb -> repository.setAuditPin("1002", "si_1001_1002", true, cb)));
        CustomerServiceRepository.AuditConversationPage page = call(cb ->
                repository.listAuditConversations("1002", null, 50, cb));
        assertEquals(Arrays.asList("si_1002_1005", "si_1001_1002"), ids(page));
        assertEquals(Arrays.asList("1001"), page.conversations.get(1).pinnedForUserIDs);
        assertTrue(page.conversations.get(1).marked);
    }

    @Test
    public void presenceFollowsSessionsAndThePlainUserIsRefused() {
        login("reviewer", "review123");
        Map<String, AuditPresenceSnapshot> presence = call(cb -> repository.getAuditRealPresence(
                repository.captureAuditSession(), Arrays.asList("9001", "1003", "1004"), cb));
        assertTrue(presence.get("9001").online);
        assertTrue(presence.get("1003").online);
        assertFalse(presence.get("1004").online);
        OpenIMClient.getInstance().logout(null);
        login("alice", "alice123");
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

    private static java.util.List<String> ids(CustomerServiceRepository.AuditConversationPage page) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (CustomerServiceRepository.AuditConversation conversation : page.conversations) ids.add(conversation.conversationID);
        return ids;
    }

    private static void login(String account, String password) {
        AtomicReference<LoginCertificate> result = new AtomicReference<>();
        Easy.find(UserLogic.class).login(account, password, new OnBase<LoginCertificate>() {
            @Override
            public void onSuccess(LoginCertificate data) {
                result.set(data);
            }
        });
        await(() -> result.get() != null);
    }

    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
