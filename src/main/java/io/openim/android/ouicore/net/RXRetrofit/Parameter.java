package io.openim.android.ouicore.net.RXRetrofit;

import com.alibaba.fastjson2.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** Ordered request fields, sent as one JSON body. */
public class Parameter {
    private static final MediaType JSON_TYPE = MediaType.get("application/json; charset=utf-8");
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Parameter add(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Map<String, Object> buildMap() {
        return values;
    }

    public RequestBody buildJsonBody() {
        return buildJsonBody(JSON.toJSONString(values));
    }

    public static RequestBody buildJsonBody(String json) {
        return RequestBody.create(json, JSON_TYPE);
    }
}
