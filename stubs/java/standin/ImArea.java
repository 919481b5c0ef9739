// Stand-in for the IM server's HTTP API as the IM SDK stand-in calls it: token check, users' public
// info, the message sync of the signed-in user's conversations, their conversation list and friends.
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
        router.post("/api/conversation/get_all_conversation_list", this::conversationList);
        router.post("/api/friend/get_friend_list", this::friendList);
    }

    /**
     * The caller's conversations, newest first: the name and face shown (the peer's or the
     * group's), the latest message and how many messages from others it holds unread.
     */
    private Object conversationList(Call call) {
        State.Session session = call.imSession();
        JSONArray list = new JSONArray();
        synchronized (call.state) {
            for (JSONObject conversation : call.state.conversationsOf(session.userID)) {
                JSONObject item = new JSONObject();
                item.put("conversationID", conversation.getString("conversationID"));
                item.put("conversationType", conversation.getIntValue("conversationType"));
                String groupID = conversation.getString("groupID");
                JSONObject shown = null;
                if (groupID != null && !groupID.isEmpty()) {
                    shown = call.state.group(groupID);
                    item.put("groupID", groupID);
                    if (shown != null) item.put("showName", shown.getString("groupName"));
                } else {
                    for (String member : call.state.members(conversation)) {
                        if (!member.equals(session.userID)) shown = call.state.user(member);
                    }
                    if (shown != null) {
                        item.put("userID", shown.getString("userID"));
                        item.put("showName", shown.getString("nickname"));
                    }
                }
                if (shown != null) item.put("faceURL", shown.getString("faceURL"));
                JSONArray messages = conversation.getJSONArray("messages");
                int unread = 0;
                for (int i = 0; messages != null && i < messages.size(); i++) {
                    if (!session.userID.equals(messages.getJSONObject(i).getString("sendID"))
                            && !messages.getJSONObject(i).getBooleanValue("isRead")) unread++;
                }
                item.put("unreadCount", unread);
                if (messages != null && !messages.isEmpty()) {
                    JSONObject latest = messages.getJSONObject(messages.size() - 1);
                    item.put("latestMsg", latest.toJSONString());
                    item.put("latestMsgSendTime", latest.getLongValue("sendTime"));
                }
                list.add(item);
            }
        }
        list.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("latestMsgSendTime"),
                ((JSONObject) a).getLongValue("latestMsgSendTime")));
        JSONObject data = new JSONObject();
        data.put("conversationList", list);
        return data;
    }

    /** The public info of the caller's friends (the seed's "friends" pairs). */
    private Object friendList(Call call) {
        State.Session session = call.imSession();
        JSONArray ids = new JSONArray();
        synchronized (call.state) {
            JSONArray pairs = call.state.array("friends");
            for (int i = 0; i < pairs.size(); i++) {
                JSONArray pair = pairs.getJSONArray(i);
                int self = pair.indexOf(session.userID);
                if (self >= 0) ids.add(pair.getString(1 - self));
            }
        }
        JSONArray friends = call.state.profiles(ids, PUBLIC);
        JSONObject data = new JSONObject();
        data.put("friendList", friends);
        return data;
    }

    private Object usersInfo(Call call) {
        call.imSession();
        JSONArray users = call.state.profiles(call.json().getJSONArray("userIDs"), PUBLIC);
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
                    // An audit interception holds the message from its recipient.
                    if (message.getBooleanValue("intercepted") && session.userID.equals(message.getString("recvID"))) {
                        continue;
                    }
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
