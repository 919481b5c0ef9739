// Stand-in for the business (chat) server's account and user API: login with an MD5 password,
// logout, and users' full profiles.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

final class ChatAccountArea implements Router.Area {
    private static final String[] PROFILE = {
            "userID", "account", "nickname", "faceURL", "phoneNumber", "areaCode", "gender", "birth", "email"};

    @Override
    public void register(Router router) {
        router.post("/chat/account/login", this::login);
        router.post("/chat/account/logout", call -> {
            call.state.logout(call.chatSession());
            return new JSONObject();
        });
        router.post("/chat/user/find/full", this::findFull);
    }

    private Object login(Call call) {
        JSONObject body = call.json();
        String name = body.getString("account");
        if (name == null || name.isEmpty()) name = body.getString("phoneNumber");
        JSONObject user = call.state.userByAccount(name);
        if (user == null) throw new ApiError(20002, "AccountNotFound");
        if (!AccountArea.passwordMD5(user).equalsIgnoreCase(String.valueOf(body.getString("password")))) {
            throw new ApiError(20001, "PasswordError");
        }
        AccountArea.refuseBanned(call.state, user);
        State.Session session = call.state.login(user.getString("userID"), body.getIntValue("platform"));
        AccountArea.recordLogin(call.state, session, body);
        JSONObject data = new JSONObject();
        data.put("userID", session.userID);
        data.put("imToken", session.imToken);
        data.put("chatToken", session.chatToken);
        return data;
    }

    private Object findFull(Call call) {
        call.chatSession();
        JSONArray users = call.state.profiles(call.json().getJSONArray("userIDs"), PROFILE);
        JSONObject data = new JSONObject();
        data.put("total", users.size());
        data.put("users", users);
        return data;
    }
}
