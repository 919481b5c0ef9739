package io.openim.android.demo.ui.audit;

import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MessageAuditFragment extends BaseFragment
    implements MessageAuditRealtimeClient.Listener {
    private final CustomerServiceRepository repository =
        CustomerServiceRepository.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles =
        new HashMap<>();
    private final Map<String, CustomerServiceRepository.AuditMark> marks =
        new HashMap<>();
    private EditText searchInput;
    private LinearLayout groupStrip;
    private RecyclerView list;
    private String filterUserID = "";
    private String selectedGroupID = "all";
    private String selectedQueue;
    private CustomerServiceRepository.AuditCursor nextCursor;
    private boolean hasMore;
    private boolean loadingPage;
    private int listRequestGeneration;
    private AuditListPosition rememberedPosition;
    private boolean visibleToUser;
    private AuditGroupStore groupStore;
    private boolean pendingListRefresh;
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private boolean restartPaginationOnNextHead;
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    private boolean marksSyncing;
    private boolean targetedSyncing;
    private boolean projectionPending;
    private int markRequestGeneration;
    private int targetedRequestGeneration;
    private final AuditSnapshotRefreshGate markRefreshGate =
        new AuditSnapshotRefreshGate(30000L);
    private final SerialDisposable listRead = new SerialDisposable();
    private final SerialDisposable marksRead = new SerialDisposable();
    private final CompositeDisposable targetedReads = new CompositeDisposable();
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;
    private String renderedGroupTabs;
    private String renderedGroupFilter;
    private int groupRenderPosition;

    private void refreshMarks(boolean force) {
        if (checkListScope(true)) return;
        if (!markRefreshGate.start(
            SystemClock.elapsedRealtime(), force)) {
            return;
        }
        // Each refresh takes a new generation, so pages still arriving from an older refresh are
        // dropped. Marks and profiles are collected into fresh maps and applied only once the last
        // page arrives, so a partial read never replaces the current marks.
        int generation = ++markRequestGeneration;
        marksSyncing = true;
        renderSyncStatus();
        loadMarksPage(null, generation, new LinkedHashMap<>(),
            new LinkedHashMap<>());
    }

    private void loadMarksPage(
        CustomerServiceRepository.AuditCursor cursor, int generation,
        Map<String, CustomerServiceRepository.AuditMark> snapshot,
        Map<String, CustomerServiceRepository.AuditProfile> snapshotProfiles) {
        marksRead.set(repository.listAuditMarks(cursor, 100, true,
            new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMarkPage>() {
            @Override public void onSuccess(
                CustomerServiceRepository.AuditMarkPage page) {
                // A stale generation, or a fragment that is no longer attached or has no list
                // view, ignores the page and stops the chain.
                if (generation != markRequestGeneration || !isAdded()
                    || list == null) return;
                // A null page ends the read, and whatever was collected so far is applied as the
                // full snapshot.
                if (page == null) {
                    finishMarkRefresh(generation, snapshot, snapshotProfiles);
                    return;
                }
                if (page.profiles != null) {
                    snapshotProfiles.putAll(page.profiles);
                }
                if (page.marks != null) {
                    for (CustomerServiceRepository.AuditMark mark
                        : page.marks) {
                        if (mark != null
                            && !TextUtils.isEmpty(mark.userID)) {
                            snapshot.put(mark.userID, mark);
                        }
                    }
                }
                // Paging continues only when the page has more data and also gives a cursor. If it
                // has more but no cursor, the read finishes with what it has.
                if (page.hasMore && page.nextCursor != null) {
                    loadMarksPage(page.nextCursor, generation, snapshot,
                        snapshotProfiles);
                } else {
                    finishMarkRefresh(generation, snapshot,
                        snapshotProfiles);
                }
            }

            @Override public void onError(int code, String message) {
                // On failure the current marks stay in place. The gate is told the run did not
                // succeed, and a queued rerun starts only while the list exists and is visible.
                if (generation != markRequestGeneration) return;
                marksSyncing = false;
                boolean rerun = markRefreshGate.finish(
                    SystemClock.elapsedRealtime(), false);
                renderSyncStatus();
                if (rerun && list != null && visibleToUser) {
                    refreshMarks();
                }
            }
        }));
    }

    private void finishMarkRefresh(
        int generation, Map<String, CustomerServiceRepository.AuditMark> marksSnapshot,
        Map<String, CustomerServiceRepository.AuditProfile> profilesSnapshot) {
        if (generation != markRequestGeneration || !isAdded() || list == null) return;
        // Marks are replaced as a whole, so a mark missing from the snapshot disappears. Profiles
        // are merged, so entries not in the snapshot are kept.
        marks.clear();
        marks.putAll(marksSnapshot);
        profiles.putAll(profilesSnapshot);
        marksSyncing = false;
        // The gate is closed only after the new state is stored, so a rerun it asks for reads from
        // the updated marks.
        boolean rerun = markRefreshGate.finish(
            SystemClock.elapsedRealtime(), true);
        adapter.applyMarkState();
        renderGroupTabs();
        renderSyncStatus();
        if (rerun) refreshMarks();
    }

    private void applySearch() {
        takeWorkspaceControl();
        String keyword = searchInput == null
            ? ""
            : searchInput.getText().toString().trim();
        if (usesPersonalList()) {
            selectGroup("all");
        }
        boolean changed = !TextUtils.equals(keyword, filterUserID);
        // If the keyword is unchanged and a page is already loading, another request would only
        // repeat it.
        if (!changed && loadingPage) return;
        resetQueryRetry();
        // Bumping both generations makes callbacks from list and targeted reads still in flight
        // ignore their results, which keeps rows from the old keyword out of the new list.
        if (changed) {
            listSnapshots.clear();
            listRequestGeneration++;
            targetedRequestGeneration++;
            listRead.set(null);
            targetedReads.clear();
            targetedSyncing = false;
            activeTargetedChanges = null;
            loadingPage = false;
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            rememberedPosition = null;
            filterUserID = keyword;
            nextCursor = null;
            hasMore = false;
            pagination.reset();
            adapter.setData(null, true);
        }
        beginPaginationAction();
        restartPaginationOnNextHead = true;
        refresh();
    }

    private boolean usesKeywordSearch() {
        CustomerServiceRepository.Capabilities capabilities =
            repository.capabilities.val();
        // Keyword search is used only when no fixed filter_user_id argument is given, the keyword
        // is non-empty, and the capabilities allow both auditing and conversation search.
        return (getArguments() == null
            || TextUtils.isEmpty(getArguments().getString("filter_user_id")))
            && !TextUtils.isEmpty(filterUserID)
            && capabilities != null && capabilities.canAuditMessages()
            && capabilities.messageAuditConversationSearch;
    }

    private Disposable requestConversationPage(
        CustomerServiceRepository.AuditCursor cursor, int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        // A head read (null cursor) that needs a projection, or that targets a server-side group,
        // reads far enough to cover what was already browsed instead of returning a single page.
        if (cursor == null && (projectionPending || usesServerUserGroup())) {
            return requestProjectionSnapshot(limit, callback);
        }
        return requestOrdinaryPage(cursor, limit, callback);
    }

    private Disposable requestOrdinaryPage(
        CustomerServiceRepository.AuditCursor cursor, int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        if (usesOngoingList()) {
            return repository.listOngoingAuditConversations(filterUserID,
                getArguments() == null
                    || TextUtils.isEmpty(getArguments().getString("filter_user_id")),
                cursor, limit, callback);
        }
        if (usesPersonalList()) {
            return requestPersonalSnapshot(cursor, limit, callback);
        }
        if (usesServerUserGroup()) {
            return repository.listGroupedAuditConversations(
                AuditGroupPolicy.serverGroup(selectedGroupID), filterUserID,
                usesKeywordSearch(), cursor, limit, callback);
        }
        return usesKeywordSearch()
            ? repository.searchAuditConversations(filterUserID, cursor,
                limit, callback)
            : repository.listAuditConversations(filterUserID, cursor, limit,
                callback);
    }

    private CustomerServiceRepository.AuditCursor browsedConversationBoundary() {
        // A boundary exists only for the unfiltered "all" list with items loaded. The confirmed
        // tail is preferred, then a complete next cursor, then the oldest loaded row.
        if (!TextUtils.equals(selectedGroupID, "all")
            || !TextUtils.isEmpty(filterUserID)
            || adapter.sourceItems.isEmpty()) {
            return null;
        }
        if (pagination.confirmedConversationTail != null) {
            return pagination.confirmedConversationTail;
        }
        if (nextCursor != null && nextCursor.cursorTime > 0
            && !TextUtils.isEmpty(nextCursor.cursorConversationID)) {
            return nextCursor;
        }
        return oldestConversation(adapter.sourceItems);
    }

    private static CustomerServiceRepository.AuditCursor oldestConversation(
        List<CustomerServiceRepository.AuditConversation> items) {
        CustomerServiceRepository.AuditCursor oldest = null;
        for (CustomerServiceRepository.AuditConversation item : items) {
            // Rows without a time or an ID cannot form a cursor and are skipped. For rows
            // (100,"b"), (100,"a") and (200,"c"), the oldest is (100,"a").
            if (item == null || item.lastMessageAt <= 0
                || TextUtils.isEmpty(item.conversationID)) continue;
            if (oldest == null || compareConversationCursor(
                item.lastMessageAt, item.conversationID, oldest) < 0) {
                oldest = new CustomerServiceRepository.AuditCursor();
                oldest.cursorTime = item.lastMessageAt;
                oldest.cursorConversationID = item.conversationID;
            }
        }
        return oldest;
    }

    private void rememberConversationBoundary(
        CustomerServiceRepository.AuditConversationPage page,
        boolean atBoundary) {
        // Only the unfiltered "all" list records a tail, since it is the only list
        // browsedConversationBoundary reads it for.
        if (!TextUtils.equals(selectedGroupID, "all")
            || !TextUtils.isEmpty(filterUserID)) {
            return;
        }
        CustomerServiceRepository.AuditCursor next = page.nextCursor;
        if (next == null || next.cursorTime <= 0
            || TextUtils.isEmpty(next.cursorConversationID)) {
            next = oldestConversation(page.conversations);
        }
        CustomerServiceRepository.AuditCursor tail =
            pagination.confirmedConversationTail;
        // At a boundary the tail is overwritten, and it becomes null when no cursor can be formed.
        // Otherwise it only moves to an older position.
        if (atBoundary || tail == null
            || (next != null
            && compareConversationCursor(next.cursorTime,
            next.cursorConversationID, tail) < 0)) {
            pagination.confirmedConversationTail = next;
        }
    }

    private static int compareConversationCursor(
        long time, String conversationID,
        CustomerServiceRepository.AuditCursor cursor) {
        // Cursors are ordered by time first, then by conversation ID as a tie-break. The
        // conversationID passed in must be non-null.
        int byTime = Long.compare(time, cursor.cursorTime);
        return byTime != 0
            ? byTime
            : conversationID.compareTo(cursor.cursorConversationID);
    }

    // Reads pages until the browsed boundary (or the already loaded count) is covered,
    // failing when a cursor repeats or does not move backwards.
    private Disposable requestProjectionSnapshot(
        int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        CompositeDisposable reads = new CompositeDisposable();
        // The target is never below the number of rows already shown, so a refresh does not shrink
        // the list. With limit 50 and 120 rows loaded, the target is 120.
        int target = Math.max(limit, adapter.sourceItems.size());
        int generation = listRequestGeneration;
        CustomerServiceRepository.AuditCursor boundary =
            browsedConversationBoundary();
        CustomerServiceRepository.AuditConversationPage accumulated =
            new CustomerServiceRepository.AuditConversationPage();
        Map<String, CustomerServiceRepository.AuditConversation> fetched =
            new LinkedHashMap<>();
        // Cursor keys seen so far. A repeated key means the server is looping, and the read fails.
        Set<String> cursors = new HashSet<>();
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>
            read = new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            CustomerServiceRepository.AuditCursor previousCursor;

            @Override public void onSuccess(
                CustomerServiceRepository.AuditConversationPage page) {
                // A hidden fragment drops the page without calling back, which leaves the caller's
                // request unresolved.
                if (reads.isDisposed()
                    || generation != listRequestGeneration || !visibleToUser) return;
                if (page == null || page.conversations == null) {
                    callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                    return;
                }
                for (CustomerServiceRepository.AuditConversation conversation
                    : page.conversations) {
                    if (conversation != null) {
                        // Keyed by conversation ID. A row seen again on a later page replaces the
                        // earlier copy but keeps its first position.
                        fetched.put(conversation.conversationID, conversation);
                    }
                }
                // Profiles are merged across pages. Paging fields always come from the latest
                // page.
                accumulated.profiles.putAll(page.profiles);
                accumulated.hasMore = page.hasMore;
                accumulated.nextCursor = page.nextCursor;
                accumulated.serverTime = page.serverTime;
                boolean complete = !page.hasMore;
                if (!complete) {
                    CustomerServiceRepository.AuditCursor cursor = page.nextCursor;
                    String cursorKey = cursorKey(cursor);
                    if (cursorKey == null || !cursors.add(cursorKey)) {
                        callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                        return;
                    }
                    if (boundary != null) {
                        // Against a boundary, each cursor must be complete and strictly older than
                        // the previous one. The read is complete once the cursor reaches or passes
                        // the boundary.
                        if (cursor.cursorTime <= 0
                            || TextUtils.isEmpty(cursor.cursorConversationID)
                            || (previousCursor != null
                            && compareConversationCursor(cursor.cursorTime,
                            cursor.cursorConversationID, previousCursor) >= 0)) {
                            callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                            return;
                        }
                        previousCursor = cursor;
                        complete = compareConversationCursor(
                            cursor.cursorTime, cursor.cursorConversationID,
                            boundary) <= 0;
                    } else {
                        previousCursor = cursor;
                        // Without a boundary, paging stops when the target is reached. It is also
                        // capped at target / limit + 5 distinct cursors; with target 120 and limit
                        // 50, that is 7.
                        complete = !page.hasMore || fetched.size() >= target;
                        if (!complete
                            && cursors.size() > target / limit + 5) {
                            callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                            return;
                        }
                    }
                }
                if (complete) {
                    accumulated.conversations = new ArrayList<>(fetched.values());
                    callback.onSuccess(accumulated);
                } else {
                    // Later pages go into the same composite, so disposing the returned handle
                    // cancels the whole chain.
                    reads.add(raw(page.nextCursor, this));
                }
            }

            @Override
            public void onError(int code, String message) {
                if (!reads.isDisposed()
                    && generation == listRequestGeneration) {
                    callback.onError(code, message);
                }
            }

            private Disposable raw(
                CustomerServiceRepository.AuditCursor cursor,
                CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> transport) {
                // Personal lists read marked conversations for the group's mark scope. Everything
                // else uses the ordinary page path.
                return usesPersonalList()
                    ? repository.listMarkedAuditConversations(cursor, limit,
                    AuditGroupPolicy.markScope(selectedGroupID), transport)
                    : requestOrdinaryPage(cursor, limit, transport);
            }
        };
        reads.add(usesPersonalList()
            ? repository.listMarkedAuditConversations(null, limit,
            AuditGroupPolicy.markScope(selectedGroupID), read)
            : requestOrdinaryPage(null, limit, read));
        return reads;
    }

    private Disposable requestPersonalSnapshot(
        CustomerServiceRepository.AuditCursor cursor, int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        CompositeDisposable reads = new CompositeDisposable();
        // Only a head read has a target. With a cursor the target is 0, so one page is enough.
        int target = cursor == null ? adapter.sourceItems.size() : 0;
        int generation = listRequestGeneration;
        CustomerServiceRepository.AuditConversationPage accumulated =
            new CustomerServiceRepository.AuditConversationPage();
        Set<String> cursors = new HashSet<>();
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>
            read = new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            int pages;

            @Override public void onSuccess(
                CustomerServiceRepository.AuditConversationPage page) {
                if (reads.isDisposed()
                    || generation != listRequestGeneration || !visibleToUser) return;
                if (page == null) {
                    callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                    return;
                }
                // Earlier rows are merged with this page by ID, keeping their order. A repeated ID
                // takes the newer copy.
                Map<String, CustomerServiceRepository.AuditConversation> byID =
                    new LinkedHashMap<>();
                for (CustomerServiceRepository.AuditConversation item
                    : accumulated.conversations) {
                    byID.put(item.conversationID, item);
                }
                for (CustomerServiceRepository.AuditConversation item
                    : page.conversations) {
                    if (item != null) byID.put(item.conversationID, item);
                }
                accumulated.conversations = new ArrayList<>(byID.values());
                accumulated.profiles.putAll(page.profiles);
                accumulated.hasMore = page.hasMore;
                accumulated.nextCursor = page.nextCursor;
                accumulated.serverTime = page.serverTime;
                String cursorKey = cursorKey(page.nextCursor);
                boolean progressed = cursorKey != null && cursors.add(cursorKey);
                // A cursor that is missing or already seen is cleared, so the caller does not page
                // from it again.
                if (page.hasMore && !progressed) {
                    accumulated.nextCursor = null;
                }
                if (!page.hasMore
                    || accumulated.conversations.size() >= target) {
                    callback.onSuccess(accumulated);
                    return;
                }
                // Another page is read only while the cursor keeps moving and the page count stays
                // under target / limit + 5. Otherwise the read fails.
                if (progressed && ++pages < target / limit + 5) {
                    reads.add(repository.listMarkedAuditConversations(
                        page.nextCursor, limit,
                        AuditGroupPolicy.markScope(selectedGroupID), this));
                    return;
                }
                callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
            }

            @Override
            public void onError(int code, String message) {
                // Transport errors pass straight through, without the generation or visibility
                // checks.
                callback.onError(code, message);
            }
        };
        reads.add(repository.listMarkedAuditConversations(cursor, limit,
            AuditGroupPolicy.markScope(selectedGroupID), read));
        return reads;
    }

    private void renderGroupTabs() {
        updateCardStyleSwitch();
        if (groupStrip == null || groupStore == null) return;
        List<AuditGroupStore.Group> groups = groupStore.groups();
        int unread = MessageAuditInAppCoordinator.getInstance().totalUnread();
        int interceptingUnread =
            MessageAuditInAppCoordinator.getInstance().interceptingUnread();
        // The model covers the selected group and every group's fields. The signature adds
        // everything else that changes the tabs, so an identical signature skips the rebuild.
        String model = selectedGroupID + ":" + JSON.toJSONString(groups);
        CustomerServiceRepository.Capabilities capabilities =
            repository.capabilities.val();
        boolean appealsAvailable = capabilities != null
            && capabilities.canReviewAccountAppeals();
        boolean feedbackAvailable = capabilities != null
            && capabilities.canReviewUserFeedback();
        String signature = interceptingAvailable()
            + ":" + superGroupsAvailable() + ":" + ongoingAvailable()
            + ":" + selectedQueue + ":" + model + ":" + unread
            + ":" + interceptingUnread
            + ":" + appealsAvailable + ":" + feedbackAvailable;
        if (signature.equals(renderedGroupTabs)) return;
        // Unread counts and tab availability change the signature but not the model. The filter is
        // re-applied only when the model changes.
        boolean filterChanged = !model.equals(renderedGroupFilter);
        renderedGroupTabs = signature;
        renderedGroupFilter = model;
        adapter.updateGroups(groups);
        // Counts the chips placed in this render. Chips beyond it are removed after the create
        // chip is added.
        groupRenderPosition = 0;
        addGroupTab("all", "全部审核", false);
        addGroupTab("marked", "已标记对话", false, unread);
        if (ongoingAvailable()) {
            addGroupTab("ongoing_calls", "通话中", false);
        }
        if (interceptingAvailable()) {
            addGroupTab("intercepting", "正在拦截", false,
                interceptingUnread);
        }
        addGroupTab("marked_users", "标记用户", false);
        if (superGroupsAvailable()) {
            addGroupTab("others_marked", "其他管理员标记的对话", false);
            addGroupTab("others_marked_users", "其他管理员标记的用户", false);
        }
        if (appealsAvailable) {
            addGroupTab("account_appeals", "用户申诉", false);
        }
        if (feedbackAvailable) {
            addGroupTab("user_feedback", "用户反馈", false);
        }
        // Custom groups follow the built-in tabs, and the create chip always comes last.
        for (AuditGroupStore.Group group : groups) {
            addGroupTab(group.id, group.name, true);
        }
        TextView create = groupChip("__create");
        create.setText("＋ 新建");
        create.setOnClickListener(view -> showCreateGroupDialog());
        // Drop chips left over from a previous, longer render.
        while (groupStrip.getChildCount() > groupRenderPosition) {
            groupStrip.removeViewAt(groupRenderPosition);
        }
        if (filterChanged) adapter.applyFilter();
    }
}
