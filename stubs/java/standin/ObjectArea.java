// Stand-in for the object storage that the IM SDK uploads files to and that media URLs
// (https://<host>/object/...) are read from.
package standin;

import com.alibaba.fastjson2.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

final class ObjectArea implements Router.Area {
    @Override
    public void register(Router router) {
        // Body: the file's bytes; query: name=<file name>; header Content-Type: its type.
        router.post("/api/object/upload", call -> {
            call.imSession();
            String name = "file";
            String query = call.query();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            name = name.replaceAll("[^A-Za-z0-9._-]", "_");
            String key = call.state.storeObject(name, call.header("Content-Type"), call.body());
            JSONObject data = new JSONObject();
            data.put("url", "https://" + call.requestedHost() + "/object/" + key);
            return data;
        });
        router.under("GET", "/object/", call -> {
            State.StoredObject object = call.state.object(call.path.substring("/object/".length()));
            if (object == null) {
                call.respond(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            call.respond(200, object.contentType == null ? "application/octet-stream" : object.contentType,
                    object.content);
        });
    }
}
