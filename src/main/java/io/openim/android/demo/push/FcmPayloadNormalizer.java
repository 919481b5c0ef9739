package io.openim.android.demo.push;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

/**
 * Turns an FCM data map (every value a string) into the JSON payload the vendor channels carry,
 * for {@link PushPayloadParser}: numbers become numbers and JSON texts nested objects.
 */
public final class FcmPayloadNormalizer {
    private static final String[] NUMBERS = {"customType", "callPushAckVersion", "callPushExpiresAt"};
    private static final String[] OBJECTS = {"data", "message"};
    private static final String[] TEXTS = {"kind", "title", "callPushID", "callReason", "userID", "groupID"};

    private FcmPayloadNormalizer() {
    }

    /** A whole payload under "payload" is taken as is; null when the map holds nothing known. */
    public static String normalize(Map<String, String> data) {
        if (data == null || data.isEmpty()) return null;
        String whole = data.get("payload");
        if (!TextUtils.isEmpty(whole)) return whole;
        JSONObject payload = new JSONObject();
        for (String key : NUMBERS) {
            String value = data.get(key);
            if (TextUtils.isEmpty(value)) continue;
            try {
                payload.put(key, Long.parseLong(value.trim()));
            } catch (NumberFormatException notNumber) {
                payload.put(key, value);
            }
        }
        for (String key : OBJECTS) {
            String value = data.get(key);
            if (TextUtils.isEmpty(value)) continue;
            try {
                payload.put(key, JSON.parseObject(value));
            } catch (RuntimeException notJson) {
                payload.put(key, value);
            }
        }
        for (String key : TEXTS) {
            if (data.containsKey(key)) payload.put(key, data.get(key));
        }
        return payload.isEmpty() ? null : payload.toJSONString();
    }
}
