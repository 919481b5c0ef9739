package io.openim.android.demo.ui.audit;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessageAuditFragment extends BaseFragment
        implements MessageAuditRealtimeClient.Listener {
    private RecyclerView list;
    private TextView empty;
    private ProgressBar loading;
    private TextView searchNotice;
    private AuditGroupStore groupStore;
    private boolean compactPreviews;
    private boolean visibleToUser;
    private int ongoingFailures;
    private boolean ongoingUnsupported;

    private CustomerServiceRepository.AuditCursor nextCursor;
    @Nullable
    private String retryAppendCursor;
    private String filterUserID = "";
    @Nullable
    private String selectedQueue;
    /** 当前选中的分组，"all" 表示全部。 */
    private String selectedGroupID = "all";
    private boolean hasMore;
    private boolean loadingPage;
    private boolean restartPaginationOnNextHead;
    private boolean conversationsSyncing;
    private int listRequestGeneration;
    private boolean pendingListRefresh;
    private boolean projectionPending;
    @Nullable
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private int paginationEpoch;
    private final AuditReadRecovery readRecovery = new AuditReadRecovery();

    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private final java.util.Map<String, ListSnapshot> listSnapshots = new java.util.HashMap<>();
    private final io.openim.android.demo.ui.audit.AuditEntryRefreshGate entryRefreshGate =
            new io.openim.android.demo.ui.audit.AuditEntryRefreshGate();
    private final io.reactivex.disposables.SerialDisposable listRead =
            new io.reactivex.disposables.SerialDisposable();
    @Nullable
    private Runnable autoPagination;

    private void showConversationGroupPicker(
            CustomerServiceRepository.AuditConversation item) {
        if (!isAdded() || item == null) return;
        android.app.Dialog dialog = new android.app.Dialog(requireContext());
        android.view.View sheet = android.view.LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_audit_group_picker, null);
        dialog.setContentView(sheet);
        android.view.Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            window.setSoftInputMode(
                    android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // 审核分组是单选分类：一个会话只会保留在一个分组中。
        ((TextView) sheet.findViewById(R.id.groupHint))
                .setText("整段审核会话只会保留在一个分组中");
        android.widget.LinearLayout groupList =
                sheet.findViewById(R.id.groupList);
        renderConversationGroupChoices(dialog, groupList, item);
        EditText name = sheet.findViewById(R.id.groupName);
        sheet.findViewById(R.id.createGroup).setOnClickListener(view -> {
            AuditGroupStore.Group created =
                    groupStore.create(name.getText().toString());
            // A null result is treated as an invalid or empty name; the dialog stays open so it
            // can be corrected.
            if (created == null) {
                name.setError("请输入分组名称");
                return;
            }
            groupStore.moveConversation(item.conversationID, created.id);
            dialog.dismiss();
            renderGroupTabs();
            toast("会话已移动到“" + created.name + "”");
        });
        sheet.findViewById(R.id.cancel).setOnClickListener(view -> dialog.dismiss());
        dialog.setOnShowListener(ignored -> {
            android.view.Window created = dialog.getWindow();
            if (created != null) {
                // Width is set once the dialog is shown, at 88% of the screen: a 1080 px screen
                // gives 950 px.
                created.setLayout((int) (getResources().getDisplayMetrics().widthPixels * .88f),
                        android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    private void renderConversationGroupChoices(
            android.app.Dialog dialog, android.widget.LinearLayout groupList,
            CustomerServiceRepository.AuditConversation item) {
        groupList.removeAllViews();
        addConversationGroupChoice(dialog, groupList, item, null, "未分组");
        for (AuditGroupStore.Group group : groupStore.groups()) {
            addConversationGroupChoice(dialog, groupList, item, group.id, group.name);
        }
    }

    private void addConversationGroupChoice(android.app.Dialog dialog,
                                            android.widget.LinearLayout groupList,
                                            CustomerServiceRepository.AuditConversation item,
                                            @Nullable String groupID, String label) {
        TextView chip = (TextView) android.view.LayoutInflater.from(requireContext()).inflate(
                R.layout.item_audit_group_chip, groupList, false);
        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dp(42));
        params.bottomMargin = dp(8);
        chip.setLayoutParams(params);
        AuditGroupStore.Group stored =
                groupStore.groupForConversation(item.conversationID);
        // With no stored group only the "未分组" chip is selected; otherwise only the chip whose ID
        // matches.
        boolean selected = stored == null ? groupID == null
                : TextUtils.equals(stored.id, groupID);
        chip.setSelected(selected);
        chip.setText((chip.isSelected() ? "✓  " : "") + label);
        chip.setOnClickListener(view -> {
            // An empty group ID moves the conversation out of every group.
            groupStore.moveConversation(item.conversationID,
                    groupID == null ? "" : groupID);
            dialog.dismiss();
            renderGroupTabs();
            toast(groupID == null ? "会话已移出分组" : "会话已移动到“" + label + "”");
        });
        groupList.addView(chip);
    }

    /**
     * replace 为 true 时从首页重新读取，否则从 nextCursor 追加下一页。
     */
    private void loadPage(boolean replace) {
        if (checkListScope(true)) return;
        // While read recovery is deferring, a head refresh is remembered for later and an append
        // is dropped.
        if (deferReadRecovery()) {
            if (replace) pendingListRefresh = true;
            conversationsSyncing = false;
            renderSyncStatus();
            return;
        }
        // Only one page read runs at a time. A head refresh asked for meanwhile is queued through
        // pendingListRefresh and shown as syncing; an append asked for meanwhile is dropped.
        if (loadingPage) {
            if (replace) {
                pendingListRefresh = true;
                conversationsSyncing = true;
                renderSyncStatus();
            }
            return;
        }
        CustomerServiceRepository.AuditCursor cursor =
                replace ? null : nextCursor;
        // An append needs hasMore and the pagination policy's consent for this cursor key;
        // otherwise the current state is only re-rendered.
        if (!replace && (!hasMore || !pagination.beginAppend(cursorKey(cursor)))) {
            renderState();
            return;
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        if (capabilities == null || !capabilities.canAuditMessages()) {
            conversationsSyncing = false;
            renderPermissionUnavailable();
            renderSyncStatus();
            return;
        }
        loadingPage = true;
        if (compactPreviews) queueCardPreviews();
        final long startedAt = android.os.SystemClock.elapsedRealtime();
        captureListReadScope();
        scheduleListRecovery();
        if (replace) entryRefreshGate.started(visibleToUser);
        // Every request takes a new generation; callbacks from older requests return early, so
        // only the latest read can change list state.
        final int generation = ++listRequestGeneration;
        final boolean restartPagination = replace && restartPaginationOnNextHead;
        if (replace) restartPaginationOnNextHead = false;
        final boolean reconcileAfterProjection =
                replace && projectionPending;
        // A head refresh keeps already loaded items only in the plain list with items present, not
        // in ongoing, personal or server-group views, and not while a projection is pending.
        final boolean retainHistory = replace && !reconcileAfterProjection
                && !usesOngoingList() && !usesPersonalList()
                && !usesServerUserGroup() && !adapter.sourceItems.isEmpty();
        if (replace && loading != null && adapter.getItemCount() == 0
                && !pagination.hasSnapshot()) {
            loading.setVisibility(View.VISIBLE);
        }
        renderPaginationControl();
        // Page size is 30 for ongoing, 100 for a specific group, 50 with a user filter, and
        // otherwise the policy's browse limit.
        int pageSize = usesOngoingList() ? 30
                : !TextUtils.equals(selectedGroupID, "all") ? 100
                : TextUtils.isEmpty(filterUserID)
                ? AuditPaginationPolicy.browseLimit(replace, adapter.sourceItems.size()) : 50;
        CustomerServiceRepository.AuditCursor threadedCursor =
                cursor;
        listRead.set(requestConversationPage(cursor, pageSize,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            @Override public void onSuccess(CustomerServiceRepository.AuditConversationPage response) {
                if (generation != listRequestGeneration ||
                        recoverChangedReadScope()) return;
                // A missing body or missing list is handled like a 503 failure, so it goes through
                // the same recovery path.
                if (response == null || response.conversations == null) {
                    onError(503, "审核同步未完成");
                    return;
                }
                // loadingPage is cleared before the isAdded check, so a detached fragment does not
                // stay marked as loading.
                loadingPage = false;
                if (!isAdded() || list == null) return;
                MessageAuditFragment.this.readSucceeded();
                pagination.pageArrived(android.os.SystemClock.elapsedRealtime() - startedAt);
                if (reconcileAfterProjection) {
                    projectionPending = false;
                    profiles.clear();
                }
                if (usesOngoingList()) ongoingFailures = 0;
                if (response.profiles != null) profiles.putAll(response.profiles);
                // When history is kept and the server reports more, the head page is merged into
                // the loaded list instead of replacing it.
                boolean appendFromTrustedCursor = retainHistory && response.hasMore;
                // The deeper cursor already held is kept when the head response gives no usable
                // cursor key, or when its page overlaps the loaded boundary and no restart was
                // requested. Taking the head's cursor in those cases would send pagination back to
                // the second page.
                boolean sameCursor = appendFromTrustedCursor && hasMore && nextCursor != null
                        && (cursorKey(response.nextCursor) == null
                        || (!restartPagination && adapter.containsPageBoundary(response.conversations)));
                boolean advanceCursor = !sameCursor;
                rememberConversationBoundary(response, replace && !appendFromTrustedCursor);
                adapter.setData(response.conversations, replace && !appendFromTrustedCursor);
                ensureInterceptionOwnerNames(response.conversations);
                prefetchFriendships(response.conversations);
                if (advanceCursor) {
                    hasMore = response.hasMore;
                    nextCursor = response.nextCursor;
                }
                if (replace) pagination.headSucceeded(cursorKey(nextCursor), hasMore, advanceCursor);
                else pagination.appendSucceeded(cursorKey(threadedCursor), cursorKey(nextCursor), hasMore);
                if (replace) conversationsSyncing = false;
                renderState();
                finishPendingListRefresh();
                scheduleAutoPagination();
                queueCardPreviews();
                // 首屏已经绘制后再延后恢复。
                list.post(() -> {
                    restoreWorkspace();
                });
            }

            @Override public void onError(int code, String message) {
                if (generation != listRequestGeneration ||
                        recoverChangedReadScope()) return;
                loadingPage = false;
                if (!isAdded() || list == null) return;
                if (usesOngoingList()) {
                    ongoingFailures++;
                    // 404 on the ongoing list marks it unsupported and falls back to "all".
                    // Ongoing snapshots are removed again after selectGroup, because switching
                    // groups can store a new one. Returning here records no pagination failure.
                    if (code == 404) {
                        ongoingUnsupported = true;
                        listSnapshots.clear();
                        selectGroup("all");
                        listSnapshots.entrySet().removeIf(entry ->
                                entry.getKey().startsWith("ongoing:"));
                        toast("通话中分组暂未开放");
                        return;
                    }
                }
                pagination.failed(replace);
                // A retryable failure is handed to read recovery. A head refresh is queued again;
                // an append remembers its cursor key, so it is retried only if nextCursor has not
                // moved since.
                boolean recoverable = AuditReadRecovery.retryable(code);
                if (recoverable) {
                    readRecovery.failed(code,
                            android.os.SystemClock.elapsedRealtime());
                    if (replace) pendingListRefresh = true;
                    else retryAppendCursor = cursorKey(threadedCursor);
                } else {
                    // 永久性失败不再重试；释放读取恢复状态，并显示真实的错误态。
                    readSucceeded();
                }
                if (replace) conversationsSyncing = false;
                renderState();
                if (adapter.getItemCount() == 0 && empty != null) {
                    if (!recoverable) {
                        empty.setText((TextUtils.isEmpty(message) ? "列表加载失败" : message)
                                + "\n点击重试");
                        empty.setOnClickListener(ignored -> continuePagination());
                    }
                    empty.setVisibility(View.VISIBLE);
                } else if (!recoverable) {
                    toast(TextUtils.isEmpty(message) ? "加载失败，请稍后重试" : message);
                }
                // Auth failures drop cached audit visibility and fetch capabilities again.
                if (code == 401 || code == 403 || code == 1002) {
                    repository.invalidateAuditVisibility();
                    repository.refreshCapabilitiesAfterInvalidation();
                }
                renderSyncStatus();
                finishPendingListRefresh();
                queueCardPreviews();
            }
        }));
    }

    /**
     * 预取这些会话的好友关系；回调时列表、会话与可见性代际均未变化才更新。
     */
    private void prefetchFriendships(
            List<CustomerServiceRepository.AuditConversation> page) {
        RecyclerView currentList = list;
        if (currentList == null) return;
        CustomerServiceRepository.AuditSession scope =
                repository.captureAuditSession();
        long visibilityGeneration = repository.auditVisibility.generation();
        String host = io.openim.android.ouicore.utils.Constants.getChatTokenUrl();
        // The callback is posted to the main thread and dropped if the list, session, visibility
        // generation or chat token host changed, or if the fragment is hidden.
        AuditFriendshipController.prefetch(page, states -> currentList.post(() -> {
            if (list != currentList || !visibleToUser || !scope.isCurrent()
                    || visibilityGeneration != repository.auditVisibility.generation()
                    || !java.util.Objects.equals(host,
                    io.openim.android.ouicore.utils.Constants.getChatTokenUrl())) return;
            adapter.updateFriendships(states);
        }));
    }

    /** 仅为当前可见的已加载条目预取好友关系。 */
    private void prefetchVisibleFriendships() {
        // Prefetch runs only while scrolling is idle, so flings do not start a request for every
        // frame.
        if (list == null || !visibleToUser || selectedQueue != null
                || projectionPending
                || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                || !(list.getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager layout =
                (LinearLayoutManager) list.getLayoutManager();
        int first = layout.findFirstVisibleItemPosition();
        int last = layout.findLastVisibleItemPosition();
        if (first < 0 || last < first || first >= adapter.items.size()) return;
        // The sublist is copied because the prefetch finishes later and adapter.items may change
        // meanwhile. For first=3, last=10 and 8 items, it takes positions 3 to 7.
        prefetchFriendships(new ArrayList<>(adapter.items.subList(first,
                Math.min(last + 1, adapter.items.size()))));
    }

    private void finishPendingListRefresh() {
        scheduleListRecovery();
        scheduleOngoingRefresh();
        renderSyncStatus();
        // The schedulers above run even when the method returns here, so a busy or hidden list
        // still has its recovery timers.
        if (selectedQueue != null || loadingPage || list == null || !visibleToUser) return;
        if (deferReadRecovery()) return;
        String failedAppend = retryAppendCursor;
        // A failed append is retried only when no head refresh is queued. The remembered key is
        // cleared either way, so one failure yields at most one retry.
        if (failedAppend != null && !pendingListRefresh) {
            boolean sameTrustedCursor = hasMore
                    && failedAppend.equals(cursorKey(nextCursor));
            retryAppendCursor = null;
            if (sameTrustedCursor && pagination.failed() && !pagination.requiresHead()) {
                pagination.retry();
                if (nearPageEnd()) {
                    loadPage(false);
                    return;
                }
            }
        }
        // Recovery is treated as over only when nothing else is pending.
        if (!pendingListRefresh && pendingRealtimeChanges == null
                && readRecovery.recovering()) {
            readSucceeded();
            renderState();
        }
        // A queued head refresh wins over realtime changes. pendingRealtimeChanges is left set
        // here and applied after that refresh finishes.
        if (pendingListRefresh) {
            pendingListRefresh = false;
            if (needsMarkSnapshot(pendingRealtimeChanges)) refreshMarks();
            refreshConversations();
            return;
        }
        MessageAuditRealtimeClient.ChangeSet pending = pendingRealtimeChanges;
        pendingRealtimeChanges = null;
        if (pending != null) applyAuditChanges(pending, false);
        scheduleAutoPagination();
    }

    private void renderState() {
        if (searchNotice != null) {
            // The search notice is hidden when the filter came from fragment arguments, when there
            // is no filter, or during keyword search.
            boolean preserveSelected = getArguments() != null &&
                    !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
            searchNotice.setVisibility(preserveSelected || TextUtils.isEmpty(filterUserID)
                    || usesKeywordSearch() ? View.GONE : View.VISIBLE);
        }
        boolean isEmpty = adapter.getItemCount() == 0;
        boolean showInitialLoading = loadingPage && !pagination.hasSnapshot();
        if (loading != null) {
            loading.setVisibility(showInitialLoading && isEmpty
                    ? View.VISIBLE : View.GONE);
        }
        if (empty != null) {
            // The old click handler is cleared first, so an earlier retry action does not stay on
            // the empty view.
            empty.setOnClickListener(null);
            // Order of the empty text: recovery, then failure, then end of list, then more to
            // load. A blocked cursor counts as more to load, not as an empty result.
            if (readRecovery.recovering() && !showInitialLoading) {
                empty.setText(listRecoveryText());
                // 限流期间不提供立即重试入口。
                if (!readRecovery.rateLimited()) {
                    empty.setOnClickListener(ignored -> retryVisibleFailure());
                }
            } else if (pagination.failed()) {
                empty.setText("列表加载失败，点击重试");
                empty.setOnClickListener(ignored -> continuePagination());
            } else if (!hasMore && !pagination.blockedCursor()) {
                empty.setText(R.string.message_audit_empty);
            } else {
                empty.setText("还有对话待加载");
            }
            empty.setVisibility(isEmpty && !showInitialLoading
                    ? View.VISIBLE : View.GONE);
        }
        renderPaginationControl();
        renderSyncStatus();
    }

    /** 游标的键：通话用 connectedAt，标记用 createdAt 与 markID，普通会话用 cursorTime。 */
    @Nullable
    private static String cursorKey(CustomerServiceRepository.AuditCursor cursor) {
        if (cursor == null) return null;
        // Examples of keys: connectedAt 50 with id "c1" gives "call:50:c1"; cursorTime 1700 with
        // id "c1" gives "1700:c1". A null key marks a cursor that pagination cannot trust or
        // compare.
        if (cursor.cursorConnectedAt > 0 &&
                !TextUtils.isEmpty(cursor.cursorConversationID)) {
            return "call:" + cursor.cursorConnectedAt + ":"
                    + cursor.cursorConversationID;
        }
        // A mark cursor yields a key only with createdAt above zero and a 64-char lowercase hex
        // markID. Otherwise the key is null, even when a conversation ID is present.
        if (!TextUtils.isEmpty(cursor.cursorMarkID)) {
            return cursor.cursorCreatedAt > 0 &&
                    cursor.cursorMarkID.matches("[0-9a-f]{64}")
                    ? "mark:" + cursor.cursorCreatedAt + ":"
                    + cursor.cursorMarkID : null;
        }
        return TextUtils.isEmpty(cursor.cursorConversationID) ? null
                : cursor.cursorTime + ":" + cursor.cursorConversationID;
    }

    private void beginPaginationAction() {
        cancelAutoPagination();
        pagination.userAction();
    }

    private void cancelAutoPagination() {
        // Bumping the epoch makes work scheduled under the old epoch outdated, in addition to
        // removing the posted runnable.
        paginationEpoch++;
        if (list != null && autoPagination != null) list.removeCallbacks(autoPagination);
        autoPagination = null;
    }

    /**
     * Unlike beginPaginationAction, this also pauses the policy rather than reporting a user
     * action.
     */
    private void stopAutoPagination() {
        cancelAutoPagination();
        pagination.pause();
    }
}
