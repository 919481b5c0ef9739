// Stand-in for the IM SDK's friendship manager: the signed-in user's friends from the IM server.
package io.openim.android.sdk.manager;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;

import java.util.Collections;
import java.util.List;

public class FriendshipManager {
    private final Engine engine = Engine.INSTANCE;

    public void getFriendList(OnBase<List<PublicUserInfo>> callback) {
        engine.post("/friend/get_friend_list", new JSONObject(), (code, message, data) -> {
            if (code != 0) {
                engine.error(callback, code, message);
                return;
            }
            List<PublicUserInfo> friends = data.getList("friendList", PublicUserInfo.class);
            engine.success(callback, friends == null ? Collections.<PublicUserInfo>emptyList() : friends);
        });
    }
}
