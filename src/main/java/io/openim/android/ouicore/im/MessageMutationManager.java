/*
 * Keeps a per-account list of edit and delete mutations for chat messages and uses it to patch or
 * hide SDK Message objects before they are shown. Mutations arrive from push notifications, from
 * local edit and delete actions, and from paged server sync; all of them go through upsert, which
 * decides whether the newer one wins, and through persist, which writes the list and the sync
 * cursor to SharedPreferences. A second, separate recipient-view sync pages server state into
 * RecipientMessageState, then works through its pending effects one by one: it cancels
 * notifications and deletes local copies, then acknowledges each effect. The stateful entry points
 * are synchronized on the singleton and call ensureCurrentUserLoaded first. On an account change
 * that method resets everything and bumps a generation counter, so async callbacks from the old
 * account exit through currentSync. Listeners receive the affected conversation IDs on the UI
 * handler.
 */
package io.openim.android.ouicore.im;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LiveLocationPayload;
import io.openim.android.ouicore.identity.RetiredMessageGuard;
import io.openim.android.ouicore.im.MessageMutationPayloadParser.Mutation;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureElem;
import io.openim.android.sdk.models.SearchParams;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SearchResultItem;
import io.openim.android.sdk.models.TextElem;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Process-wide singleton: its monitor guards the mutation list, cursors, location index and
 * recipient state, while listeners sit in a copy-on-write list so notification can iterate them
 * without the lock.
 */
public final class MessageMutationManager {
    private static final String PREFERENCES = "message_mutations";
    /**
     * Page size shared by both the mutation sync and the recipient-view sync requests.
     */
    private static final int PAGE_SIZE = 100;
    private static final String TAG = "MessageMutation";
    /**
     * Cap on the in-memory and persisted mutation list; upsert drops entries from the front
     * (earliest accepted) once the size exceeds it.
     */
    private static final int MAX_PERSISTED_MUTATIONS = 1500;

    private static final MessageMutationManager INSTANCE =
        new MessageMutationManager();

    /**
     * Ordered by acceptance time, newest at the end; lookups scan from the end so the most
     * recently accepted matching entry wins.
     */
    private final List<Mutation> mutations = new ArrayList<>();
    private final CopyOnWriteArrayList<Listener> listeners =
        new CopyOnWriteArrayList<>();

    /**
     * Account the in-memory state belongs to; empty means nobody is logged in, and persist and the
     * syncs do nothing in that case.
     */
    private String loadedUserID = "";
    /**
     * Incremented on every account switch; async requests capture it and compare it in currentSync
     * so responses for a previous account are discarded.
     */
    private long accountGeneration;
    /**
     * Set when a sender-picture refresh arrives while a mutation sync is running; the end of that
     * sync consumes it and starts one more sync.
     */
    private boolean syncAgainRequested;

    /**
     * Keyset cursor (updatedAt plus serverMsgID) marking where the next mutation sync page
     * resumes; persisted with the mutation list.
     */
    private long cursorUpdatedAt;
    private String cursorServerMsgID = "";
    /**
     * Rebuilt for each account from its stored snapshot; its cursor, pending effects and view
     * rules drive the recipient-view sync and applyRecipientView.
     */
    private RecipientMessageState recipientState;
    /**
     * False after the stored recipient snapshot failed to parse; while false, single-chat messages
     * received by this user are hidden and notification suppression is off, until a page is saved
     * successfully.
     */
    private boolean recipientStateValid = true;
    /**
     * Single-flight flag for the recipient sync; requests during a run only set
     * recipientSyncAgain, so any number of them collapse into one rerun.
     */
    private boolean recipientSyncInFlight;

    private boolean recipientSyncAgain;

    /**
     * Tracks deleted live-location sessions so every message of a deleted session stays hidden,
     * not only the one message that was deleted.
     */
    private LiveLocationDeletionIndex locationDeletions =
        new LiveLocationDeletionIndex();

    /**
     * True while a persist of the location index is already posted to the UI handler, so several
     * observations in a row cost one write.
     */
    private boolean locationPersistQueued;

    /**
     * Volatile so the unsynchronized read in handleBusinessNotification's caller path sees updates
     * from the network callbacks.
     */
    private volatile boolean syncInFlight;

    private MessageMutationManager() {}

    public static MessageMutationManager getInstance() {
        return INSTANCE;
    }

    public interface Listener {
        void onMessageMutationsChanged(Set<String> conversationIDs);
    }

    public void addListener(Listener listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Three payload kinds: a recipient refresh only starts the recipient-view sync; a
     * sender-picture refresh starts a full sync or queues a rerun if one is running; anything else
     * is parsed as a single mutation.
     */
    public synchronized void handleBusinessNotification(String data) {
        if (MessageMutationPayloadParser.isRecipientRefresh(data)) {
            ensureCurrentUserLoaded();
            syncRecipientViews();
            return;
        }
        if (MessageMutationPayloadParser.isSenderPictureRefresh(data)) {
            ensureCurrentUserLoaded();
            if (syncInFlight) {
                syncAgainRequested = true;
            } else {
                syncFromServer();
            }
            return;
        }

        Mutation mutation =
            MessageMutationPayloadParser.parseBusinessNotification(data);
        if (mutation == null) {
            return;
        }

        ensureCurrentUserLoaded();
        // upsert rejects older, duplicate or un-deleting mutations; in that case nothing is saved,
        // no notification is cleared and listeners are not told.
        if (!upsert(mutation)) {
            return;
        }
        persist();
        clearStaleNotification(mutation);

        // A delete also removes the SDK's local copy so the message does not come back from local
        // history.
        if (mutation.deleted) {
            deleteFromSdkStorage(mutation);
        }

        notifyChanged(singleConversationSet(mutation.conversationID));
    }

    /**
     * Records the user's own text edit. Unlike the notification path, the notification cleanup,
     * in-place patching and listener call run even when upsert reports no change, so the caller's
     * message always shows the new text.
     */
    public synchronized void applyLocalEdit(
        String conversationID,
        Message message,
        String text,
        long updatedAt
    ) {
        if (message == null || TextUtils.isEmpty(text)) {
            return;
        }
        ensureCurrentUserLoaded();

        Mutation mutation = new Mutation();
        mutation.conversationID = valueOrEmpty(conversationID);
        mutation.serverMsgID = valueOrEmpty(message.getServerMsgID());
        mutation.clientMsgID = valueOrEmpty(message.getClientMsgID());
        mutation.text = text;
        mutation.edited = true;
        // A missing or zero timestamp becomes the current time, so the edit still competes in
        // upsert's newer-wins ordering.
        mutation.updatedAt = updatedAt <= 0 ? System.currentTimeMillis() : updatedAt;
        // Mutations that isIdentifiable rejects are dropped before anything is stored or
        // broadcast.
        if (!mutation.isIdentifiable()) {
            return;
        }

        boolean changed = upsert(mutation);
        if (changed) {
            persist();
        }
        clearStaleNotification(mutation);
        // Patches the caller's Message in place through the matching mutation just stored; its
        // boolean result is not needed here.
        applyToMessage(message);
        notifyChanged(singleConversationSet(conversationID));
        L.i(TAG, "local edit dispatched, conversationID=" + conversationID
            + ", serverMsgID=" + mutation.serverMsgID);
    }

    /**
     * Local counterpart of a content replacement: besides plain text it keeps the content type and
     * raw content (picture JSON for 102, custom data for 110), which applyToMessage uses to
     * rebuild the message body.
     */
    public synchronized void applyLocalContent(
        String conversationID,
        Message message,
        int contentType,
        String content,
        String plainText,
        long updatedAt
    ) {
        if (message == null || TextUtils.isEmpty(content)) {
            return;
        }
        ensureCurrentUserLoaded();

        Mutation mutation = new Mutation();
        mutation.conversationID = valueOrEmpty(conversationID);
        mutation.serverMsgID = valueOrEmpty(message.getServerMsgID());
        mutation.clientMsgID = valueOrEmpty(message.getClientMsgID());
        mutation.groupID = valueOrEmpty(message.getGroupID());
        mutation.contentType = contentType;
        mutation.content = content;
        mutation.text = valueOrEmpty(plainText);
        mutation.edited = true;
        mutation.updatedAt = updatedAt <= 0
            ? System.currentTimeMillis()
            : updatedAt;
        if (!mutation.isIdentifiable()) {
            return;
        }

        boolean changed = upsert(mutation);
        if (changed) {
            persist();
        }
        clearStaleNotification(mutation);
        applyToMessage(message);
        notifyChanged(singleConversationSet(conversationID));
    }

    /**
     * Local delete. The location index is updated before the mutation is built, so a live-location
     * session is marked deleted even if the mutation itself turns out not to be identifiable.
     */
    public synchronized void applyLocalDelete(String conversationID,
                                             Message message, long updatedAt) {
        if (message == null) {
            return;
        }
        ensureCurrentUserLoaded();
        // Observing first registers this message's ids and session key with the index, then delete
        // is given those same ids.
        observeLocationMessage(message);
        locationDeletions.delete(message.getServerMsgID(),
            message.getClientMsgID());
        persistLocationDeletions();

        Mutation mutation = new Mutation();
        mutation.conversationID = valueOrEmpty(conversationID);
        mutation.serverMsgID = valueOrEmpty(message.getServerMsgID());
        mutation.clientMsgID = valueOrEmpty(message.getClientMsgID());
        mutation.deleted = true;
        mutation.updatedAt = updatedAt <= 0
            ? System.currentTimeMillis()
            : updatedAt;
        if (!mutation.isIdentifiable()) {
            return;
        }

        boolean changed = upsert(mutation);
        if (changed) {
            persist();
        }
        clearStaleNotification(mutation);
        // Local deletes always try to remove the SDK copy, even when upsert saw no change.
        deleteFromSdkStorage(mutation);
        notifyChanged(singleConversationSet(conversationID));
        L.i(TAG, "local delete dispatched, conversationID=" + conversationID
            + ", serverMsgID=" + mutation.serverMsgID);
    }

    /**
     * Always kicks the recipient-view sync, then starts the mutation sync from the stored cursor
     * unless nobody is logged in or a run is already in flight.
     */
    public synchronized void syncFromServer() {
        ensureCurrentUserLoaded();
        syncRecipientViews();
        if (TextUtils.isEmpty(loadedUserID) || syncInFlight) {
            return;
        }
        syncInFlight = true;
        syncPage(cursorUpdatedAt, cursorServerMsgID);
    }

    /**
     * Returns false to hide the message. Example: with recipientStateValid false, a message with
     * session type 1 and recvID equal to the logged-in user is hidden; otherwise
     * recipientState.applyTo decides, and a null state lets the message through.
     */
    private boolean applyRecipientView(Message message) {
        // Single chat (session type 1) messages to this user are hidden while
        // the recipient state could not be restored.
        return (recipientStateValid
            || message.getSessionType() != 1
            || !loadedUserID.equals(message.getRecvID()))
            && (recipientState == null
            || recipientState.applyTo(message));
    }

    /**
     * Per-account key for the recipient snapshot.
     */
    private String recipientKey(String userID) {
        return "recipient_views_v1_" + userID;
    }

    /**
     * Before the first page is requested, effects already pending in the restored state are
     * drained; the first page is then requested with upper 0.
     */
    private void syncRecipientViews() {
        if (loadedUserID.isEmpty()) {
            return;
        }
        if (recipientSyncInFlight) {
            recipientSyncAgain = true;
            return;
        }
        recipientSyncInFlight = true;
        String userID = loadedUserID;
        long generation = accountGeneration;
        drainRecipientEffects(userID, generation,
            () -> syncRecipientPage(userID, generation, 0));
    }

    /**
     * Does nothing for a stale account. A requested rerun is posted rather than run inline, so it
     * starts after the current callback has unwound, and the generation is checked again at that
     * time.
     */
    private void finishRecipientSync(String userID, long generation) {
        if (!currentSync(userID, generation)) {
            return;
        }
        recipientSyncInFlight = false;
        if (recipientSyncAgain) {
            recipientSyncAgain = false;
            Common.UIHandler.post(() -> {
                if (currentSync(userID, generation)) {
                    syncRecipientViews();
                }
            });
        }
    }

    /**
     * The request carries the state's own cursor and the upper bound returned by the previous
     * page; the first page sends 0.
     */
    private void syncRecipientPage(String userID, long generation,
                                   long upper) {
        if (!currentSync(userID, generation)) {
            return;
        }
        long cursor = recipientState == null ? 0 : recipientState.cursor;
        N.API(OneselfService.class)
            .syncRecipientViews(new Parameter()
                .add("cursor", cursor)
                .add("upper", upper)
                .add("limit", PAGE_SIZE)
                .buildJsonBody())
            .map(body -> body.string())
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>(TAG) {
                @Override
                protected void onFailure(Throwable e) {
                    // A network failure ends the run without retry; the next refresh or
                    // syncFromServer starts over.
                    if (currentSync(userID, generation)) {
                        finishRecipientSync(userID, generation);
                    }
                }

                @Override
                public void onSuccess(String body) {
                    if (!currentSync(userID, generation)) {
                        return;
                    }
                    try {
                        JSONObject response = JSON.parseObject(body);
                        // An unparsable body or a non-zero errCode is turned into an exception so
                        // that the catch below ends the run.
                        if (response == null
                            || response.getIntValue("errCode") != 0) {
                            throw new IllegalStateException(
                                "消息同步暂不可用");
                        }
                        JSONObject data = response.getJSONObject("data");
                        // preparePage builds the next snapshot; it is written with commit, which
                        // is synchronous, and the in-memory state is restored from it only after
                        // commit returns true.
                        JSONObject snapshot =
                            recipientState.preparePage(data);
                        boolean saved = preferences().edit()
                            .putString(recipientKey(userID),
                                snapshot.toJSONString())
                            .commit();
                        if (!saved) {
                            throw new IllegalStateException("消息状态保存失败");
                        }
                        recipientState.restore(snapshot);
                        // A successful save lifts the hiding applied while the stored state was
                        // unreadable.
                        recipientStateValid = true;
                        // The effects of this page are drained before the next page is requested;
                        // that repeats while the server reports hasMore, passing its upper value
                        // on.
                        drainRecipientEffects(userID, generation, () -> {
                            if (!currentSync(userID, generation)) {
                                return;
                            }
                            if (data.getBooleanValue("hasMore")) {
                                syncRecipientPage(userID, generation,
                                    data.getLongValue("upper"));
                            } else {
                                finishRecipientSync(userID, generation);
                            }
                        });
                    } catch (RuntimeException e) {
                        finishRecipientSync(userID, generation);
                        L.w(TAG, "recipient synchronization unavailable");
                    }
                }
            });
    }

    /**
     * Notifies listeners once for all conversations that have pending effects, then handles the
     * effects one at a time within a 5000 ms budget. Effects not reached before the deadline are
     * not acknowledged, and completion still runs.
     */
    private void drainRecipientEffects(String userID, long generation,
                                       Runnable completion) {
        if (!currentSync(userID, generation)) {
            return;
        }
        JSONArray effects = recipientState.pending();
        Set<String> changed = new java.util.HashSet<>();
        for (Object raw : effects) {
            changed.add(((JSONObject) raw).getString("conversationID"));
        }
        if (!changed.isEmpty()) {
            notifyChanged(changed);
        }
        drainRecipientTasks(userID, generation, effects, 0,
            SystemClock.elapsedRealtime() + 5000, completion);
    }

    /**
     * Each step runs one effect and then posts the next index to the UI handler. The recursion
     * ends when the list is exhausted or the deadline passes, and every step re-checks the account
     * generation.
     */
    private void drainRecipientTasks(String userID, long generation,
                                     JSONArray effects, int index,
                                     long deadline,
                                     Runnable completion) {
        if (!currentSync(userID, generation)) {
            return;
        }
        if (index >= effects.size()
            || SystemClock.elapsedRealtime() >= deadline) {
            completion.run();
            return;
        }

        JSONObject effect = effects.getJSONObject(index);
        String conversationID = effect.getString("conversationID");
        String clientMsgID = effect.getString("clientMsgID");
        // Guards next so it acts once per effect, whichever comes first: the timeout, an SDK
        // callback or a thrown exception.
        AtomicBoolean finished = new AtomicBoolean();
        // true removes the effect's operationID from the state and saves the new snapshot with
        // commit; false moves on and leaves the effect pending for a later run.
        Consumer<Boolean> next = acknowledge -> {
            if (finished.compareAndSet(false, true)
                && currentSync(userID, generation)) {
                if (acknowledge) {
                    JSONObject snapshot = recipientState.acknowledge(
                        java.util.Collections.singleton(
                            effect.getString("operationID")));
                    if (preferences().edit()
                        .putString(recipientKey(userID),
                            snapshot.toJSONString())
                        .commit()) {
                        recipientState.restore(snapshot);
                    }
                }
                Common.UIHandler.post(() -> drainRecipientTasks(userID,
                    generation, effects, index + 1, deadline, completion));
            }
        };
        // Watchdog: if the SDK never calls back, the step is released without acknowledgement at
        // the deadline. Example: 3200 ms already used fires it after 1800 ms; an expired deadline
        // still waits 1 ms.
        Common.UIHandler.postDelayed(() -> next.accept(false),
            Math.max(1, deadline - SystemClock.elapsedRealtime()));

        try {
            // Notifications for the message are cancelled for every effect, whatever its view.
            NotificationUtil.cancelMessageNotificationsRequired(
                BaseApp.inst(), conversationID, clientMsgID,
                effect.getString("serverMsgID"));
            // Views other than "deleted" need only that cancellation, so they are acknowledged at
            // once.
            if (!"deleted".equals(effect.getString("view"))) {
                next.accept(true);
                return;
            }

            // For a deleted view, the local copy is looked up by clientMsgID within the effect's
            // conversation.
            SearchParams params = new SearchParams();
            params.setConversationID(conversationID);
            params.setClientMsgIDList(Collections.singletonList(clientMsgID));
            OpenIMClient.getInstance().messageManager.findMessageList(
                new OnBase<SearchResult>() {
                    @Override
                    public void onSuccess(SearchResult result) {
                        if (finished.get()
                            || !currentSync(userID, generation)) {
                            return;
                        }
                        if (result == null) {
                            next.accept(false);
                            return;
                        }
                        List<SearchResultItem> items =
                            result.getFindResultItems();
                        // The SDK result may carry matches in either list; the find list is
                        // preferred.
                        if (items == null) {
                            items = result.getSearchResultItems();
                        }
                        // No item list with a non-zero total is treated as inconclusive and not
                        // acknowledged; no list with a total of 0 means nothing is stored locally
                        // and falls through to acknowledgement.
                        if (items == null && result.getTotalCount() != 0) {
                            next.accept(false);
                            return;
                        }
                        boolean delete = false;
                        if (items != null) {
                            for (SearchResultItem item : items) {
                                if (item == null
                                    || !conversationID.equals(
                                    item.getConversationID())
                                    || item.getMessageList() == null) {
                                    continue;
                                }
                                // Any matching local message that needsLocalDelete accepts marks
                                // the effect for deletion; an exception there leaves the effect
                                // pending.
                                for (Message message : item.getMessageList()) {
                                    if (clientMsgID.equals(
                                        message.getClientMsgID())) {
                                        try {
                                            delete |=
                                                RecipientMessageState
                                                    .needsLocalDelete(
                                                        effect, message);
                                        } catch (RuntimeException e) {
                                            next.accept(false);
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                        if (!delete) {
                            next.accept(true);
                            return;
                        }
                        // Acknowledged only after the SDK confirms the local delete; an error
                        // leaves the effect pending.
                        OpenIMClient.getInstance().messageManager
                            .deleteMessageFromLocalStorage(conversationID,
                                clientMsgID, new OnBase<String>() {
                                    @Override
                                    public void onError(int code,
                                                        String message) {
                                        next.accept(false);
                                    }

                                    @Override
                                    public void onSuccess(String ignored) {
                                        next.accept(true);
                                    }
                                });
                    }

                    @Override
                    public void onError(int code, String message) {
                        next.accept(false);
                    }
                }, java.util.Collections.singletonList(params));
        } catch (RuntimeException e) {
            next.accept(false);
        }
    }

    /**
     * Lets the notification layer drop alerts for messages that the recipient state already hides;
     * always false while the stored state is invalid.
     */
    public synchronized boolean suppressesRecipientNotification(
        String conversationID,
        String clientMsgID,
        String serverMsgID) {
        ensureCurrentUserLoaded();
        return recipientStateValid && recipientState != null
            && recipientState.suppressNotification(conversationID, clientMsgID,
            serverMsgID);
    }

    /**
     * Returns false when the message should be hidden, otherwise patches it in place and returns
     * the recipient-view verdict. History clearing and the retired-message check run before any
     * mutation lookup.
     */
    public synchronized boolean applyToMessage(Message message) {
        if (message == null) {
            return false;
        }
        if (!HistoryClearManager.getInstance().shouldKeep(message)) {
            return false;
        }
        if (RetiredMessageGuard.isRetired(message)) {
            return false;
        }
        ensureCurrentUserLoaded();

        observeLocationMessage(message);

        Mutation match = findMatching(message);
        // A deleted match hides the message and marks its live-location session; the index is
        // written only when delete reports a change.
        if (match != null && match.deleted) {
            // Record the deletion in the location index as well.
            if (locationDeletions.delete(message.getServerMsgID(),
                message.getClientMsgID())) {
                persistLocationDeletions();
            }
            return false;
        }
        String sessionKey = locationSessionKey(message);
        // Hides later live-location messages of a session that was deleted earlier, even when they
        // have no mutation of their own.
        if (locationDeletions.isDeleted(sessionKey)) {
            return false;
        }
        if (match == null) {
            return applyRecipientView(message);
        }
        // canApplyToSender decides from the logged-in user and the message's sender and receiver
        // whether the mutation counts for this copy; if not, only the recipient view applies.
        if (!match.canApplyToSender(loadedUserID, message.getSendID(),
            message.getRecvID())) {
            return applyRecipientView(message);
        }
        if (match.deleted) {
            return false;
        }

        // A picture edit replaces the picture only when the message is itself a picture; a custom
        // edit overwrites the custom data and ex and forces type 110; any other edit with text
        // goes into the text element.
        if (match.edited) {
            // 102: picture, 110: custom, 101: text
            if (match.contentType == 102) {
                applyImageReplacement(message, match.content);
            } else if (match.contentType == 110
                && !TextUtils.isEmpty(match.content)) {
                CustomElem customElem = message.getCustomElem();
                if (customElem == null) {
                    customElem = new CustomElem();
                    message.setCustomElem(customElem);
                }
                customElem.setData(match.content);
                message.setContentType(110);
                message.setEx(match.content);
            } else if (!TextUtils.isEmpty(match.text)) {
                TextElem textElem = message.getTextElem();
                if (textElem == null) {
                    textElem = new TextElem();
                    message.setTextElem(textElem);
                }
                textElem.setContent(match.text);
                // The type is switched to text only for a text mutation; other types keep their
                // own type and just receive the text.
                if (match.contentType == 101) {
                    message.setContentType(101);
                }
            }
        }
        return applyRecipientView(message);
    }

    /**
     * Shared with other classes in the package. The replacement is used only if it parses into a
     * PictureElem whose source picture has a non-empty URL; otherwise the message keeps its
     * picture.
     */
    static void applyImageReplacement(Message message, String content) {
        if (message.getContentType() != 102
            || TextUtils.isEmpty(content)) {
            return;
        }
        try {
            PictureElem pictureElem = JSON.parseObject(content,
                PictureElem.class);
            if (pictureElem != null && pictureElem.getSourcePicture() != null
                && !TextUtils.isEmpty(pictureElem.getSourcePicture().getUrl())) {
                message.setPictureElem(pictureElem);
            }
        } catch (RuntimeException ignored) {
            // Keep the original picture when the replacement is malformed.
        }
    }

    /**
     * Two passes. The first records every deleted message's live-location session before any
     * filtering, so in the second pass other messages of the same session are hidden too, whatever
     * their order in the list. The list is filtered in place, so it must support Iterator.remove.
     */
    public synchronized void applyToMessages(List<Message> sourceMessages) {
        if (sourceMessages == null || sourceMessages.isEmpty()) {
            return;
        }
        ensureCurrentUserLoaded();
        for (Message message : sourceMessages) {
            if (message == null) {
                continue;
            }
            observeLocationMessage(message);
            Mutation match = findMatching(message);
            if (match != null && match.deleted
                && locationDeletions.delete(message.getServerMsgID(),
                message.getClientMsgID())) {
                persistLocationDeletions();
            }
        }
        // History clearing runs on the whole list before the per-message pass, which checks it
        // again through shouldKeep.
        HistoryClearManager.getInstance().applyToMessages(sourceMessages);
        Iterator<Message> iterator = sourceMessages.iterator();
        while (iterator.hasNext()) {
            if (!applyToMessage(iterator.next())) {
                iterator.remove();
            }
        }
    }

    /**
     * Captures the account and generation at request time; senderPictureEdits asks the server to
     * include picture edits. The updatedAt and serverMsgID pair works as a keyset cursor.
     */
    private void syncPage(long updatedAt, String anchor) {
        String userID = loadedUserID;
        long generation = accountGeneration;
        Parameter parameter = new Parameter()
            .add("senderPictureEdits", true)
            .add("cursorUpdatedAt", updatedAt)
            .add("cursorServerMsgID", anchor == null ? "" : anchor)
            .add("limit", PAGE_SIZE);
        N.API(OneselfService.class)
            .syncMessageMutations(parameter.buildJsonBody())
            .map(body -> body.string())
            .compose(N.IOMain())
            .subscribe(new NetObserver<String>(TAG) {
                @Override
                protected void onFailure(Throwable e) {
                    // A failure for the current account ends the run and drops any queued rerun.
                    if (!currentSync(userID, generation)) {
                        return;
                    }
                    syncInFlight = false;
                    syncAgainRequested = false;
                    L.w(TAG, "mutation sync unavailable: " + e.getMessage());
                }

                @Override
                public void onSuccess(String body) {
                    if (!currentSync(userID, generation)) {
                        return;
                    }
                    try {
                        JSONObject response = JSON.parseObject(body);
                        // A rejected request ends the run the same way and logs the server's
                        // message.
                        if (response == null
                            || response.getIntValue("errCode") != 0) {
                            syncInFlight = false;
                            syncAgainRequested = false;
                            L.w(TAG, "mutation sync rejected: "
                                + errorMessage(response));
                            return;
                        }

                        JSONObject data = response.getJSONObject("data");
                        LinkedHashSet<String> changed = new LinkedHashSet<>();
                        if (data != null) {
                            JSONArray points = data.getJSONArray("mutations");
                            if (points != null) {
                                for (Object point : points) {
                                    Mutation mutation = MessageMutationPayloadParser
                                        .parseSyncMutation(point);
                                    // Only mutations that upsert accepts cause notification
                                    // cleanup, a listener update and an SDK delete.
                                    if (mutation != null
                                        && upsert(mutation)) {
                                        clearStaleNotification(mutation);
                                        if (!TextUtils.isEmpty(
                                            mutation.conversationID)) {
                                            changed.add(
                                                mutation.conversationID);
                                        }
                                        if (mutation.deleted) {
                                            deleteFromSdkStorage(mutation);
                                        }
                                    }
                                }
                            }

                            // The cursor advances only when the server sends nextCursor; it is
                            // persisted together with the mutations below.
                            JSONObject next = data.getJSONObject("nextCursor");
                            if (next != null) {
                                cursorUpdatedAt = next.getLongValue(
                                    "updatedAt");
                                cursorServerMsgID = valueOrEmpty(
                                    next.getString("serverMsgID"));
                            }
                            // Runs for every page, even one with no accepted mutations, so an
                            // advanced cursor is never lost.
                            persist();
                            if (!changed.isEmpty()) {
                                notifyChanged(changed);
                            }
                            // Further pages keep syncInFlight set and return early, so the
                            // end-of-run block below runs once per sync.
                            if (data.getBooleanValue("hasMore")
                                && next != null) {
                                syncPage(cursorUpdatedAt,
                                    cursorServerMsgID);
                                return;
                            }
                        }
                    } catch (Exception e) {
                        L.w(TAG, "invalid mutation sync response: "
                            + e.getMessage());
                    }
                    // A sender-picture refresh that arrived during the run starts one new sync,
                    // which resumes from the advanced cursor.
                    syncInFlight = false;
                    if (syncAgainRequested) {
                        syncAgainRequested = false;
                        syncFromServer();
                    }
                }
            });
    }

    /**
     * Also reloads the account if the login changed, which bumps the generation, so the check
     * always reflects the live account.
     */
    private synchronized boolean currentSync(String userID, long generation) {
        ensureCurrentUserLoaded();
        return generation == accountGeneration
            && TextUtils.equals(userID, loadedUserID);
    }

    /**
     * Rules in order: a delete is final and no later edit replaces it; the same non-empty eventID
     * counts as a duplicate; an older updatedAt loses; an identical mutation is ignored. Example:
     * current at 2000 and next at 1500 is rejected; next at 2000 with other text replaces it.
     */
    private synchronized boolean upsert(Mutation next) {
        Mutation current = findMatching(next);
        if (current != null) {
            if (current.deleted && !next.deleted) {
                return false;
            }
            if (!TextUtils.isEmpty(next.eventID)
                && next.eventID.equals(current.eventID)) {
                return false;
            }
            if (next.updatedAt < current.updatedAt) {
                return false;
            }
            if (sameMutation(current, next)) {
                return false;
            }
            // The replaced entry is removed and the new one appended, so list order follows
            // acceptance and trimming drops the earliest accepted.
            mutations.remove(current);
        }
        mutations.add(next);
        // Accepted deletes are mirrored into the location index.
        if (next.deleted && locationDeletions.delete(next.serverMsgID,
            next.clientMsgID)) {
            persistLocationDeletions();
        }
        while (mutations.size() > MAX_PERSISTED_MUTATIONS) {
            mutations.remove(0);
        }
        return true;
    }

    /**
     * Newest-first scan, so the most recently accepted mutation for a message is used.
     */
    private synchronized Mutation findMatching(Message message) {
        String serverMsgID = message.getServerMsgID();
        String clientMsgID = message.getClientMsgID();
        for (int i = mutations.size() - 1; i >= 0; i--) {
            Mutation mutation = mutations.get(i);
            if (matches(mutation, serverMsgID, clientMsgID)) {
                return mutation;
            }
        }
        return null;
    }

    private synchronized Mutation findMatching(Mutation value) {
        for (int i = mutations.size() - 1; i >= 0; i--) {
            Mutation mutation = mutations.get(i);
            if (matches(mutation, value.serverMsgID, value.clientMsgID)) {
                return mutation;
            }
        }
        return null;
    }

    /**
     * Either id is enough, and empty ids never match. Example: a mutation with only clientMsgID
     * "c1" matches a message with serverMsgID "s9" and clientMsgID "c1".
     */
    private boolean matches(Mutation mutation, String serverMsgID, String clientMsgID) {
        return (!TextUtils.isEmpty(serverMsgID)
            && TextUtils.equals(mutation.serverMsgID, serverMsgID))
            || (!TextUtils.isEmpty(clientMsgID)
            && TextUtils.equals(mutation.clientMsgID, clientMsgID));
    }

    /**
     * Field-by-field equality used to skip no-op updates; conversationID, groupID and the message
     * ids are not part of it.
     */
    private boolean sameMutation(Mutation left, Mutation right) {
        return left.updatedAt == right.updatedAt
            && left.deleted == right.deleted
            && left.edited == right.edited
            && TextUtils.equals(left.text, right.text)
            && left.contentType == right.contentType
            && TextUtils.equals(left.content, right.content)
            && left.senderOnly == right.senderOnly
            && TextUtils.equals(left.sendID, right.sendID)
            && TextUtils.equals(left.recvID, right.recvID)
            && TextUtils.equals(left.eventID, right.eventID);
    }

    /**
     * Needs both conversationID and clientMsgID. A failure is only logged; the stored delete
     * mutation still hides the message through applyToMessage.
     */
    private void deleteFromSdkStorage(Mutation mutation) {
        if (TextUtils.isEmpty(mutation.conversationID)
            || TextUtils.isEmpty(mutation.clientMsgID)) {
            return;
        }
        OpenIMClient.getInstance().messageManager.deleteMessageFromLocalStorage(
            mutation.conversationID,
            mutation.clientMsgID,
            new OnBase<String>() {
                @Override
                public void onError(int code, String error) {
                    L.w(TAG, "local mutation delete failed: " + code
                        + ", " + error);
                }

                @Override
                public void onSuccess(String ignored) {}
            }
        );
    }

    /**
     * Only edits and deletes make an already shown notification out of date.
     */
    private void clearStaleNotification(Mutation mutation) {
        if (mutation != null && (mutation.edited || mutation.deleted)) {
            NotificationUtil.cancelMessageNotifications(BaseApp.inst(),
                mutation.conversationID, mutation.clientMsgID,
                mutation.serverMsgID);
        }
    }

    /**
     * The set is copied so the caller can reuse it. Listeners run on the UI handler outside the
     * lock and are called even when the set is empty.
     */
    private void notifyChanged(Set<String> conversationIDs) {
        HashSet<String> copy = new HashSet<>(conversationIDs);
        Common.UIHandler.post(() -> {
            for (Listener listener : listeners) {
                listener.onMessageMutationsChanged(copy);
            }
        });
    }

    /**
     * No-op while the login is unchanged. On a change it restores the recipient snapshot, marking
     * it invalid if parsing fails, bumps the generation, and clears the mutations, cursors and
     * location index. For a non-empty account it then reloads them from preferences; after logout
     * everything stays empty.
     */
    private synchronized void ensureCurrentUserLoaded() {
        String userID = currentUserID();
        if (TextUtils.equals(userID, loadedUserID)) {
            return;
        }
        loadedUserID = userID;
        recipientSyncAgain = false;
        recipientState = new RecipientMessageState(userID);
        recipientStateValid = true;
        recipientSyncInFlight = false;
        try {
            String raw = preferences().getString(recipientKey(userID), "");
            if (raw != null && !raw.isEmpty()) {
                recipientState.restore(JSON.parseObject(raw));
            }
        } catch (RuntimeException e) {
            recipientState = new RecipientMessageState(userID);
            recipientStateValid = false;
        }
        // Bumping the generation makes every in-flight callback from the previous account fail
        // currentSync.
        accountGeneration++;
        syncAgainRequested = false;
        locationDeletions = new LiveLocationDeletionIndex();
        syncInFlight = false;
        mutations.clear();
        cursorUpdatedAt = 0;
        cursorServerMsgID = "";
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        SharedPreferences preferences = preferences();
        try {
            // A bad stored index is discarded and the fresh empty index stays.
            locationDeletions = LiveLocationDeletionIndex.restore(
                preferences.getString(locationKey(userID), ""));
        } catch (RuntimeException e) {
            L.w(TAG, "invalid location deletion index");
        }
        try {
            String raw = preferences.getString(mutationsKey(userID), "");
            if (!TextUtils.isEmpty(raw)) {
                // A bad stored list is discarded, leaving no mutations until the next sync.
                List<Mutation> stored = JSON.parseArray(raw, Mutation.class);
                if (stored != null) {
                    mutations.addAll(stored);
                }
            }
        } catch (Exception e) {
            L.w(TAG, "discard invalid mutation cache: " + e.getMessage());
        }
        cursorUpdatedAt = preferences.getLong(cursorTimeKey(userID), 0);
        cursorServerMsgID =
            preferences.getString(cursorMessageKey(userID), "");
    }

    /**
     * Writes the mutation list and both cursor parts in one asynchronous edit so they stay
     * consistent on disk.
     */
    private synchronized void persist() {
        if (TextUtils.isEmpty(loadedUserID)) {
            return;
        }
        preferences().edit()
            .putString(mutationsKey(loadedUserID), JSON.toJSONString(mutations))
            .putLong(cursorTimeKey(loadedUserID), cursorUpdatedAt)
            .putString(cursorMessageKey(loadedUserID), cursorServerMsgID)
            .apply();
    }

    private SharedPreferences preferences() {
        return BaseApp.inst().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Empty for messages that are not live-location custom messages or have no payload; otherwise
     * the key combines group, sender, receiver and the payload's session id.
     */
    private String locationSessionKey(Message message) {
        if (!IMUtil.isLiveLocationCustomMessage(message)) {
            return "";
        }
        LiveLocationPayload payload =
            IMUtil.getLiveLocationPayload(message);
        return payload == null ? "" : LiveLocationDeletionIndex.sessionKey(
            message.getGroupID(), message.getSendID(), message.getRecvID(),
            payload.sessionId);
    }

    /**
     * observe reports whether the index changed; only then is a write scheduled, and the posted
     * write takes the manager lock because it runs later on the UI thread.
     */
    private void observeLocationMessage(Message message) {
        if (!locationDeletions.observe(message.getServerMsgID(),
            message.getClientMsgID(), locationSessionKey(message))) {
            return;
        }
        // Coalesce index writes into a single post on the UI thread.
        if (locationPersistQueued) {
            return;
        }
        locationPersistQueued = true;
        Common.UIHandler.post(() -> {
            synchronized (MessageMutationManager.this) {
                locationPersistQueued = false;
                persistLocationDeletions();
            }
        });
    }

    /**
     * Asynchronous write; skipped when no account is loaded.
     */
    private void persistLocationDeletions() {
        if (!TextUtils.isEmpty(loadedUserID)) {
            preferences().edit()
                .putString(locationKey(loadedUserID),
                    locationDeletions.serialize())
                .apply();
        }
    }

    /**
     * Base64 of the UTF-8 user id without line breaks, so any id yields a single-line preference
     * key.
     */
    private String locationKey(String userID) {
        return "location_delete_v1_" + Base64.encodeToString(
            userID.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Empty when there is no login certificate or its userID is null.
     */
    private String currentUserID() {
        return BaseApp.inst().loginCertificate == null
            ? ""
            : valueOrEmpty(BaseApp.inst().loginCertificate.userID);
    }

    /**
     * The mutation and cursor keys use the user id's hashCode in hex, unlike the location and
     * recipient keys.
     */
    private String mutationsKey(String userID) {
        return "items_" + Integer.toHexString(userID.hashCode());
    }

    private String cursorTimeKey(String userID) {
        return "cursor_time_" + Integer.toHexString(userID.hashCode());
    }

    private String cursorMessageKey(String userID) {
        return "cursor_message_" + Integer.toHexString(userID.hashCode());
    }

    /**
     * An empty conversation id gives an empty set; listeners are still called with it.
     */
    private Set<String> singleConversationSet(String conversationID) {
        HashSet<String> result = new HashSet<>();
        if (!TextUtils.isEmpty(conversationID)) {
            result.add(conversationID);
        }
        return result;
    }

    /**
     * Prefers the detailed errDlt text and falls back to errMsg.
     */
    private String errorMessage(JSONObject response) {
        if (response == null) {
            return "empty response";
        }
        String message = response.getString("errDlt");
        return TextUtils.isEmpty(message)
            ? response.getString("errMsg")
            : message;
    }

    /**
     * Normalises SDK and server nulls so comparisons and stored fields never hold null.
     */
    private String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

}
