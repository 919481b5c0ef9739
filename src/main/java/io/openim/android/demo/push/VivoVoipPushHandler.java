package io.openim.android.demo.push;

import android.content.Context;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * vivo delivers a call both as a pass-through message and, with system calls, as a call message of
 * the same id. Call payloads are taken here, each vivo message id once; anything else is left to
 * the router.
 */
public final class VivoVoipPushHandler {
    private static final int MAX_SEEN = 64;
    private static final Map<String, Boolean> SEEN = new LinkedHashMap<String, Boolean>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
            return size() > MAX_SEEN;
        }
    };

    private VivoVoipPushHandler() {
    }

    /** True when the payload was a call signal (handled now, or already handled under its id). */
    public static boolean handle(Context context, String payload, String messageId) {
        if (context == null || TextUtils.isEmpty(payload)) return false;
        PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
        if (parsed == null || parsed.signalingInfo == null || parsed.customType == null) {
            return false;
        }
        if (!TextUtils.isEmpty(messageId) && !"0".equals(messageId)) {
            synchronized (SEEN) {
                if (SEEN.put(messageId, Boolean.TRUE) != null) return true;
            }
        }
        AndroidPushMessageRouter.handleRawPayload(context, payload);
        return true;
    }
}
