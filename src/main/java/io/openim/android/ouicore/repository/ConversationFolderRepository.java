/*
 * Keeps the signed-in user's conversation folders in an observable list, backed by a per-user
 * SharedPreferences cache and the server's folder endpoints. refresh first restores the cache for
 * the current user and then replaces it with the server list. The create, rename, delete and move
 * calls send a request through subscribe. Only when the server reports success do they edit a deep
 * copy of the current list and pass it to replaceFolders, which sorts it, publishes it and writes
 * it back to the cache. All requests share one loading flag, which subscribe raises before each
 * call and clears when the call ends.
 */
package io.openim.android.ouicore.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.ConversationFolder;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.L;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Process-wide singleton, so every screen observes the same folders and loading state.
 */
public final class ConversationFolderRepository {

    private static final String TAG = "ConversationFolders";
    private static final String PREFERENCES = "conversation_folders";
    private static final ConversationFolderRepository INSTANCE = new ConversationFolderRepository();

    /**
     * Always holds a list sorted by folder.sort, because it is only set through sortedCopy,
     * through replaceFolders, or with an empty list.
     */
    public final State<List<ConversationFolder>> folders =
        new State<>(new ArrayList<>());
    public final State<Boolean> loading = new State<>(false);

    /**
     * The user whose cache was last loaded; it starts empty, so with no login the first load
     * returns early and leaves the list as it is.
     */
    private String loadedUserID = "";

    private ConversationFolderRepository() {
    }

    public static ConversationFolderRepository getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the last successful folder response for the current account.
     */
    public void loadCacheForCurrentUser() {
        String userID = currentUserID();
        // Reads preferences only when the account changes; repeated calls for the same user keep
        // the list in memory, including edits made since.
        if (TextUtils.equals(userID, loadedUserID)) {
            return;
        }
        loadedUserID = userID;
        if (TextUtils.isEmpty(userID)) {
            folders.setValue(new ArrayList<>());
            return;
        }

        String payload = preferences().getString(cacheKey(userID), "");
        try {
            // A corrupt or mismatched payload throws here and is discarded, leaving an empty list
            // rather than a partial one.
            List<ConversationFolder> cached = TextUtils.isEmpty(payload)
                ? new ArrayList<>()
                : JSON.parseArray(payload, ConversationFolder.class);
            folders.setValue(sortedCopy(cached));
        } catch (Exception e) {
            L.w(TAG, "Discard invalid folder cache: " + e.getMessage());
            folders.setValue(new ArrayList<>());
        }
    }

    public void refresh() {
        loadCacheForCurrentUser();
        // Skips the request with no login, or while any other folder request is still in flight,
        // because they share one loading flag.
        if (TextUtils.isEmpty(currentUserID()) || Boolean.TRUE.equals(loading.val())) {
            return;
        }

        loading.setValue(true);
        // No callback is passed, so list errors only clear loading and leave the cached list in
        // place; a success whose data has no folders array replaces the list with an empty one.
        subscribe(N.API(ConversationFolderService.class)
                .list(new Parameter().buildJsonBody()),
            data -> replaceFolders(parseFolders(data)), null);
    }

    /**
     * The new folder comes from the response data, and the caller gets it through onCreated rather
     * than onSuccess.
     */
    public void create(String name, CreateCallback callback) {
        subscribe(N.API(ConversationFolderService.class)
                .create(new Parameter().add("name", name).buildJsonBody()),
            data -> {
                ConversationFolder folder = parseFolder(data);
                List<ConversationFolder> next = mutableFolders();
                next.add(folder);
                replaceFolders(next);
                if (callback != null) {
                    callback.onCreated(folder);
                }
            }, callback);
    }

    /**
     * The server receives name as given, but the local copy stores it trimmed; if name is null,
     * trim throws inside the success handler and the error reaches callback.onError.
     */
    public void rename(String folderID, String name, Callback callback) {
        subscribe(N.API(ConversationFolderService.class)
                .rename(new Parameter()
                    .add("folderID", folderID)
                    .add("name", name)
                    .buildJsonBody()),
            data -> {
                List<ConversationFolder> next = mutableFolders();
                for (ConversationFolder folder : next) {
                    if (TextUtils.equals(folder.id, folderID)) {
                        folder.name = name.trim();
                        break;
                    }
                }
                replaceFolders(next);
                if (callback != null) {
                    callback.onSuccess();
                }
            }, callback);
    }

    /**
     * Removes every local folder with a matching id, so duplicate ids are all dropped.
     */
    public void delete(String folderID, Callback callback) {
        subscribe(N.API(ConversationFolderService.class)
                .delete(new Parameter().add("folderID", folderID).buildJsonBody()),
            data -> {
                List<ConversationFolder> next = mutableFolders();
                next.removeIf(folder -> TextUtils.equals(folder.id, folderID));
                replaceFolders(next);
                if (callback != null) {
                    callback.onSuccess();
                }
            }, callback);
    }

    /**
     * A null folderID is sent as an empty string, which moves the conversation out of its folder.
     */
    public void move(String conversationID, String folderID, Callback callback) {
        subscribe(N.API(ConversationFolderService.class)
                .move(new Parameter()
                    .add("conversationID", conversationID)
                    .add("folderID", folderID == null ? "" : folderID)
                    .buildJsonBody()),
            data -> {
                // Removes the conversation from every folder before adding it to the target, so it
                // ends up in at most one folder with that id; with a null folderID it ends up in
                // none with a non-null id.
                List<ConversationFolder> next = mutableFolders();
                for (ConversationFolder folder : next) {
                    if (folder.conversationIDs == null) {
                        folder.conversationIDs = new ArrayList<>();
                    }
                    folder.conversationIDs.remove(conversationID);
                    if (TextUtils.equals(folder.id, folderID)) {
                        folder.conversationIDs.add(conversationID);
                    }
                }
                replaceFolders(next);
                if (callback != null) {
                    callback.onSuccess();
                }
            }, callback);
    }

    public ConversationFolder findFolder(String folderID) {
        if (folders.val() == null) {
            return null;
        }
        for (ConversationFolder folder : folders.val()) {
            if (TextUtils.equals(folder.id, folderID)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Returns the first folder, in sort order, whose contains check accepts the conversation.
     */
    public ConversationFolder findFolderForConversation(String conversationID) {
        if (folders.val() == null) {
            return null;
        }
        for (ConversationFolder folder : folders.val()) {
            if (folder.contains(conversationID)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Raises loading before the call; the flag is lowered on transport failure, on a non-zero
     * errCode and after success, because the finally block covers every outcome of onSuccess.
     */
    private void subscribe(Observable<ResponseBody> observable,
                           DataCallback success,
                           Callback callback) {
        loading.setValue(true);
        observable.map(ResponseBody::string)
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>(TAG) {
                @Override
                protected void onFailure(Throwable e) {
                    loading.setValue(false);
                    if (callback != null) {
                        callback.onError(e.getMessage());
                    }
                }

                @Override
                public void onSuccess(String payload) {
                    try {
                        JSONObject body = JSONObject.parseObject(payload);
                        // A response that parses to null, or with a non-zero errCode, becomes an
                        // exception whose message is errMsg, or errDlt when errMsg is empty, so
                        // callers see it through onError.
                        if (body == null || body.getIntValue("errCode") != 0) {
                            String message = body == null
                                ? "Empty response"
                                : body.getString("errMsg");
                            if (body != null && TextUtils.isEmpty(message)) {
                                message = body.getString("errDlt");
                            }
                            throw new RXRetrofitException(message);
                        }

                        JSONObject data = body.getJSONObject("data");
                        // Missing data is replaced with an empty object, so parseFolders sees no
                        // folders array and returns an empty list.
                        success.onData(data == null ? new JSONObject() : data);
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(e.getMessage());
                        }
                    } finally {
                        loading.setValue(false);
                    }
                }
            });
    }

    private List<ConversationFolder> parseFolders(JSONObject data) {
        JSONArray array = data.getJSONArray("folders");
        if (array == null) {
            return new ArrayList<>();
        }
        return array.toJavaList(ConversationFolder.class);
    }

    private ConversationFolder parseFolder(JSONObject data) {
        ConversationFolder folder = data.toJavaObject(ConversationFolder.class);
        if (folder.conversationIDs == null) {
            folder.conversationIDs = new ArrayList<>();
        }
        return folder;
    }

    /**
     * A JSON round trip builds new folder objects, so edits in the mutators do not change the
     * objects in the currently published list until replaceFolders publishes the copy.
     */
    private List<ConversationFolder> mutableFolders() {
        List<ConversationFolder> current = folders.val();
        if (current == null) {
            return new ArrayList<>();
        }
        return JSON.parseArray(JSON.toJSONString(current), ConversationFolder.class);
    }

    private void replaceFolders(List<ConversationFolder> next) {
        List<ConversationFolder> sorted = sortedCopy(next);
        folders.setValue(sorted);
        String userID = currentUserID();
        // With no signed-in user the new list is shown but not cached.
        if (!TextUtils.isEmpty(userID)) {
            preferences().edit().putString(cacheKey(userID), JSON.toJSONString(sorted)).apply();
        }
    }

    private List<ConversationFolder> sortedCopy(List<ConversationFolder> source) {
        List<ConversationFolder> sorted = source == null
            ? new ArrayList<>()
            : new ArrayList<>(source);
        // Sorts ascending by sort, and Collections.sort is stable, so folders with sort values 2,
        // 1, 1 become 1, 1, 2 with the two 1s keeping their order.
        Collections.sort(sorted, Comparator.comparingLong(folder -> folder.sort));
        return sorted;
    }

    private String currentUserID() {
        return BaseApp.inst().loginCertificate == null
            ? ""
            : BaseApp.inst().loginCertificate.userID;
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private String cacheKey(String userID) {
        // The key is built from the hash of the user ID, so a userID whose hashCode is 255 is
        // stored under folders_ff.
        return "folders_" + Integer.toHexString(userID.hashCode());
    }

    /**
     * Lets success handlers throw checked exceptions, which subscribe turns into onError calls.
     */
    private interface DataCallback {
        void onData(JSONObject data) throws Exception;
    }

    public interface Callback {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Gives onSuccess an empty default, so create callers only implement onCreated and onError.
     */
    public interface CreateCallback extends Callback {
        @Override
        default void onSuccess() {
        }

        void onCreated(ConversationFolder folder);
    }
}
