package io.openim.android.ouicalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicalling.vm.CallSession;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.utils.CallCameraPreference;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SharedStandIn;
import standin.StandIn;
import standin.State;

/** A customer service account answers a video call with its camera off until it turns it on. */
@RunWith(RobolectricTestRunner.class)
public class CallCameraPolicyTest {
    @After
    public void signOut() {
        CallSession call = CallSession.current();
        if (call != null) call.hangUp();
        OpenIMClient.getInstance().logout(null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCustomerServiceAccountAnswersWithTheCameraOff() throws Exception {
        StandIn server = SharedStandIn.get();
        AtomicReference<LoginCertificate> alice = new AtomicReference<>();
        Easy.find(UserLogic.class).login("alice", "alice123", new OnBase<LoginCertificate>() {
            @Override
            public void onSuccess(LoginCertificate data) {
                alice.set(data);
            }
        });
        await(() -> alice.get() != null);
        CallCameraPreference.updateCustomerServiceStatus(alice.get().userID, true);

        JSONObject bob = post(server, "/chat/account/login", "", new JSONObject().fluentPut("account", "bob")
                .fluentPut("password", State.md5("bob123")).fluentPut("platform", 2));
        post(server, "/api/signal/invite", bob.getString("imToken"), new JSONObject().fluentPut("invitation",
                new JSONObject().fluentPut("inviterUserID", bob.getString("userID"))
                        .fluentPut("inviteeUserIDList", new JSONArray().fluentAdd(alice.get().userID))
                        .fluentPut("mediaType", "video")));
        await(() -> CallSession.current() != null);
        CallActivity screen = Robolectric.buildActivity(CallActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)).setup().get();
        screen.findViewById(R.id.call_accept).performClick();
        CallSession call = CallSession.current();
        await(() -> call.status() == CallSession.Status.CONNECTED);
        // Time for a camera the call would have started (another user's starts within it).
        long settle = System.currentTimeMillis() + 1_000;
        await(() -> System.currentTimeMillis() > settle);
        assertFalse(call.isCameraEnabled() || call.controller().isCameraEnabled());

        screen.findViewById(R.id.call_camera).performClick();
        await(() -> call.isCameraEnabled() && screen.findViewById(R.id.call_camera).isSelected());
    }

    private static JSONObject post(StandIn server, String path, String token, JSONObject body) throws Exception {
        Request request = new Request.Builder().url("https://" + server.endpoint() + path).header("token", token)
                .post(RequestBody.create(body.toJSONString(), MediaType.get("application/json"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JSONObject answer = JSON.parseObject(response.body().string());
            assertEquals(answer.toJSONString(), 0, answer.getIntValue("errCode"));
            return answer.getJSONObject("data");
        }
    }

    /** Runs the main looper until {@code done} or 15 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
