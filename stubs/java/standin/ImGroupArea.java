// Stand-in for the IM server's group API as the IM SDK stand-in calls it: groups' public info by ID.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

final class ImGroupArea implements Router.Area {
    @Override
    public void register(Router router) {
        router.post("/api/group/get_groups_info", this::groupsInfo);
    }

    /** Each listed group the server knows: ID, name, face, owner and member count. */
    private Object groupsInfo(Call call) {
        call.imSession();
        JSONArray ids = call.json().getJSONArray("groupIDs");
        JSONArray groups = new JSONArray();
        synchronized (call.state) {
            for (int i = 0; ids != null && i < ids.size(); i++) {
                JSONObject group = call.state.group(ids.getString(i));
                if (group == null) continue;
                JSONObject info = new JSONObject();
                info.put("groupID", group.getString("groupID"));
                info.put("groupName", group.getString("groupName"));
                info.put("faceURL", group.getString("faceURL"));
                info.put("ownerUserID", group.getString("ownerUserID"));
                JSONArray members = group.getJSONArray("members");
                info.put("memberCount", members == null ? 0 : members.size());
                groups.add(info);
            }
        }
        JSONObject data = new JSONObject();
        data.put("groupInfos", groups);
        return data;
    }
}
