// Stand-in for the app servers: one HTTP exchange as a route sees it (headers, JSON body, answer).
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class Call {
    public final String method;
    public final String path;
    public final State state;
    private final HttpExchange exchange;
    private final byte[] body;
    private JSONObject json;

    Call(HttpExchange exchange, State state) throws IOException {
        this.exchange = exchange;
        this.state = state;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getPath();
        this.body = exchange.getRequestBody().readAllBytes();
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    public String query() {
        return exchange.getRequestURI().getRawQuery();
    }

    public byte[] body() {
        return body;
    }

    /** The body as a JSON object; an empty body is an empty object, a malformed one an ArgsError. */
    public JSONObject json() {
        if (json == null) {
            try {
                json = body.length == 0 ? new JSONObject() : JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new ApiError(1001, "ArgsError");
            }
            if (json == null) json = new JSONObject();
        }
        return json;
    }

    /** The session of the chat API's "token" header; an unknown token is an ApiError 1501. */
    public State.Session chatSession() {
        State.Session session = state.chatSession(header("token"));
        if (session == null) throw ApiError.tokenInvalid();
        return session;
    }

    /** The session of the IM API's "token" header; an unknown token is an ApiError 1501. */
    public State.Session imSession() {
        State.Session session = state.imSession(header("token"));
        if (session == null) throw ApiError.tokenInvalid();
        return session;
    }

    /** The host and port the client asked for (the Host header), as it named them. */
    public String requestedHost() {
        String host = header("Host");
        return host != null ? host : "";
    }

    public void respond(int status, String contentType, byte[] content) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public void setHeader(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }
}
