// Stand-in for the business server's discoverability settings (whether others may find a user by
// QR code, ID or phone number) and the users' personal QR codes, which resolve to a single chat
// with their holder only while the holder allows finding by QR code.
package standin;

import com.alibaba.fastjson2.JSONObject;

import java.util.UUID;

final class DiscoveryArea implements Router.Area {
    private static final String[] FIELDS = {"allowQRCode", "allowIDSearch", "allowPhoneSearch"};
    private static final String QR_PREFIX = "rallevik:user:";

    @Override
    public void register(Router router) {
        router.post("/chat/user/discovery_privacy/get", call -> {
            State.Session session = call.chatSession();
            synchronized (call.state) {
                return view(settings(call.state, session.userID));
            }
        });
        router.post("/chat/user/discovery_privacy/set", this::set);
        router.post("/chat/user/personal_qr/get", call -> {
            State.Session session = call.chatSession();
            synchronized (call.state) {
                return new JSONObject()
                        .fluentPut("publicUserID", call.state.user(session.userID).getString("account"))
                        .fluentPut("qrText", QR_PREFIX + settings(call.state, session.userID).getString("qrToken"));
            }
        });
        router.post("/chat/user/personal_qr/resolve", this::resolve);
    }

    /** The body names exactly one of the switches with its new value. */
    private Object set(Call call) {
        State.Session session = call.chatSession();
        JSONObject body = call.json();
        String field = null;
        for (String name : FIELDS) {
            if (body.containsKey(name)) {
                if (field != null || !(body.get(name) instanceof Boolean)) throw new ApiError(1001, "ArgsError");
                field = name;
            }
        }
        if (field == null || body.size() != 1) throw new ApiError(1001, "ArgsError");
        synchronized (call.state) {
            JSONObject settings = settings(call.state, session.userID);
            settings.put(field, body.getBooleanValue(field));
            settings.put("updatedAt", System.currentTimeMillis());
            return view(settings);
        }
    }

    private Object resolve(Call call) {
        State.Session session = call.chatSession();
        String text = call.json().getString("qrText");
        JSONObject unresolved = new JSONObject().fluentPut("resolved", false);
        if (text == null || !text.startsWith(QR_PREFIX)) return unresolved;
        String token = text.substring(QR_PREFIX.length());
        synchronized (call.state) {
            for (JSONObject settings : call.state.objects("discoveryPrivacy")) {
                if (!token.equals(settings.getString("qrToken"))) continue;
                String userID = settings.getString("userID");
                if (!settings.getBooleanValue("allowQRCode")) return unresolved;
                if (userID.equals(session.userID)) {
                    return new JSONObject().fluentPut("resolved", true).fluentPut("action", "self");
                }
                JSONObject user = call.state.user(userID);
                JSONObject target = new JSONObject().fluentPut("userID", userID)
                        .fluentPut("publicUserID", user.getString("account"))
                        .fluentPut("nickname", user.getString("nickname"))
                        .fluentPut("faceURL", user.getString("faceURL"));
                return new JSONObject().fluentPut("resolved", true).fluentPut("action", "open_single_chat")
                        .fluentPut("target", target);
            }
        }
        return unresolved;
    }

    /** The user's settings: every switch on until changed, and a QR token made once. */
    private static JSONObject settings(State state, String userID) {
        for (JSONObject settings : state.objects("discoveryPrivacy")) {
            if (userID.equals(settings.getString("userID"))) return settings;
        }
        JSONObject settings = new JSONObject();
        settings.put("userID", userID);
        for (String field : FIELDS) settings.put(field, true);
        settings.put("updatedAt", 0L);
        settings.put("qrToken", UUID.randomUUID().toString().replace("-", ""));
        state.array("discoveryPrivacy").add(settings);
        return settings;
    }

    private static JSONObject view(JSONObject settings) {
        JSONObject view = new JSONObject();
        for (String field : FIELDS) view.put(field, settings.getBooleanValue(field));
        view.put("updatedAt", settings.getLongValue("updatedAt"));
        return view;
    }
}
