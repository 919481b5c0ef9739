/*
 * Extracts a reason string from a signaling payload and maps three known reasons to fixed integer
 * states, falling back to a value supplied by the caller.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * Reads the innermost non-empty {@code reason} field, following nested
 * {@code data} objects.
 */
public final class CallSignalReason {

    private CallSignalReason() {
    }

    public static String read(Object signal) {
        String reason = "";
        Object current = signal;
        // Descends at most six levels; a non-empty reason at a deeper level replaces an outer one,
        // and a parse failure stops the walk but keeps what was found so far.
        for (int depth = 0; depth < 6 && current != null; depth++) {
            try {
                JSONObject object;
                if (current instanceof JSONObject) {
                    object = (JSONObject) current;
                } else {
                    // Any value other than a JSONObject is parsed from its toString text.
                    object = JSON.parseObject(current.toString());
                }
                if (object == null) {
                    break;
                }
                Object value = object.get("reason");
                if (value instanceof String && !((String) value).trim().isEmpty()) {
                    reason = ((String) value).trim();
                }
                current = object.get("data");
            } catch (RuntimeException e) {
                break;
            }
        }
        return reason;
    }

    public static int cancelledFailedState(String reason, int fallback) {
        if ("not_connected".equals(reason)) {
            return 0;
        }
        if ("timeout".equals(reason)) {
            return 4;
        }
        if ("cancel".equals(reason)) {
            return 1;
        }
        return fallback;
    }
}
