// Stand-in for the app servers' endpoint probe: tells a client which endpoint answered it.
package standin;

import com.alibaba.fastjson2.JSONObject;

import java.nio.charset.StandardCharsets;

final class ProbeArea implements Router.Area {
    @Override
    public void register(Router router) {
        router.get("/.well-known/rallevik/probe", call -> {
            String endpoint = call.requestedHost();
            JSONObject body = new JSONObject();
            body.put("endpoint", endpoint);
            call.setHeader("X-Rallevik-Endpoint", endpoint);
            call.respond(200, "application/json", body.toJSONString().getBytes(StandardCharsets.UTF_8));
        });
    }
}
