package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.entity.CallHistory;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.LoginStatus;
import io.openim.android.sdk.models.Message;

public final class IMUtil {
    /** Whether the IM SDK holds a logged-in session. */
    public static boolean isLogged() {
        return OpenIMClient.getInstance().getLoginStatus() == LoginStatus.LOGGED;
    }

    /** The custom-message type of a call record: data {roomID, state, date, historyVersion}. */
    public static final int CALL_HISTORY_TYPE = 901;

    /** A custom message's data object ({customType, data}), empty when there is none. */
    public static JSONObject getCustomMessageData(Message message) {
        if (message == null || message.getCustomElem() == null) return new JSONObject();
        try {
            JSONObject data = JSON.parseObject(message.getCustomElem().getData());
            return data == null ? new JSONObject() : data;
        } catch (RuntimeException e) {
            return new JSONObject();
        }
    }

    /** The call record a call-history message carries, or null. */
    public static CallHistory getLocalCallHistory(Message message) {
        JSONObject data = getCustomMessageData(message);
        if (data.getIntValue("customType") != CALL_HISTORY_TYPE) return null;
        JSONObject record = data.getJSONObject("data");
        return record == null ? null : record.toJavaObject(CallHistory.class);
    }

    public static String getCallHistoryRoomID(Message message) {
        CallHistory history = getLocalCallHistory(message);
        return history == null ? null : history.getRoomID();
    }

    /** A call record of a call that is over (any state but "ringing" or "active"). */
    public static boolean isTerminalCallHistoryMessage(Message message) {
        CallHistory history = getLocalCallHistory(message);
        return history != null && history.getState() != null
                && !"ringing".equals(history.getState()) && !"active".equals(history.getState());
    }

    private IMUtil() {}
}
