// Stand-in for the IM SDK's user manager: users' public info from the IM server.
package io.openim.android.sdk.manager;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.Collections;
import java.util.List;

public class UserInfoManager {
    private final Engine engine = Engine.INSTANCE;

    /** The signed-in user's profile. */
    public void getSelfUserInfo(OnBase<UserInfo> callback) {
        String self = engine.userID();
        if (self.isEmpty()) {
            engine.error(callback, Engine.NOT_LOGGED_IN, "not logged in");
            return;
        }
        usersInfo(Collections.singletonList(self), UserInfo.class, new OnBase<List<UserInfo>>() {
            @Override
            public void onError(int code, String error) {
                callback.onError(code, error);
            }

            @Override
            public void onSuccess(List<UserInfo> data) {
                if (data.isEmpty()) {
                    callback.onError(1004, "RecordNotFoundError");
                } else {
                    callback.onSuccess(data.get(0));
                }
            }
        });
    }

    /** The public info of each listed user that the server knows. */
    public void getUsersInfo(OnBase<List<PublicUserInfo>> callback, List<String> userIDs) {
        usersInfo(userIDs, PublicUserInfo.class, callback);
    }

    private <T> void usersInfo(List<String> userIDs, Class<T> type, OnBase<List<T>> callback) {
        JSONObject body = new JSONObject();
        body.put("userIDs", userIDs);
        engine.post("/user/get_users_info", body, (code, message, data) -> {
            if (code != 0) {
                engine.error(callback, code, message);
                return;
            }
            List<T> users = data.getList("usersInfo", type);
            engine.success(callback, users == null ? Collections.<T>emptyList() : users);
        });
    }
}
