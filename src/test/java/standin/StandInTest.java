package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.Security;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stand-in server answers OkHttp over HTTPS inside Robolectric, with the seed's state. */
@RunWith(RobolectricTestRunner.class)
public class StandInTest {
    private StandIn server;
    private final OkHttpClient http = new OkHttpClient();

    @Before
    public void start() throws IOException {
        server = StandIn.start(Paths.get("stubs/seed.json"));
        StandIn.trustAndPoint(server);
    }

    @After
    public void stop() {
        server.stop();
    }

    static JSONObject post(OkHttpClient http, String url, String token, JSONObject body) throws IOException {
        Request.Builder request = new Request.Builder().url(url).header("operationID", "test")
                .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json")));
        if (token != null) request.header("token", token);
        try (Response response = http.newCall(request.build()).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }

    static JSONObject login(OkHttpClient http, String endpoint, String account, String password) throws IOException {
        JSONObject body = new JSONObject();
        body.put("account", account);
        body.put("password", State.md5(password));
        body.put("platform", 2);
        body.put("deviceID", "test-device");
        return post(http, "https://" + endpoint + "/chat/account/login", null, body);
    }

    @Test
    public void loginOverTrustedHttpsIssuesFreshTokens() throws IOException {
        // Robolectric puts Conscrypt first, so OkHttp takes its Conscrypt platform here.
        assertEquals("Conscrypt", Security.getProviders()[0].getName());
        assertEquals(server.endpoint(), System.getProperty(StandIn.SETTING));

        JSONObject first = login(http, server.endpoint(), "alice", "alice123");
        JSONObject again = login(http, server.endpoint(), "13800000001", "alice123");

        assertEquals(0, first.getIntValue("errCode"));
        assertEquals("1001", first.getJSONObject("data").getString("userID"));
        assertEquals("1001", again.getJSONObject("data").getString("userID"));
        assertNotEquals(first.getJSONObject("data").getString("imToken"),
                again.getJSONObject("data").getString("imToken"));
        assertEquals(20001, login(http, server.endpoint(), "alice", "wrong").getIntValue("errCode"));
        assertEquals(20002, login(http, server.endpoint(), "nobody", "alice123").getIntValue("errCode"));
    }

    @Test
    public void logoutEndsTheChatToken() throws IOException {
        String token = login(http, server.endpoint(), "bob", "bob123").getJSONObject("data").getString("chatToken");
        JSONObject query = JSONObject.of("userIDs", new String[]{"1001", "9001", "unknown"});
        String base = "https://" + server.endpoint() + "/chat/";

        JSONObject found = post(http, base + "user/find/full", token, query).getJSONObject("data");
        assertEquals(2, found.getIntValue("total"));
        assertEquals("Reviewer", found.getJSONArray("users").getJSONObject(1).getString("nickname"));

        assertEquals(0, post(http, base + "account/logout", token, new JSONObject()).getIntValue("errCode"));
        JSONObject refused = post(http, base + "user/find/full", token, query);
        assertEquals(1501, refused.getIntValue("errCode"));
        assertTrue(refused.getString("errMsg").contains("TokenInvalid"));
    }
}
