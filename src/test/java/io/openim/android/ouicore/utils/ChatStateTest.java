package io.openim.android.ouicore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Per-account call camera choice and the private chat on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class ChatStateTest {
    /** Customer service accounts start with the camera off; each account keeps its own choice. */
    @Test
    public void cameraPolicyFollowsTheAccountsRole() {
        AtomicInteger changes = new AtomicInteger();
        CallCameraPreference.addListener(changes::incrementAndGet);
        signIn("1001");
        assertFalse(CallCameraPreference.isCurrentRoleKnown());
        assertTrue(CallCameraPreference.isCameraAllowedForCurrentUser());
        CallCameraPreference.updateCustomerServiceStatus("1001", true);
        assertTrue(CallCameraPreference.isCurrentUserCustomerService());
        assertFalse(CallCameraPreference.isCameraAllowedForCurrentUser());
        CallCameraPreference.setCameraAllowedForCurrentUser(true);
        assertTrue(CallCameraPreference.isCameraAllowedForCurrentUser());
        assertEquals(2, changes.get());

        signIn("1002");
        assertFalse(CallCameraPreference.isCurrentUserCustomerService());
        assertTrue(CallCameraPreference.isCameraAllowedForCurrentUser());
        BaseApp.inst().loginCertificate = null;
        assertFalse(CallCameraPreference.isCameraAllowedForCurrentUser());
    }

    /** A late leave from an earlier chat screen does not clear the newer one. */
    @Test
    public void onlyTheLatestChatScreenLeaves() {
        Object first = new Object();
        Object second = new Object();
        ActivePrivateChatTracker.enter(first, "1002");
        ActivePrivateChatTracker.enter(second, "1003");
        ActivePrivateChatTracker.leave(first);
        assertTrue(ActivePrivateChatTracker.isShowingPeer("1003"));
        assertFalse(ActivePrivateChatTracker.isShowingPeer("1002"));
        ActivePrivateChatTracker.leave(second);
        assertEquals("", ActivePrivateChatTracker.currentPeerUserId());
    }

    private static void signIn(String userID) {
        LoginCertificate certificate = new LoginCertificate();
        certificate.userID = userID;
        BaseApp.inst().loginCertificate = certificate;
    }
}
