package io.openim.android.demo.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.openim.android.demo.services.AndroidFcmPolicy;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of reading push payloads and of taking FCM pushes. */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Test
    public void anFcmCallMapReadsAsTheCallItCarries() {
        Map<String, String> data = new HashMap<>();
        data.put("kind", "call");
        data.put("customType", "203");
        data.put("callPushExpiresAt", "1700000000000");
        data.put("data", "{\"roomID\":\"r1\",\"inviterUserID\":\"1002\",\"inviteeUserIDList\":[\"1001\"],"
                + "\"mediaType\":\"video\",\"reason\":\"timeout\"}");
        PushPayloadParser.ParsedPayload parsed =
                PushPayloadParser.parse(FcmPayloadNormalizer.normalize(data));
        assertEquals(Integer.valueOf(203), parsed.customType);
        assertEquals("r1", parsed.signalingInfo.getInvitation().getRoomID());
        assertEquals("video", parsed.signalingInfo.getInvitation().getMediaType());
        assertEquals(Long.valueOf(1700000000000L), parsed.callPushExpiresAt);
        assertEquals("timeout", parsed.callReason);
        // The caller's chat is the one a tap opens.
        assertEquals("1002", parsed.userId);
    }

    @Test
    public void aGroupMessageOpensItsGroupAndAWrappedPayloadReadsTheSame() {
        String message = "{\"message\":{\"clientMsgID\":\"c1\",\"sendID\":\"1002\",\"groupID\":\"2001\","
                + "\"sessionType\":3,\"senderNickname\":\"Bob\"}}";
        PushPayloadParser.ParsedPayload parsed =
                PushPayloadParser.parse("{\"payload\":" + com.alibaba.fastjson2.JSON.toJSONString(message) + "}");
        assertEquals("2001", parsed.groupId);
        assertNull(parsed.userId);
        assertEquals("Bob", parsed.title);
        assertNull(parsed.signalingInfo);
        assertNull(PushPayloadParser.parse("not json"));
    }

    @Test
    public void fcmTakesOnlyUnexpiredPushesForTheUserAndOnVendorPhonesOnlyCalls() {
        long now = 1_000_000L;
        Map<String, String> message = new HashMap<>();
        message.put("recipient", "1001");
        message.put("kind", "message");
        assertTrue(AndroidFcmPolicy.accepts(message, "1001", "google", now));
        assertFalse(AndroidFcmPolicy.accepts(message, "1002", "google", now));
        assertFalse(AndroidFcmPolicy.accepts(message, "1001", "Xiaomi", now));
        message.put("expiresAt", String.valueOf(now));
        assertFalse(AndroidFcmPolicy.accepts(message, "1001", "google", now));

        Map<String, String> call = new HashMap<>();
        call.put("recipient", "1001");
        call.put("kind", "call");
        assertTrue(AndroidFcmPolicy.accepts(call, "1001", "Xiaomi", now));
        assertFalse(AndroidFcmPolicy.acceptsCallMedia("google", 200, null));
        assertTrue(AndroidFcmPolicy.acceptsCallMedia("google", 204, null));
    }
}
