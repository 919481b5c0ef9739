package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.LoginStatus;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.models.InitConfig;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SearchParams;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.UserInfo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import open_im_sdk.Open_im_sdk;
import open_im_sdk_callback.Base;

/** The IM SDK stand-in logs in by checking its token with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class OpenIMClientStandInTest {
    private StandIn server;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final OpenIMClient client = OpenIMClient.getInstance();

    @Before
    public void start() throws IOException {
        server = StandIn.start(Paths.get("stubs/seed.json"));
        StandIn.trustAndPoint(server);
        String host = server.endpoint();
        client.initSDK(RuntimeEnvironment.getApplication(),
                new InitConfig("https://" + host + "/api", "wss://" + host + "/msg_gateway", "/tmp"),
                new OnConnListener() {
                    @Override
                    public void onConnecting() {
                        record("connecting");
                    }

                    @Override
                    public void onConnectSuccess() {
                        record("connected");
                    }

                    @Override
                    public void onConnectFailed(int errCode, String errMsg) {
                        record("failed " + errCode);
                    }
                });
    }

    @After
    public void stop() {
        client.logout(null);
        server.stop();
    }

    private void record(String event) {
        events.add((Looper.myLooper() == Looper.getMainLooper() ? "main: " : "other: ") + event);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private OnBase<String> recorder(String name) {
        return new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                record(name + " error " + code);
            }

            @Override
            public void onSuccess(String data) {
                record(name + " ok" + data);
            }
        };
    }

    @Test
    public void loginWithIssuedTokenConnectsAndReadsSelf() throws Exception {
        JSONObject tokens = StandInTest.login(new OkHttpClient(), server.endpoint(), "alice", "alice123")
                .getJSONObject("data");
        client.login(recorder("login"), "1001", tokens.getString("imToken"));
        await(() -> events.contains("main: connected"));
        assertEquals(List.of("main: connecting", "main: login ok", "main: connected"), events);
        assertEquals(LoginStatus.LOGGED, client.getLoginStatus());

        UserInfo[] self = new UserInfo[1];
        client.userInfoManager.getSelfUserInfo(new OnBase<UserInfo>() {
            @Override
            public void onSuccess(UserInfo data) {
                self[0] = data;
            }
        });
        await(() -> self[0] != null);
        assertEquals("Alice", self[0].getNickname());
    }

    @Test
    public void messageSyncFillsTheLocalStore() throws Exception {
        JSONObject tokens = StandInTest.login(new OkHttpClient(), server.endpoint(), "bob", "bob123")
                .getJSONObject("data");
        client.login(recorder("login"), "1002", tokens.getString("imToken"));
        await(() -> events.contains("main: connected"));
        Open_im_sdk.retryMessageSync(new Base() {
            @Override
            public void onError(int errCode, String errMsg) {
                record("sync error " + errCode);
            }

            @Override
            public void onSuccess(String data) {
                record("sync ok");
            }
        }, "test-sync");
        await(() -> events.contains("other: sync ok"));

        SearchParams params = new SearchParams();
        params.setConversationID("si_1001_1002");
        params.setClientMsgIDList(List.of("c-1001-1", "c-missing"));
        SearchResult[] result = new SearchResult[1];
        client.messageManager.findMessageList(new OnBase<SearchResult>() {
            @Override
            public void onSuccess(SearchResult data) {
                result[0] = data;
            }
        }, List.of(params));
        await(() -> result[0] != null);
        assertEquals(1, result[0].getTotalCount());
        Message found = result[0].getFindResultItems().get(0).getMessageList().get(0);
        assertEquals("Hi Bob", found.getTextElem().getContent());
        assertEquals("Alice", found.getSenderNickname());

        client.messageManager.deleteMessageFromLocalStorage("si_1001_1002", "c-1001-1", recorder("delete"));
        client.messageManager.deleteMessageFromLocalStorage("si_1001_1002", "c-1001-1", recorder("delete"));
        await(() -> events.size() == 6);
        assertEquals(List.of("main: delete ok", "main: delete error 1004"), events.subList(4, 6));
    }

    @Test
    public void loginWithUnknownTokenFails() throws Exception {
        client.login(recorder("login"), "1001", "not-a-token");
        await(() -> events.size() == 3);
        assertEquals(List.of("main: connecting", "main: login error 1501", "main: failed 1501"), events);
        assertEquals(LoginStatus.LOGGED_OUT, client.getLoginStatus());
        assertEquals("", client.getLoginUserID());
    }
}
