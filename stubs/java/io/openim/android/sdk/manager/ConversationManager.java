// Stand-in for the IM SDK's conversation manager: the signed-in user's conversations from the IM
// server.
package io.openim.android.sdk.manager;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;

import java.util.Collections;
import java.util.List;

public class ConversationManager {
    private final Engine engine = Engine.INSTANCE;

    /** Every conversation of the signed-in user, newest first. */
    public void getAllConversationList(OnBase<List<ConversationInfo>> callback) {
        engine.post("/conversation/get_all_conversation_list", new JSONObject(), (code, message, data) -> {
            if (code != 0) {
                engine.error(callback, code, message);
                return;
            }
            List<ConversationInfo> list = data.getList("conversationList", ConversationInfo.class);
            engine.success(callback, list == null ? Collections.<ConversationInfo>emptyList() : list);
        });
    }
}
