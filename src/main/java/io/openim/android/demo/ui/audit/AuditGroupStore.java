package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.base.BaseApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Persists audit-mode user and conversation groups in shared preferences, per logged-in user.
 */
final class AuditGroupStore {

    static final String GROUP_ALL = "all";
    static final String GROUP_MARKED = "marked";
    static final String GROUP_MARKED_USERS = "marked_users";

    private static final String PREFS = "message_audit_groups";
    private static final String KEY_PREFIX = "groups_";

    public static final class Group {
        public String id = "";
        public String name = "";
        public List<String> userIDs = new ArrayList<>();
        public List<String> conversationIDs = new ArrayList<>();
    }

    private final Context context;

    /**
     * The application context is kept so the store does not hold on to an activity.
     */
    AuditGroupStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Reads preferences on every call and returns a new mutable list. A missing, empty or
     * unparsable value gives an empty list, never null. Callers edit this list and pass it to
     * save().
     */
    synchronized List<Group> groups() {
        String raw = preferences().getString(storageKey(), "");
        if (TextUtils.isEmpty(raw)) return new ArrayList<>();
        try {
            List<Group> groups = JSON.parseArray(raw, Group.class);
            return groups == null ? new ArrayList<>() : groups;
        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * The name is trimmed, and a blank or null name returns null. A name matching an existing
     * group, ignoring case, returns that group instead of adding a duplicate. Otherwise the new
     * group gets a random UUID id.
     */
    synchronized Group create(String rawName) {
        String name = rawName == null ? "" : rawName.trim();
        if (TextUtils.isEmpty(name)) return null;
        List<Group> groups = groups();
        for (Group group : groups) if (name.equalsIgnoreCase(group.name)) return group;
        Group group = new Group();
        group.id = UUID.randomUUID().toString();
        group.name = name;
        groups.add(group);
        save(groups);
        return group;
    }

    /**
     * Removes the user from every group before adding it, so a user sits in at most one group. A
     * groupID matching no group only removes the user. Lists left null by stored JSON are
     * replaced. The list is saved even when nothing changed.
     */
    synchronized void moveUser(String userID, String groupID) {
        if (TextUtils.isEmpty(userID)) return;
        List<Group> groups = groups();
        for (Group group : groups) {
            if (group.userIDs == null) group.userIDs = new ArrayList<>();
            group.userIDs.remove(userID);
            if (TextUtils.equals(group.id, groupID)) group.userIDs.add(userID);
        }
        save(groups);
    }

    /**
     * Groups created here always get a UUID id, so moving to the empty id leaves the user in none
     * of them.
     */
    synchronized void removeUser(String userID) { moveUser(userID, ""); }

    /**
     * Same one-group rule as moveUser, applied to conversation IDs.
     */
    synchronized void moveConversation(String conversationID, String groupID) {
        if (TextUtils.isEmpty(conversationID)) return;
        List<Group> groups = groups();
        for (Group group : groups) {
            if (group.conversationIDs == null) group.conversationIDs = new ArrayList<>();
            group.conversationIDs.remove(conversationID);
            if (TextUtils.equals(group.id, groupID)) group.conversationIDs.add(conversationID);
        }
        save(groups);
    }

    /**
     * The first group in stored order that lists the conversation wins.
     */
    synchronized Group groupForConversation(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) return null;
        for (Group group : groups()) {
            if (group.conversationIDs != null && group.conversationIDs.contains(conversationID)) {
                return group;
            }
        }
        return null;
    }

    synchronized Group groupForUser(String userID) {
        if (TextUtils.isEmpty(userID)) return null;
        for (Group group : groups()) {
            if (group.userIDs != null && group.userIDs.contains(userID)) return group;
        }
        return null;
    }

    synchronized Group find(String groupID) {
        for (Group group : groups()) {
            if (TextUtils.equals(group.id, groupID)) return group;
        }
        return null;
    }

    /**
     * Removes every group with this id, along with its member lists. Preferences are written only
     * when something was removed.
     */
    synchronized boolean delete(String groupID) {
        List<Group> groups = groups();
        boolean removed = false;
        for (Iterator<Group> iterator = groups.iterator(); iterator.hasNext(); ) {
            if (TextUtils.equals(iterator.next().id, groupID)) {
                iterator.remove();
                removed = true;
            }
        }
        if (removed) save(groups);
        return removed;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so the
     * next groups() call already sees the change.
     */
    private void save(List<Group> groups) {
        preferences().edit().putString(storageKey(), JSON.toJSONString(groups)).apply();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Data is kept per logged-in user, and a missing login or userID uses "guest". The key holds
     * only String.hashCode in hex, so two IDs with the same hash share a key. For example, userID
     * "a" hashes to 97, which gives "groups_61".
     */
    private String storageKey() {
        String userID = BaseApp.inst() != null && BaseApp.inst().loginCertificate != null
                ? BaseApp.inst().loginCertificate.userID : "guest";
        return KEY_PREFIX + Integer.toHexString((userID == null ? "guest" : userID).hashCode());
    }
}
