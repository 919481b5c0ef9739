// Stand-in for the IM server's delivery of business notifications to the IM SDK: a long poll that
// answers as soon as the signed-in user has notifications, or empty after a few seconds.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

final class BusinessNoticeArea implements Router.Area {
    private static final long WAIT_MS = 8_000L;

    @Override
    public void register(Router router) {
        router.post("/api/msg/business/wait", call -> {
            State.Session session = call.imSession();
            JSONArray notices = new JSONArray();
            try {
                notices.addAll(call.state.notices.take(session.userID, WAIT_MS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            JSONObject data = new JSONObject();
            data.put("notices", notices);
            return data;
        });
    }
}
