package io.openim.android.ouicore;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.SharedStandIn;
import standin.StandIn;

/** The app's core against the stand-in server, pointed at it through the setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class StandInCoreTest {
    private static StandIn server;

    @Before
    public void pointAtServer() throws Exception {
        server = SharedStandIn.get();
    }

    @After
    public void logout() {
        OpenIMClient.getInstance().logout(null);
    }

    @Test
    public void endpointsSelectTheStandInThroughTheSetting() throws Exception {
        assertEquals(server.endpoint(), AppEndpoints.ensure());
        assertEquals("https://" + server.endpoint() + "/chat/", Constants.getChatTokenUrl());
    }

    @Test
    public void requestThroughNReachesTheServerAndItsAnswerComesBack() {
        try {
            N.API(NiService.class).CommNI(Constants.getChatTokenUrl() + "user/find/full", "no-such-token",
                    new Parameter().add("userIDs", Collections.singletonList("1001")).buildJsonBody())
                .map(OneselfService.turn(HashMap.class))
                .blockingFirst();
            fail("an unknown token is refused");
        } catch (RuntimeException e) {
            RXRetrofitException refusal = (RXRetrofitException) e.getCause();
            assertEquals(1501, refusal.errCode);
            assertEquals("TokenInvalid", refusal.getMessage());
        }
    }

    @Test
    public void loginYieldsTheUsersCertificate() {
        AtomicReference<LoginCertificate> result = new AtomicReference<>();
        UserLogic userLogic = Easy.find(UserLogic.class);
        userLogic.login("alice", "alice123", new OnBase<LoginCertificate>() {
            @Override
            public void onSuccess(LoginCertificate data) {
                result.set(data);
            }
        });
        await(() -> result.get() != null);
        LoginCertificate certificate = result.get();
        assertEquals("1001", certificate.userID);
        assertEquals("Alice", certificate.nickname);
        assertFalse(certificate.imToken.isEmpty());
        assertSame(certificate, BaseApp.inst().loginCertificate);
        assertEquals(certificate.chatToken, LoginCertificate.getCache(BaseApp.inst()).chatToken);
        assertTrue(IMUtil.isLogged());
        assertTrue(userLogic.isCacheUser());
        assertEquals(UserLogic.LoginStatus.SUCCEED, userLogic.loginStatus.val());
        // A chat API call without a token of its own is sent with the signed-in user's token.
        HashMap<?, ?> found = N.API(NiService.class).CommNI(Constants.getChatTokenUrl() + "user/find/full",
                null, new Parameter().add("userIDs", Collections.singletonList("1001")).buildJsonBody())
            .map(OneselfService.turn(HashMap.class))
            .blockingFirst();
        assertEquals(1, ((java.util.List<?>) found.get("users")).size());
    }

    @Test
    public void wrongPasswordGivesTheServersError() {
        AtomicReference<String> error = new AtomicReference<>();
        UserLogic userLogic = Easy.find(UserLogic.class);
        userLogic.login("alice", "wrong-password", new OnBase<LoginCertificate>() {
            @Override
            public void onError(int code, String message) {
                error.set(code + " " + message);
            }
        });
        await(() -> error.get() != null);
        assertEquals("20001 PasswordError", error.get());
        assertEquals(UserLogic.LoginStatus.FAIL, userLogic.loginStatus.val());
        assertNull(BaseApp.inst().loginCertificate);
    }
}
