// Stand-in for the IM server's HTTP API as the IM SDK stand-in calls it: token check, users' public
// info and the message sync of the signed-in user's conversations.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

final class ImArea implements Router.Area {
    private static final String[] PUBLIC = {"userID", "nickname", "faceURL", "ex", "createTime"};

    @Override
    public void register(Router router) {
        router.post("/api/auth/parse_token", call -> {
            State.Session session = call.imSession();
            JSONObject data = new JSONObject();
            data.put("userID", session.userID);
            data.put("platformID", session.platform);
            return data;
        });
        router.post("/api/user/get_users_info", this::usersInfo);
        router.post("/api/msg/sync", this::sync);
    }

    private Object usersInfo(Call call) {
        call.imSession();
        JSONArray ids = call.json().getJSONArray("userIDs");
        JSONArray users = new JSONArray();
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                JSONObject user = call.state.user(ids.getString(i));
                if (user == null) continue;
                JSONObject info = new JSONObject();
                for (String field : PUBLIC) info.put(field, user.get(field));
                users.add(info);
            }
        }
        JSONObject data = new JSONObject();
        data.put("usersInfo", users);
        return data;
    }

    /** Every message of every conversation the caller takes part in, grouped by conversation. */
    private Object sync(Call call) {
        State.Session session = call.imSession();
        JSONArray conversations = new JSONArray();
        synchronized (call.state) {
            for (JSONObject conversation : call.state.conversationsOf(session.userID)) {
                JSONArray messages = new JSONArray();
                JSONArray stored = conversation.getJSONArray("messages");
                for (int i = 0; stored != null && i < stored.size(); i++) {
                    JSONObject message = stored.getJSONObject(i).clone();
                    JSONObject sender = call.state.user(message.getString("sendID"));
                    if (sender != null && !message.containsKey("senderNickname")) {
                        message.put("senderNickname", sender.getString("nickname"));
                    }
                    messages.add(message);
                }
                JSONObject item = new JSONObject();
                item.put("conversationID", conversation.getString("conversationID"));
                item.put("messages", messages);
                conversations.add(item);
            }
        }
        JSONObject data = new JSONObject();
        data.put("conversations", conversations);
        return data;
    }
}
