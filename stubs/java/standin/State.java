// Stand-in for the app servers' storage: the seed file loaded into memory (users, friends, groups,
// conversations with their messages, uploaded objects) plus the sessions that logins open. Every
// area reads and changes it under this object's lock.
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class State {
    /** One login: the tokens it issued. */
    public static final class Session {
        public final String userID;
        public final int platform;
        public final String chatToken;
        public final String imToken;

        Session(String userID, int platform, String chatToken, String imToken) {
            this.userID = userID;
            this.platform = platform;
            this.chatToken = chatToken;
            this.imToken = imToken;
        }
    }

    /** An uploaded file. */
    public static final class StoredObject {
        public final String contentType;
        public final byte[] content;

        StoredObject(String contentType, byte[] content) {
            this.contentType = contentType;
            this.content = content;
        }
    }

    /** The seed as loaded, changed in place: "users", "friends", "groups", "conversations", ... */
    public final JSONObject data;
    /** Business notifications waiting for each user's IM SDK. */
    public final Notices notices = new Notices();
    /** The call rooms and the signals waiting for their users (CallArea). */
    public final CallRooms calls = new CallRooms();
    private final Map<String, Session> byChatToken = new HashMap<>();
    private final Map<String, Session> byImToken = new HashMap<>();
    private final Map<String, StoredObject> objects = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** The seed file's folder: files that the seed names are found from there. */
    private Path seedDirectory = Paths.get("");

    State(JSONObject data) {
        this.data = data;
    }

    static State load(Path seedFile) throws IOException {
        State state = new State(JSON.parseObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
        Path parent = seedFile.toAbsolutePath().getParent();
        if (parent != null) state.seedDirectory = parent;
        return state;
    }

    /** A file that the seed names, relative to the seed file. */
    public Path seedFile(String name) {
        return seedDirectory.resolve(name);
    }

    public synchronized JSONArray array(String name) {
        JSONArray array = data.getJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            data.put(name, array);
        }
        return array;
    }

    /** The objects of the named array, as stored (changing one changes the state). */
    public synchronized List<JSONObject> objects(String name) {
        JSONArray array = array(name);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    public synchronized JSONObject user(String userID) {
        for (JSONObject user : objects("users")) {
            if (Objects.equals(userID, user.getString("userID"))) return user;
        }
        return null;
    }

    /** The given fields of each known user among {@code userIDs}, in their order. */
    public synchronized JSONArray profiles(JSONArray userIDs, String... fields) {
        JSONArray profiles = new JSONArray();
        for (int i = 0; userIDs != null && i < userIDs.size(); i++) {
            JSONObject user = user(userIDs.getString(i));
            if (user == null) continue;
            JSONObject profile = new JSONObject();
            for (String field : fields) profile.put(field, user.get(field));
            profiles.add(profile);
        }
        return profiles;
    }

    /** The user whose account or phone number is {@code name}. */
    public synchronized JSONObject userByAccount(String name) {
        if (name == null || name.isEmpty()) return null;
        for (JSONObject user : objects("users")) {
            if (name.equals(user.getString("account")) || name.equals(user.getString("phoneNumber"))) return user;
        }
        return null;
    }

    /** Opens a session with fresh random tokens. */
    public synchronized Session login(String userID, int platform) {
        Session session = new Session(userID, platform, token(), token());
        byChatToken.put(session.chatToken, session);
        byImToken.put(session.imToken, session);
        return session;
    }

    public synchronized Session chatSession(String token) {
        return token == null ? null : byChatToken.get(token);
    }

    public synchronized Session imSession(String token) {
        return token == null ? null : byImToken.get(token);
    }

    /** Ends the session: neither of its tokens is valid any more. */
    public synchronized void logout(Session session) {
        byChatToken.remove(session.chatToken);
        byImToken.remove(session.imToken);
    }

    /** The platforms of the user's open IM sessions, e.g. "Android"; empty while logged out. */
    public synchronized List<String> platformsOf(String userID) {
        List<String> platforms = new ArrayList<>();
        for (Session session : byImToken.values()) {
            if (!session.userID.equals(userID)) continue;
            String name = session.platform == 1 ? "iOS" : session.platform == 2 ? "Android"
                    : session.platform == 5 ? "Web" : "Platform " + session.platform;
            if (!platforms.contains(name)) platforms.add(name);
        }
        return platforms;
    }

    public synchronized JSONObject group(String groupID) {
        for (JSONObject group : objects("groups")) {
            if (Objects.equals(groupID, group.getString("groupID"))) return group;
        }
        return null;
    }

    /** The user IDs taking part in a conversation: its "userIDs", or its group's "members". */
    public synchronized List<String> members(JSONObject conversation) {
        JSONArray ids = conversation.getJSONArray("userIDs");
        if (ids == null) {
            JSONObject group = group(conversation.getString("groupID"));
            ids = group == null ? null : group.getJSONArray("members");
        }
        return ids == null ? new ArrayList<>() : ids.toList(String.class);
    }

    /** The conversations that {@code userID} takes part in. */
    public synchronized List<JSONObject> conversationsOf(String userID) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject conversation : objects("conversations")) {
            if (members(conversation).contains(userID)) found.add(conversation);
        }
        return found;
    }

    public synchronized String storeObject(String name, String contentType, byte[] content) {
        String key = token().substring(0, 16) + "/" + name;
        objects.put(key, new StoredObject(contentType, content));
        return key;
    }

    public synchronized StoredObject object(String key) {
        return objects.get(key);
    }

    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return String.format("%048x", new BigInteger(1, bytes));
    }
}
