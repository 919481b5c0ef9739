// Stand-in for the app servers: routes each request by method and path to the handler that an area
// (one small class per API area) registered, and wraps JSON answers in the servers' envelope.
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONWriter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Router {
    /** One API area: registers its routes. */
    public interface Area {
        void register(Router router);
    }

    /** Answers a JSON API call with the envelope's data, or throws an {@link ApiError}. */
    public interface JsonRoute {
        Object answer(Call call);
    }

    /** Writes its own answer (files, probes). */
    public interface RawRoute {
        void serve(Call call) throws IOException;
    }

    private final Map<String, RawRoute> exact = new LinkedHashMap<>();
    private final Map<String, RawRoute> prefixes = new LinkedHashMap<>();
    volatile State state;

    Router(State state) {
        this.state = state;
    }

    /** A POST route answering in the envelope {"errCode","errMsg","errDlt","data"}. */
    public void post(String path, JsonRoute route) {
        exact.put("POST " + path, call -> envelope(call, route));
    }

    /** A GET route answering in the same envelope as {@link #post}. */
    public void getJson(String path, JsonRoute route) {
        exact.put("GET " + path, call -> envelope(call, route));
    }

    public void get(String path, RawRoute route) {
        exact.put("GET " + path, route);
    }

    /** A route for every path under {@code prefix} (which ends with '/'). */
    public void under(String method, String prefix, RawRoute route) {
        prefixes.put(method + " " + prefix, route);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call(exchange, state);
            RawRoute route = exact.get(call.method + " " + call.path);
            if (route == null) {
                for (Map.Entry<String, RawRoute> entry : prefixes.entrySet()) {
                    if ((call.method + " " + call.path).startsWith(entry.getKey())) {
                        route = entry.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                call.respond(404, "text/plain", ("no route " + call.method + " " + call.path)
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            route.serve(call);
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] text = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(500, text.length);
            exchange.getResponseBody().write(text);
        } finally {
            exchange.close();
        }
    }

    private static void envelope(Call call, JsonRoute route) throws IOException {
        JSONObject answer = new JSONObject();
        try {
            Object data = route.answer(call);
            answer.put("errCode", 0);
            answer.put("errMsg", "");
            answer.put("errDlt", "");
            answer.put("data", data == null ? new JSONObject() : data);
        } catch (ApiError e) {
            answer.put("errCode", e.code);
            answer.put("errMsg", e.getMessage());
            answer.put("errDlt", "");
        }
        call.respond(200, "application/json; charset=utf-8",
                JSON.toJSONString(answer, JSONWriter.Feature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
    }
}
