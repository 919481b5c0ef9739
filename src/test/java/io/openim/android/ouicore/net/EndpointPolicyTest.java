package io.openim.android.ouicore.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Which URLs are moved onto the selected host, and what a probe must answer. */
public class EndpointPolicyTest {
    @After
    public void clearSetting() {
        System.clearProperty(EndpointPolicy.SETTING);
    }

    @Test
    public void settingReplacesTheProductionHostsAndTakesTheirUrls() {
        assertEquals("www.relay1.example", EndpointPolicy.candidates().get(0));
        System.setProperty(EndpointPolicy.SETTING, "127.0.0.1:18443");
        assertEquals(java.util.Collections.singletonList("127.0.0.1:18443"), EndpointPolicy.candidates());
        assertFalse(EndpointPolicy.allowedHost("www.relay1.example"));
        // A production API URL and asset URL move onto the stand-in, port included.
        assertEquals("https://127.0.0.1:18443/chat/account/login?x=1", EndpointPolicy.rewrite(
                "https://www.relay1.example/chat/account/login?x=1", "127.0.0.1:18443", false));
        assertEquals("https://127.0.0.1:18443/object/a.png", EndpointPolicy.rewrite(
                "https://www.relay2.example/object/a.png", "127.0.0.1:18443", true));
        // Other hosts, plain HTTP, non-API paths and hosts outside the policy stay as they are.
        String foreign = "https://restapi.amap.com/chat/x";
        assertEquals(foreign, EndpointPolicy.rewrite(foreign, "127.0.0.1:18443", false));
        String plain = "http://www.relay1.example/chat/x";
        assertEquals(plain, EndpointPolicy.rewrite(plain, "127.0.0.1:18443", false));
        assertFalse(EndpointPolicy.routed("https://www.relay1.example/object/a.png", false));
        String api = "https://www.relay1.example/chat/x";
        assertEquals(api, EndpointPolicy.rewrite(api, "www.relay1.example", false));
        assertTrue(EndpointPolicy.isBusinessChatBase("https://127.0.0.1:18443/chat/"));
    }

    @Test
    public void probeMustNameTheProbedHostInHeaderAndBody() {
        String host = "www.relay1.example";
        String body = "{\"endpoint\":\"www.relay1.example\"}";
        assertTrue(EndpointPolicy.validProbe(host, 200, host, body));
        assertFalse(EndpointPolicy.validProbe(host, 200, "www.relay2.example", body));
        assertFalse(EndpointPolicy.validProbe(host, 200, host, "{\"endpoint\":\"proxy\"}"));
        assertFalse(EndpointPolicy.validProbe(host, 503, host, body));
    }
}
