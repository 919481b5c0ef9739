package io.openim.android.demo.ui.audit;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.OneShotPreDrawListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.reactivex.disposables.CompositeDisposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class MessageAuditFragment extends BaseFragment implements MessageAuditRealtimeClient.Listener {

    private final AuditReadRecovery readRecovery = new AuditReadRecovery();
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private final AuditCardPreviewPages previewPages = new AuditCardPreviewPages(
        repository, this::queueCardPreviews, this::retryCardPreviews);
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();

    private RecyclerView list;
    private ProgressBar loading;
    private TextView loadMore;
    private TextView empty;
    private int listBottomPadding;

    private String filterUserID = "";
    private String selectedGroupID = "all";
    private String selectedQueue;
    private String snapshotOwner;
    private CustomerServiceRepository.AuditCursor nextCursor;
    private boolean hasMore;
    private boolean loadingPage;
    private boolean visibleToUser;
    private boolean auditPermissionRevoked;

    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    private final AuditSnapshotRefreshGate markRefreshGate = new AuditSnapshotRefreshGate(30000L);
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private AuditListPosition rememberedPosition;
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private int listRequestGeneration;
    private int markRequestGeneration;
    private int targetedRequestGeneration;
    private boolean targetedSyncing;
    private boolean marksSyncing;
    private boolean pendingListRefresh;
    private boolean restartPaginationOnNextHead;
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;
    private final CompositeDisposable targetedReads = new CompositeDisposable();
    private Runnable searchEventRefresh;
    private boolean streamRecoveryPending;
    private MessageAuditRealtimeClient.State realtimeState = MessageAuditRealtimeClient.State.STOPPED;
    private int paginationEpoch;
    private Runnable autoPagination;

    private boolean compactPreviews;
    private boolean supportsCardStyle;
    private boolean conversationsSyncing;
    private String retryAppendCursor;

    private void continuePagination() {
        if (selectedQueue != null || list == null || !visibleToUser
            || loadingPage || targetedSyncing) return;
        // Unless the last failure was a timeout, a scheduled read recovery takes precedence.
        if (!readRecovery.timedOut() && deferReadRecovery()) return;
        // Read before readSucceeded() and retry() run, so they cannot change the branch taken.
        boolean refreshHead = pagination.requiresHead() || pendingListRefresh;
        readSucceeded();
        beginPaginationAction();
        pagination.retry();
        if (refreshHead) {
            pendingListRefresh = false;
            // The head result then restarts pagination from the first page.
            restartPaginationOnNextHead = true;
            refreshConversations();
        } else {
            loadPage(false);
        }
    }

    private void retryVisibleFailure() {
        // Input can retry only when the recovery state allows it at this moment. elapsedRealtime
        // is unaffected by wall-clock changes.
        if (selectedQueue != null || list == null || !visibleToUser || loadingPage || targetedSyncing
            || !readRecovery.canRetryOnInput(SystemClock.elapsedRealtime())) return;
        readSucceeded();
        continuePagination();
    }

    private void scheduleAutoPagination() {
        if (selectedQueue == null && list != null && visibleToUser && !loadingPage && !targetedSyncing
            && !pendingListRefresh && hasMore && pagination.hasAutomaticBudget() && autoPagination == null) {
            RecyclerView host = list;
            int epoch = paginationEpoch;
            autoPagination = () -> {
                // Cleared first, so a later call can post again even if this run bails out.
                autoPagination = null;
                // State can change before the next frame, so every condition is checked again. A
                // pending layout would make the scroll and position checks stale.
                if (list != host || paginationEpoch != epoch || !visibleToUser || loadingPage
                    || targetedSyncing || pendingListRefresh || !hasMore
                    || host.isComputingLayout() || host.isLayoutRequested()) return;
                boolean canScroll = host.canScrollVertically(-1) || host.canScrollVertically(1);
                if (pagination.canAutoLoad(!TextUtils.equals(selectedGroupID, "all"),
                    canScroll, nearPageEnd())) {
                    loadPage(false);
                }
            };
            host.postOnAnimation(autoPagination);
        }
    }

    private boolean nearPageEnd() {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int first = layout.findFirstVisibleItemPosition();
        int last = layout.findLastVisibleItemPosition();
        // With nothing laid out, the end counts as near only when the adapter is empty.
        if (first < 0 || last < first) return adapter.getItemCount() == 0;
        int visibleCount = last - first + 1;
        int margin = pagination.lookAhead(visibleCount, SystemClock.elapsedRealtime());
        // Example: with 100 items and the last visible item at 90, 9 remain, so a look-ahead of 10
        // triggers a load.
        int remaining = adapter.getItemCount() - 1 - last;
        return remaining <= margin;
    }

    private void renderPaginationControl() {
        if (loadMore == null) return;
        boolean manualGroup = !TextUtils.equals(selectedGroupID, "all");
        LinearLayoutManager manager = list == null ? null : (LinearLayoutManager) list.getLayoutManager();
        // An empty list counts as scrolled to the end.
        boolean atEnd = adapter.getItemCount() == 0 || manager != null
            && manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
        // Shown at the end only for a failure, a blocked cursor, or a manual group whose automatic
        // budget is spent.
        boolean visible = visibleToUser && atEnd && !loadingPage && !targetedSyncing
            && (pagination.failed() || pagination.blockedCursor()
            || hasMore && manualGroup && !pagination.hasAutomaticBudget());
        loadMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        loadMore.setEnabled(visibleToUser && !loadingPage && !targetedSyncing);
        // Checked in this order. A blocked cursor outranks a failure, and a failure with a pending
        // append retry shows a waiting message instead of a tap prompt.
        if (pagination.blockedCursor()) loadMore.setText("加载暂时中断，点击重新加载");
        else if (pagination.failed() && retryAppendCursor != null) loadMore.setText("正在等待自动重试…");
        else if (pagination.failed()) loadMore.setText("加载失败，点击重试");
        else if (TextUtils.equals(selectedGroupID, "marked")) loadMore.setText("继续加载已标记对话");
        else loadMore.setText("继续加载更多对话");
        updatePaginationPadding();
    }

    private void updatePaginationPadding() {
        if (list == null || loadMore == null) return;
        int bottom = listBottomPadding + (loadMore.getVisibility() == View.VISIBLE
            ? Math.max(dp(40), loadMore.getHeight()) : 0);
        // Padding is set only when it differs, since each change requests a new layout.
        if (list.getPaddingBottom() != bottom) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(),
                list.getPaddingRight(), bottom);
        }
    }

    private void renderPermissionUnavailable() {
        listSnapshots.clear();
        stopAutoPagination();
        suspendPageReads();
        pagination.reset();
        restartPaginationOnNextHead = false;
        // Bumping every generation makes replies still in flight be ignored.
        listRequestGeneration++;
        markRequestGeneration++;
        targetedRequestGeneration++;
        rememberedPosition = null;
        nextCursor = null;
        hasMore = false;
        profiles.clear();
        marks.clear();
        adapter.setData(null, true);
        endRouteCheck();
        loadingPage = false;
        pendingListRefresh = false;
        conversationsSyncing = false;
        marksSyncing = false;
        markRefreshGate.reset();
        targetedSyncing = false;
        pendingRealtimeChanges = null;
        if (loading != null) loading.setVisibility(View.GONE);
        if (empty != null) {
            // The listener is removed, so tapping the message starts no retry.
            empty.setOnClickListener(null);
            empty.setText("当前账号未获得消息审核权限");
            empty.setVisibility(View.VISIBLE);
        }
        renderSyncStatus();
    }

    private void jumpToLatestConversation() {
        if (list == null || !isConversationGroup()) return;
        takeWorkspaceControl();
        list.stopScroll();
        if (adapter.getItemCount() == 0) return;
        rememberedPosition = new AuditListPosition(Collections.emptyList(), 0, 0, true);
        adapter.applyFilter();
        RecyclerView target = list;
        // The workspace list is saved only if this same list is still at the top when the next
        // frame draws.
        OneShotPreDrawListener.add(target, () -> {
            if (list == target && visibleToUser && !target.canScrollVertically(-1)) {
                saveWorkspaceList();
            }
        });
    }

    private void rememberListPosition() {
        // A pending restore target is kept rather than replaced by the current scroll position.
        if (rememberedPosition == null) rememberedPosition = captureListPosition();
    }

    private AuditListPosition captureListPosition() {
        if (list == null || list.getChildCount() == 0) return null;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int position = layout.findFirstVisibleItemPosition();
        View child = layout.findViewByPosition(position);
        if (child == null || position < 0) return null;
        return new AuditListPosition(adapter.visibleIDs(), position,
            layout.getDecoratedTop(child) - list.getPaddingTop(), !list.canScrollVertically(-1));
    }

    private void restoreListPosition(AuditListPosition position) {
        // A scroll in progress is not overridden.
        if (list == null || position == null || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) return;
        int index = position.resolve(adapter.visibleIDs());
        if (index < 0) return;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int offset = position.atTop ? 0 : position.offset;
        View child = layout.findViewByPosition(index);
        RecyclerView.ViewHolder candidate = child == null ? null : list.getChildViewHolder(child);
        // If the anchor already sits at the right offset, and its holder is bound to the same
        // conversation, no scroll is issued and the pending target is dropped.
        if (candidate instanceof AuditHolder
            && layout.findFirstVisibleItemPosition() == index
            && layout.getDecoratedTop(child) - list.getPaddingTop() == offset
            && position.anchoredOn(adapter.items.get(index).conversationID)
            && Objects.equals(((AuditHolder) candidate).boundConversationID, adapter.items.get(index).conversationID)) {
            rememberedPosition = null;
            return;
        }
        // The target stays pending until the next pre-draw. Because rememberListPosition only
        // captures when nothing is pending, it cannot overwrite the target with a half-applied
        // scroll.
        rememberedPosition = position;
        layout.scrollToPositionWithOffset(index, offset);
        RecyclerView target = list;
        OneShotPreDrawListener.add(target, () -> {
            if (list == target && visibleToUser && rememberedPosition == position) rememberedPosition = null;
        });
    }

    @Override
    public void onAuditChanged(MessageAuditRealtimeClient.ChangeSet changes) {
        applyAuditChanges(changes, true);
    }

    private void applyAuditChanges(MessageAuditRealtimeClient.ChangeSet changes, boolean failedCardsMayRetry) {
        if (list == null || changes == null || checkListScope(true)) return;
        if (changes.visibilityChanged()) {
            refreshProjection();
            return;
        }
        // A user filter drops events for other users, except under keyword search.
        if (!usesKeywordSearch() && changes.excludesUser(filterUserID)) return;
        // Previews are invalidated even while hidden. An empty ID set means every conversation may
        // be affected.
        if (failedCardsMayRetry && supportsCardStyle && compactPreviews && changes.previewContentChanged()) {
            if (changes.conversationIDs().isEmpty()) previewPages.invalidateAll();
            else previewPages.invalidate(changes.conversationIDs());
            queueCardPreviews();
        }
        // While the list is hidden or a queue is selected, changes are merged and kept.
        // Invalidating the gate keeps its 30 s limit from skipping the next mark read.
        if (!visibleToUser || selectedQueue != null) {
            queueRealtimeChanges(changes);
            if (needsMarkSnapshot(changes)) markRefreshGate.invalidate();
            return;
        }
        recoverChangedReadScope();
        if (loadingPage || targetedSyncing || deferReadRecovery()) {
            queueRealtimeChanges(changes);
            renderSyncStatus();
            return;
        }
        if (usesOngoingList()) {
            if (needsMarkSnapshot(changes)) refreshMarks();
            refreshConversations();
            return;
        }
        // A full resync or an empty change set names no conversations to target, so the whole list
        // reloads.
        if (changes.isFullResync() || changes.isEmpty()) refresh();
        else {
            if (needsMarkSnapshot(changes)) refreshMarks();
            if (!changes.conversationIDs().isEmpty()) refreshChangedConversations(changes);
        }
    }

    private void queueRealtimeChanges(MessageAuditRealtimeClient.ChangeSet changes) {
        pendingRealtimeChanges = pendingRealtimeChanges == null
            ? changes : pendingRealtimeChanges.merge(changes);
    }

    static boolean needsMarkSnapshot(MessageAuditRealtimeClient.ChangeSet changes) {
        // An empty change set says nothing about what changed, so marks are re-read as for a full
        // resync.
        return changes != null && (changes.isFullResync() || changes.isEmpty()
            || changes.hasEventType("mark.updated") || changes.hasEventType("pin.updated"));
    }

    @Override
    public void onPermissionRevoked() {
        resetCardPreviews();
        // The revoked flag is set and stream recovery cleared first, so a later LIVE state does
        // not start a refresh.
        auditPermissionRevoked = true;
        streamRecoveryPending = false;
        repository.refreshCapabilitiesAfterInvalidation();
        renderPermissionUnavailable();
    }

    @Override
    public void onAuditSyncStateChanged(MessageAuditRealtimeClient.State state) {
        // A null state is treated as STOPPED.
        realtimeState = state == null ? MessageAuditRealtimeClient.State.STOPPED : state;
        // When the list scope no longer matches, recovery is scheduled and the stream bookkeeping
        // below is skipped.
        if (list != null && snapshotOwner != null && checkListScope(true)) {
            scheduleListRecovery();
            renderSyncStatus();
            return;
        }
        // A connecting or retrying stream may have missed events, so the next LIVE state refetches
        // previews and the list. STOPPED drops that need.
        if (realtimeState == MessageAuditRealtimeClient.State.CONNECTING
            || realtimeState == MessageAuditRealtimeClient.State.RETRYING) streamRecoveryPending = true;
        if (realtimeState == MessageAuditRealtimeClient.State.STOPPED) streamRecoveryPending = false;
        if (realtimeState == MessageAuditRealtimeClient.State.LIVE && streamRecoveryPending) {
            streamRecoveryPending = false;
            if (compactPreviews) {
                previewPages.invalidateAll();
                queueCardPreviews();
            }
            if (visibleToUser && selectedQueue == null && !auditPermissionRevoked
                && !recoverChangedReadScope()) {
                // Reads in flight are not interrupted; the refresh waits until they finish.
                if (loadingPage || targetedSyncing) pendingListRefresh = true;
                else refreshConversations();
            }
        }
        scheduleListRecovery();
        renderSyncStatus();
    }

    private void refreshChangedConversations(MessageAuditRealtimeClient.ChangeSet changes) {
        if (usesPersonalList() || usesServerUserGroup()) {
            // Personal and server-group lists always reload whole.
            refreshConversations();
            return;
        }
        if (usesKeywordSearch() && !needsMarkSnapshot(changes)) {
            // Keyword search refreshes at most once per 750 ms burst. While one refresh is
            // pending, further events add nothing.
            if (searchEventRefresh == null) {
                searchEventRefresh = () -> {
                    searchEventRefresh = null;
                    // Rechecked when it fires, since the user may have left the search or hidden
                    // the list in the meantime.
                    if (visibleToUser && list != null && selectedQueue == null && usesKeywordSearch()) {
                        refreshConversations();
                    }
                };
                recoveryHandler.postDelayed(searchEventRefresh, 750);
            }
            return;
        }
        if (usesKeywordSearch()) {
            refreshConversations();
            return;
        }

        List<String> users;
        if (!TextUtils.isEmpty(filterUserID)) {
            users = new ArrayList<>();
            users.add(filterUserID);
        } else {
            users = changes.queryUserIDs();
            if (users.isEmpty()) users = adapter.userHints(changes.conversationIDs());
        }
        // With no users to target, or more than four, the whole list reloads instead. This caps
        // the fan-out at four reads of up to 50 conversations each.
        if (users.isEmpty() || users.size() > 4) {
            refreshConversations();
            return;
        }
        // Bumping the generation makes replies from any earlier targeted sync be ignored.
        int generation = ++targetedRequestGeneration;
        activeTargetedChanges = changes;
        targetedSyncing = true;
        captureListReadScope();
        scheduleListRecovery();
        renderSyncStatus();
        Set<String> targets = new LinkedHashSet<>(changes.conversationIDs());
        int[] remaining = {users.size()};
        boolean[] failed = {false};
        Integer[] retryCode = {null};
        for (String user : users) {
            CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback =
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
                @Override
                public void onSuccess(CustomerServiceRepository.AuditConversationPage response) {
                    if (generation != targetedRequestGeneration || list == null
                        || recoverChangedReadScope()) return;
                    if (response != null && response.profiles != null) profiles.putAll(response.profiles);
                    List<CustomerServiceRepository.AuditConversation> page = new ArrayList<>();
                    if (response != null && response.conversations != null) {
                        for (CustomerServiceRepository.AuditConversation item : response.conversations) {
                            // Only conversations named in the change set are merged. Anything else
                            // in the user's page is ignored.
                            if (item != null && targets.contains(item.conversationID)) page.add(item);
                        }
                    }
                    adapter.setData(page, false);
                    ensureInterceptionOwnerNames(page);
                    finishTargetedRefresh(generation, remaining, failed, retryCode);
                }

                @Override
                public void onError(int code, String message) {
                    if (generation != targetedRequestGeneration || recoverChangedReadScope()) return;
                    failed[0] = true;
                    if (AuditReadRecovery.retryable(code)) {
                        Integer existing = retryCode[0];
                        // Keeps the most telling retryable code across the per-user reads. A 429
                        // replaces anything, and a timeout replaces any code but 429; otherwise
                        // the first retryable code stays.
                        if (existing == null || code == 429
                            || existing != 429 && AuditReadRecovery.timeout(code)) {
                            retryCode[0] = code;
                        }
                    }
                    finishTargetedRefresh(generation, remaining, failed, retryCode);
                }
            };
            targetedReads.add(repository.listAuditConversations(user, null, 50, callback));
        }
    }

    private void finishTargetedRefresh(int generation, int[] remaining, boolean[] failed,
                                       Integer[] retryCodes) {
        // Finishes only after the last per-user read answers. Replies from an older generation
        // neither count down nor finish.
        if (generation != targetedRequestGeneration || --remaining[0] > 0) return;
        targetedSyncing = false;
        // Retryable failures put the change set back in the pending queue and leave a list refresh
        // pending. A non-retryable failure triggers a full refresh at once. Only a run where every
        // read succeeded clears the recovery state.
        if (retryCodes[0] != null && activeTargetedChanges != null) {
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        targetedReads.clear();
        if (retryCodes[0] != null) {
            readRecovery.failed(retryCodes[0], SystemClock.elapsedRealtime());
            pendingListRefresh = true;
        } else if (!failed[0]) readSucceeded();
        renderState();
        if (failed[0] && retryCodes[0] == null) refreshConversations();
        else finishPendingListRefresh();
    }

    private void cancelSearchEventRefresh() {
        if (searchEventRefresh != null) recoveryHandler.removeCallbacks(searchEventRefresh);
        searchEventRefresh = null;
    }

    private String listRecoveryText() {
        // Rate limiting is reported before a timeout. The timeout text names search when a user
        // filter is set.
        if (readRecovery.rateLimited()) return "请求较频繁，请稍后再试";
        if (readRecovery.timedOut()) {
            return TextUtils.isEmpty(filterUserID) ? "列表刷新超时，点击重试" : "搜索超时，点击重试";
        }
        return "列表刷新失败，点击重试";
    }
}
