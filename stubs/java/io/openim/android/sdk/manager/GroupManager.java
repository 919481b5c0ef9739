// Stand-in for the IM SDK's group manager: groups' info from the IM server.
package io.openim.android.sdk.manager;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;

import java.util.Collections;
import java.util.List;

public class GroupManager {
    private final Engine engine = Engine.INSTANCE;

    /** The info of each listed group that the server knows. */
    public void getGroupsInfo(OnBase<List<GroupInfo>> callback, List<String> groupIDs) {
        JSONObject body = new JSONObject();
        body.put("groupIDs", groupIDs);
        engine.post("/group/get_groups_info", body, (code, message, data) -> {
            if (code != 0) {
                engine.error(callback, code, message);
                return;
            }
            List<GroupInfo> groups = data.getList("groupInfos", GroupInfo.class);
            engine.success(callback, groups == null ? Collections.<GroupInfo>emptyList() : groups);
        });
    }
}
