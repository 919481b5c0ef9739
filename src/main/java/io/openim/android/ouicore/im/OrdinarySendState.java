/*
 * Recognizes custom-notification JSON whose businessKey is "ordinaryOutgoingChanged" and hands its
 * conversation and client message IDs to every registered listener. The return value tells the
 * caller whether the notification belonged here.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Dispatches ordinary outgoing message state changes to registered listeners. */
public final class OrdinarySendState {
    public static final int WAITING = -1;
    public static final int RESUMING_PROGRESS = -2;
    public static final int SESSION_ENDED = 10208;
    /**
     * Copy-on-write, so listeners can be added or removed during dispatch; each dispatch iterates
     * a snapshot.
     */
    public static final CopyOnWriteArrayList<BiConsumer<String, String>> listeners =
            new CopyOnWriteArrayList<>();

    private OrdinarySendState() {
    }

    /** Returns true when the notification belongs to ordinary outgoing state. */
    public static boolean consume(String rawCustomData) {
        // A substring test skips JSON parsing for notifications that cannot match.
        if (rawCustomData == null || !rawCustomData.contains("ordinaryOutgoingChanged")) {
            return false;
        }
        try {
            JSONObject payload = JSON.parseObject(rawCustomData);
            if (payload == null
                    || !"ordinaryOutgoingChanged".equals(payload.getString("businessKey"))) {
                return false;
            }
            String conversationID = payload.getString("conversationID");
            String clientMsgID = payload.getString("clientMsgID");
            // A recognized payload with a null conversation or an empty client ID still returns
            // true, but no listener is called. An empty conversationID is passed through.
            if (conversationID != null && clientMsgID != null
                    && !clientMsgID.isEmpty()) {
                for (BiConsumer<String, String> listener : listeners) {
                    listener.accept(conversationID, clientMsgID);
                }
            }
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
