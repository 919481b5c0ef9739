// Stand-in for the business server's conversation folders: each user's named groups of their own
// conversations (list, create, rename, reorder, delete, move a conversation in or out).
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

final class ConversationFolderArea implements Router.Area {
    private static final int MAX_NAME = 20;

    @Override
    public void register(Router router) {
        router.post("/chat/account/conversation_folder/list", call -> {
            State.Session session = call.chatSession();
            JSONArray folders = new JSONArray();
            synchronized (call.state) {
                for (JSONObject folder : folders(call.state, session.userID)) folders.add(view(folder));
            }
            return new JSONObject().fluentPut("folders", folders);
        });
        router.post("/chat/account/conversation_folder/create", this::create);
        router.post("/chat/account/conversation_folder/rename", call -> {
            State.Session session = call.chatSession();
            String name = name(call.json().getString("name"));
            synchronized (call.state) {
                JSONObject folder = folder(call.state, session.userID, call.json().getString("folderID"));
                unique(call.state, session.userID, name, folder);
                folder.put("name", name);
                return view(folder);
            }
        });
        router.post("/chat/account/conversation_folder/delete", call -> {
            State.Session session = call.chatSession();
            synchronized (call.state) {
                call.state.array("conversationFolders").remove(
                        folder(call.state, session.userID, call.json().getString("folderID")));
            }
            return new JSONObject();
        });
        router.post("/chat/account/conversation_folder/move", this::move);
        router.post("/chat/account/conversation_folder/reorder", this::reorder);
    }

    private Object create(Call call) {
        State.Session session = call.chatSession();
        String name = name(call.json().getString("name"));
        synchronized (call.state) {
            unique(call.state, session.userID, name, null);
            long sort = 0;
            for (JSONObject folder : folders(call.state, session.userID)) {
                sort = Math.max(sort, folder.getLongValue("sort") + 1);
            }
            JSONObject folder = new JSONObject();
            folder.put("userID", session.userID);
            folder.put("id", "f" + UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            folder.put("name", name);
            folder.put("sort", sort);
            folder.put("conversationIDs", new JSONArray());
            call.state.array("conversationFolders").add(folder);
            return view(folder);
        }
    }

    /** Takes the conversation out of every folder, then puts it in folderID unless that is empty. */
    private Object move(Call call) {
        State.Session session = call.chatSession();
        String conversationID = call.json().getString("conversationID");
        String folderID = call.json().getString("folderID");
        synchronized (call.state) {
            boolean mine = false;
            for (JSONObject conversation : call.state.conversationsOf(session.userID)) {
                mine |= conversation.getString("conversationID").equals(conversationID);
            }
            if (!mine) throw new ApiError(1004, "RecordNotFound");
            JSONObject target = folderID == null || folderID.isEmpty()
                    ? null : folder(call.state, session.userID, folderID);
            for (JSONObject folder : folders(call.state, session.userID)) {
                folder.getJSONArray("conversationIDs").remove(conversationID);
            }
            if (target != null) target.getJSONArray("conversationIDs").add(conversationID);
            return target == null ? new JSONObject() : view(target);
        }
    }

    /** folderIDs must name each of the user's folders once; their order becomes the sort. */
    private Object reorder(Call call) {
        State.Session session = call.chatSession();
        JSONArray order = call.json().getJSONArray("folderIDs");
        synchronized (call.state) {
            List<JSONObject> folders = folders(call.state, session.userID);
            if (order == null || order.size() != folders.size()
                    || new HashSet<>(order).size() != order.size()) {
                throw new ApiError(1001, "ArgsError");
            }
            for (int i = 0; i < order.size(); i++) {
                folder(call.state, session.userID, order.getString(i)).put("sort", i);
            }
            JSONArray result = new JSONArray();
            for (JSONObject folder : folders(call.state, session.userID)) result.add(view(folder));
            return new JSONObject().fluentPut("folders", result);
        }
    }

    private static List<JSONObject> folders(State state, String userID) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject folder : state.objects("conversationFolders")) {
            if (userID.equals(folder.getString("userID"))) found.add(folder);
        }
        found.sort(Comparator.comparingLong(folder -> folder.getLongValue("sort")));
        return found;
    }

    private static JSONObject folder(State state, String userID, String folderID) {
        for (JSONObject folder : folders(state, userID)) {
            if (folder.getString("id").equals(folderID)) return folder;
        }
        throw new ApiError(1004, "RecordNotFound");
    }

    private static String name(String raw) {
        String name = raw == null ? "" : raw.trim();
        if (name.isEmpty() || name.length() > MAX_NAME) throw new ApiError(1001, "ArgsError");
        return name;
    }

    private static void unique(State state, String userID, String name, JSONObject except) {
        for (JSONObject folder : folders(state, userID)) {
            if (folder != except && name.equals(folder.getString("name"))) {
                throw new ApiError(1001, "FolderNameExists");
            }
        }
    }

    private static JSONObject view(JSONObject folder) {
        JSONObject view = folder.clone();
        view.remove("userID");
        view.put("conversationIDs", new JSONArray(folder.getJSONArray("conversationIDs")));
        return view;
    }
}
