package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.feedback.ReviewQueueFragment;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.SerialDisposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MessageAuditFragment extends BaseFragment implements MessageAuditRealtimeClient.Listener {
    private static final long PREVIEW_RETRY_DELAY_MS = 15_000L;
    private static final long MARK_REFRESH_MIN_INTERVAL_MS = 30_000L;

    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Posting defers the route check to the main looper, outside the AppEndpoints callback, on the
     * thread that owns the views.
     */
    private final Runnable routeChanged = () -> recoveryHandler.post(this::onBusinessRouteChanged);
    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private final AuditCardPreviewPages previewPages = new AuditCardPreviewPages(repository,
            this::queueCardPreviews, this::retryCardPreviews);
    /**
     * Voices play only while resumed, previews are allowed and the preview page set is current.
     */
    private final AuditCardVoicePlayback previewVoices = new AuditCardVoicePlayback(
            () -> isResumed() && canShowCardPreviews() && previewPages.current());
    private final Runnable syncPreviews = this::syncVisibleCardPreviews;
    /**
     * The flag is cleared first so queueCardPreviews can arm another retry.
     */
    private final Runnable retryPreviews = () -> {
        previewRetryQueued = false;
        queueCardPreviews();
    };
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    private final Runnable delayedSyncNotice = this::renderSyncStatus;
    private final ViewTreeObserver.OnGlobalLayoutListener paginationLayout = (this::scheduleAutoPagination);
    private final AuditSnapshotRefreshGate markRefreshGate = new AuditSnapshotRefreshGate(
            MARK_REFRESH_MIN_INTERVAL_MS);
    private final AuditPreviewWindow previewWindow = new AuditPreviewWindow();
    private final AuditEntryRefreshGate entryRefreshGate = new AuditEntryRefreshGate();
    private final SerialDisposable listRead = new SerialDisposable();
    private final SerialDisposable marksRead = new SerialDisposable();
    private final CompositeDisposable targetedReads = new CompositeDisposable();
    private final MessageAuditInAppCoordinator.Listener unreadListener = changed -> {
        // Marked pending first so a change arriving while hidden is applied on the next entry.
        unreadPresentationPending = true;
        refreshUnreadPresentation();
    };
    private EditText searchInput;
    private LinearLayout groupStrip;
    private View conversationContent;
    private View reviewContent;
    private String renderedGroupTabs;
    private String renderedGroupFilter;
    private View cardStyleSwitch;
    private View listHeader;
    private TextView empty;
    private TextView searchNotice;
    private RecyclerView list;
    private ProgressBar loading;
    private TextView loadMore;
    private TextView syncStatus;
    private PopupWindow conversationActions;
    private AuditPresenceController presence;
    private OngoingCallCapsuleView ongoingCallCapsule;
    private CustomerServiceRepository.AuditCursor nextCursor;
    private String retryAppendCursor;
    private Runnable searchEventRefresh;
    private AuditListPosition rememberedPosition;
    private String snapshotOwner;
    private String snapshotToken;
    private String snapshotEndpoint;
    private long snapshotRouteGeneration;
    private CustomerServiceRepository.Capabilities routeGrant;
    private long requiredRouteConfirmation;
    private boolean hasMore;
    private boolean loadingPage;
    private boolean compactPreviews;
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private boolean pendingListRefresh;
    private boolean previewsQueued;
    private boolean previewRetryQueued;
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;
    private boolean unreadPresentationPending;
    private int listRequestGeneration;
    private int markRequestGeneration;
    private int targetedRequestGeneration;
    private boolean conversationsSyncing;
    private boolean marksSyncing;
    private boolean targetedSyncing;
    private String markMutationConversationID = "";
    private String pinMutationConversationID = "";
    private boolean ongoingUnsupported;
    private boolean auditPermissionRevoked;
    private String selectedQueue;
    private long observedVisibility = -1L;
    private long syncNoticeSince = -1L;
    private boolean visibleToUser;
    private boolean projectionPending;

    /**
     * At most one retry is pending at a time, 15 s after it is armed.
     */
    private void retryCardPreviews() {
        if (!previewRetryQueued && canShowCardPreviews()) {
            previewRetryQueued = true;
            recoveryHandler.postDelayed(retryPreviews, PREVIEW_RETRY_DELAY_MS);
        }
    }

    private void syncVisibleCardPreviews() {
        // Cleared first so a sync requested during this pass can be queued again.
        previewsQueued = false;
        if (!canShowCardPreviews()) {
            pauseCardPreviews();
            return;
        }
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        if (manager == null) {
            return;
        }
        List<AuditMiniConversationView> previews = new ArrayList<>();
        for (int index = 0; index < list.getChildCount(); index++) {
            AuditMiniConversationView preview = list.getChildAt(index).findViewById(R.id.auditMiniConversation);
            if (preview != null && preview.getVisibility() == View.VISIBLE && preview.conversation() != null) {
                previews.add(preview);
            }
        }
        // The list must use a LinearLayoutManager; any other manager makes this cast throw.
        LinearLayoutManager linear = (LinearLayoutManager) manager;
        int first = linear.findFirstVisibleItemPosition();
        int last = linear.findLastVisibleItemPosition();
        List<CustomerServiceRepository.AuditConversation> conversations = new ArrayList<>();
        // The window may reach beyond the visible range; elapsedRealtime keeps its timing
        // independent of wall-clock changes.
        for (int position : previewWindow.positions(first, last, adapter.items.size(), SystemClock.elapsedRealtime())) {
            conversations.add(adapter.items.get(position));
        }
        previewPages.sync(previews, conversations, loadingPage);
    }

    private void pauseCardPreviews() {
        previewVoices.clear();
        if (list != null) {
            for (int index = 0; index < list.getChildCount(); index++) {
                AuditMiniConversationView preview = list.getChildAt(index).findViewById(R.id.auditMiniConversation);
                if (preview != null) {
                    preview.pauseVoices();
                }
            }
        }
        // Pending sync and retry runnables are dropped and their flags cleared so a later queue
        // can post again.
        recoveryHandler.removeCallbacks(syncPreviews);
        recoveryHandler.removeCallbacks(retryPreviews);
        previewRetryQueued = false;
        previewsQueued = false;
        previewPages.pause();
    }

    private void resetCardPreviews() {
        previewWindow.reset();
        pauseCardPreviews();
        previewPages.reset();
        // Compact cards show the loading placeholder instead of content from the discarded
        // previews.
        if (list != null && compactPreviews) {
            for (int index = 0; index < list.getChildCount(); index++) {
                AuditMiniConversationView preview = list.getChildAt(index).findViewById(R.id.auditMiniConversation);
                if (preview != null && preview.conversation() != null) {
                    preview.placeholder(R.string.audit_card_loading);
                }
            }
        }
    }

    private void updateQueueVisibility() {
        updateCardStyleSwitch();
        if (conversationContent == null) {
            return;
        }
        boolean reviewing = selectedQueue != null;
        boolean conversationGroup = isConversationGroup();
        listHeader.setClickable(conversationGroup);
        listHeader.setFocusable(conversationGroup);
        listHeader.setContentDescription(conversationGroup
                ? getString(R.string.message_audit_jump_to_latest) : null);
        conversationContent.setVisibility(reviewing ? View.GONE : View.VISIBLE);
        reviewContent.setVisibility(reviewing ? View.VISIBLE : View.GONE);
        // The search box is hidden while reviewing a queue or when the list is fixed to one user
        // by the filter_user_id argument.
        boolean targeted = getArguments() != null && !TextUtils.isEmpty(getArguments().getString("filter_user_id"));
        if (searchInput != null) {
            ((View) searchInput.getParent()).setVisibility(!reviewing && !targeted ? View.VISIBLE : View.GONE);
        }
        if (searchNotice != null && reviewing) {
            searchNotice.setVisibility(View.GONE);
        }
        // commitNow throws once state is saved, and with no child fragments there is nothing to
        // show or hide.
        if (getChildFragmentManager().getFragments().isEmpty() || getChildFragmentManager().isStateSaved()) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (!(fragment instanceof ReviewQueueFragment)) {
                continue;
            }
            boolean active = reviewing && selectedQueue.equals(fragment.getTag());
            if (active) transaction.show(fragment);
            else transaction.hide(fragment);
            // Only the selected queue, and only while this fragment is shown, may reach RESUMED;
            // the rest are capped at STARTED.
            transaction.setMaxLifecycle(fragment, active && !isHidden()
                    ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        transaction.commitNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        readCardStyle();
        visibleToUser = !isHidden();
        queueCardPreviews();
        updateQueueVisibility();
        repository.refreshCapabilities();
        MessageAuditRealtimeClient.getInstance().addListener(this);
        if (visibleToUser) {
            renderGroupTabs();
            // True means a route confirmation is pending, so the saved workspace is not restored
            // over the placeholder.
            if (!checkListScope(true)) restoreWorkspace();
            refreshOnEntry();
            MessageAuditRealtimeClient.getInstance().refreshSession();
        }
        MessageAuditInAppCoordinator.getInstance().addListener(unreadListener);
    }

    @Override
    public void onPause() {
        pauseCardPreviews();
        if (conversationActions != null) {
            conversationActions.dismiss();
            conversationActions = null;
        }
        saveWorkspaceList();
        rememberListPosition();
        stopAutoPagination();
        if (visibleToUser) {
            // leave is paired with an earlier entry, so it is called only if the list was visible.
            entryRefreshGate.leave();
        }
        // Cleared before renderSyncStatus so the status is drawn for the hidden state.
        visibleToUser = false;
        renderSyncStatus();
        suspendPageReads();
        MessageAuditInAppCoordinator.getInstance().removeListener(unreadListener);
        MessageAuditRealtimeClient.getInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            pauseCardPreviews();
            rememberListPosition();
            stopAutoPagination();
            if (visibleToUser) {
                entryRefreshGate.leave();
            }
            suspendPageReads();
            visibleToUser = false;
        }
        // Showing while not resumed still leaves visibleToUser false; onResume sets it later.
        visibleToUser = !hidden && isResumed();
        if (visibleToUser) {
            readCardStyle();
        }
        queueCardPreviews();
        updateQueueVisibility();
        if (visibleToUser) {
            refreshOnEntry();
            MessageAuditRealtimeClient.getInstance().refreshSession();
        }
        renderSyncStatus();
    }

    @Override
    public void onDestroyView() {
        resetCardPreviews();
        cardStyleSwitch = null;
        listHeader = null;
        AppEndpoints.removeListener(routeChanged);
        presence = null;
        recoveryHandler.removeCallbacks(delayedSyncNotice);
        syncNoticeSince = -1L;
        rememberListPosition();
        suspendPageReads();
        stopAutoPagination();
        // Removing a listener from a ViewTreeObserver that is no longer alive throws
        // IllegalStateException.
        if (list != null && list.getViewTreeObserver().isAlive()) {
            list.getViewTreeObserver().removeOnGlobalLayoutListener(paginationLayout);
        }
        // The generations are bumped so reads still in flight are recognisably tied to the
        // destroyed view.
        listRequestGeneration++;
        loadingPage = false;
        markRequestGeneration++;
        targetedRequestGeneration++;
        pendingListRefresh = false;
        pendingRealtimeChanges = null;
        unreadPresentationPending = false;
        conversationsSyncing = false;
        marksSyncing = false;
        markRefreshGate.reset();
        readSucceeded();
        targetedSyncing = false;
        markMutationConversationID = "";
        pinMutationConversationID = "";
        OngoingCallCapsuleManager.getInstance().unbind(ongoingCallCapsule);
        ongoingCallCapsule = null;
        // The adapter outlives the view, so it is detached from the RecyclerView before the view
        // goes away.
        if (list != null) list.setAdapter(null);
        list = null;
        loading = null;
        empty = null;
        loadMore = null;
        syncStatus = null;
        searchInput = null;
        searchNotice = null;
        groupStrip = null;
        conversationContent = null;
        reviewContent = null;
        renderedGroupTabs = null;
        renderedGroupFilter = null;
        super.onDestroyView();
    }

    /** Rechecks the read scope when the list becomes visible and refreshes marks and conversations. */
    private void refreshOnEntry() {
        if (list == null || selectedQueue != null) return;
        // While a route check is pending, capabilities are re-requested instead of loading data
        // the check may reject.
        if (routeGrant != null && checkListScope(true)) {
            repository.refreshCapabilities();
            scheduleListRecovery();
            return;
        }
        if (recoverChangedReadScope()) return;
        scheduleListRecovery();
        if (unreadPresentationPending) {
            refreshUnreadPresentation();
        }
        refreshMarks(false);
        // A targeted read in flight defers the full refresh; an ongoing full sync only gets a
        // follow-up when the entry gate asks for one.
        if (targetedSyncing) {
            pendingListRefresh = true;
        } else if (!conversationsSyncing) {
            pendingListRefresh = false;
            refreshConversations();
        } else if (entryRefreshGate.needsFollowup()) {
            pendingListRefresh = true;
        }
        prefetchVisibleFriendships();
    }

    private void suspendPageReads() {
        retryAppendCursor = null;
        // A pending search refresh turns into pendingListRefresh so it isn't lost when reads stop.
        if (searchEventRefresh != null) {
            cancelSearchEventRefresh();
            pendingListRefresh = true;
        }
        cancelReadRetry();
        cancelListRecovery();
        cancelOngoingRefresh();
        // Targeted changes that were being applied are queued again so they are replayed later.
        if (activeTargetedChanges != null) {
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        listRequestGeneration++;
        markRequestGeneration++;
        targetedRequestGeneration++;
        // The mark gate is reset only when a marks read was cut off, so the 30 s interval can't
        // block the next attempt.
        if (marksSyncing) {
            markRefreshGate.reset();
        }
        loadingPage = false;
        conversationsSyncing = false;
        marksSyncing = false;
        targetedSyncing = false;
        // Setting a SerialDisposable to null disposes the previous read; clear on the composite
        // disposes its reads but leaves it usable.
        listRead.set(null);
        marksRead.set(null);
        targetedReads.clear();
    }

    /** Repaints the group tabs and the filtered list without opening another read. */
    private void refreshUnreadPresentation() {
        // The pending flag stays set while hidden, so refreshOnEntry repaints later.
        if (!visibleToUser || !isAdded() || groupStrip == null) return;
        unreadPresentationPending = false;
        renderGroupTabs();
        adapter.applyFilter();
    }

    public void refresh() {
        if (list == null) return;
        refreshMarks();
        refreshConversations();
    }

    private void onBusinessRouteChanged() {
        if (list == null || snapshotOwner == null) return;
        // A notification whose endpoint and generation already match the snapshot changes nothing.
        if (Objects.equals(snapshotEndpoint, Constants.getChatTokenUrl())
                && snapshotRouteGeneration == AppEndpoints.generation()) return;
        // Previews loaded for the previous route are dropped.
        resetCardPreviews();
        // A refresh is started only when checkListScope didn't put up a route check.
        if (!checkListScope(true) && visibleToUser && selectedQueue == null
                && !auditPermissionRevoked) refreshOnEntry();
    }

    private void onListScopeChanged(Long visibility) {
        // Null or an already observed value is ignored; -1 means nothing has been observed yet.
        if (visibility == null || visibility == observedVisibility) return;
        long previous = observedVisibility;
        observedVisibility = visibility;
        // Only a pure route change for the same confirmed reviewer keeps the visible data.
        if (repository.auditVisibility.onlyBusinessRouteChangedSince(previous)
                && Objects.equals(snapshotOwner, currentReviewerID())
                && Objects.equals(snapshotToken, currentReviewerToken())
                && repository.auditVisibility.confirmedFor(snapshotOwner,
                snapshotToken, Constants.getChatTokenUrl())) checkListScope(false);
        else invalidateVisibleAuditData();
    }

    private void endRouteCheck() {
        if (routeGrant == null) return;
        routeGrant = null;
        queueCardPreviews();
        cancelListRecovery();
        showRouteCheck(false);
    }

    private void showRouteCheck(boolean showing) {
        if (list == null) return;
        View placeholder = conversationContent.findViewById(R.id.auditRoutePlaceholder);
        // INVISIBLE keeps the list laid out and its scroll position intact behind the placeholder,
        // unlike GONE.
        list.setVisibility(showing ? View.INVISIBLE : View.VISIBLE);
        placeholder.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (showing) placeholder.invalidate();
    }

    /** Publishes data only after a confirmation newer than the entry grant. */
    private void finishRouteCheck(CustomerServiceRepository.Capabilities current) {
        if (routeGrant == null || current == null) return;
        // Returns without clearing the check while confirmations lag or the identity or route
        // moved again; a later capabilities update retries.
        if (repository.auditVisibility.confirmationCount() < requiredRouteConfirmation
                || snapshotRouteGeneration != AppEndpoints.generation()
                || !Objects.equals(snapshotEndpoint, Constants.getChatTokenUrl())
                || !Objects.equals(snapshotOwner, currentReviewerID())
                || !Objects.equals(snapshotToken, currentReviewerToken())
                || !repository.auditVisibility.confirmedFor(snapshotOwner,
                snapshotToken, snapshotEndpoint)) return;
        // Scopes are compared as sets, so order and duplicates don't count; any other difference
        // from the entry grant discards the visible data.
        if (!current.canAuditMessages() || current.isAuditSuperAdmin() != routeGrant.isAuditSuperAdmin()
                || current.contractVersion != routeGrant.contractVersion
                || current.canListOngoingCalls() != routeGrant.canListOngoingCalls()
                || current.messageAuditConversationSearch != routeGrant.messageAuditConversationSearch
                || !new HashSet<>(current.scopes).equals(new HashSet<>(routeGrant.scopes))) {
            invalidateVisibleAuditData();
            return;
        }
        endRouteCheck();
        if (visibleToUser && selectedQueue == null) {
            refreshConversations();
            refreshMarks(false);
        }
    }

    /**
     * Records the current reviewer, token and route. Returns true while a route change
     * for the same reviewer waits for confirmation; otherwise clears the list on a change.
     */
    private boolean checkListScope(boolean proveCurrentRoute) {
        String owner = currentReviewerID();
        String loginToken = currentReviewerToken();
        String endpoint = Constants.getChatTokenUrl();
        long routeGeneration = AppEndpoints.generation();
        // The first call only adopts the current identity and route, so there is nothing to
        // compare yet.
        if (snapshotOwner == null) {
            snapshotOwner = owner;
            snapshotToken = loginToken;
            snapshotEndpoint = endpoint;
            snapshotRouteGeneration = routeGeneration;
            return false;
        }
        boolean sameIdentity = Objects.equals(snapshotOwner, owner)
                && Objects.equals(snapshotToken, loginToken);
        if (!sameIdentity || !Objects.equals(snapshotEndpoint, endpoint)
                || snapshotRouteGeneration != routeGeneration) {
            CustomerServiceRepository.Capabilities current =
                    repository.capabilities.val();
            // The data may survive a route change only for the same non-empty reviewer and token,
            // with audit enabled and permitted, and both the old and new endpoints being business
            // chat bases.
            boolean granted = sameIdentity
                    && !TextUtils.isEmpty(owner) && !TextUtils.isEmpty(loginToken)
                    && !auditPermissionRevoked
                    && current != null && current.canAuditMessages()
                    && repository.auditVisibility.isAuditEnabled()
                    && EndpointPolicy.isBusinessChatBase(snapshotEndpoint)
                    && EndpointPolicy.isBusinessChatBase(endpoint);
            snapshotOwner = owner;
            snapshotToken = loginToken;
            snapshotEndpoint = endpoint;
            snapshotRouteGeneration = routeGeneration;
            readSucceeded();
            if (granted) {
                // The first grant is kept across repeated route changes, so finishRouteCheck
                // compares against the capabilities seen when the check began.
                if (routeGrant == null) {
                    routeGrant = current;
                }
                // With proveCurrentRoute the bar is one above the current count, so a count of 4
                // needs 5 and only a confirmation arriving after this call passes
                // finishRouteCheck; without it a count of 4 already suffices.
                requiredRouteConfirmation = repository
                        .auditVisibility.confirmationCount()
                        + (proveCurrentRoute ? 1L : 0L);
                // Hide the list behind the route placeholder until a newer confirmation arrives.
                retireProjection();
                showRouteCheck(true);
                renderSyncStatus();
                if (proveCurrentRoute && visibleToUser) {
                    repository.refreshCapabilities();
                }
                scheduleListRecovery();
                return true;
            }
            // Any other change of reviewer, token or route wipes every cached list, mark, profile
            // and cursor, so nothing from the previous scope stays on screen.
            ongoingUnsupported = false;
            suspendPageReads();
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            listSnapshots.clear();
            marks.clear();
            profiles.clear();
            rememberedPosition = null;
            projectionPending = false;
            nextCursor = null;
            hasMore = false;
            pagination.reset();
            adapter.setData(null, true);
            endRouteCheck();
            return false;
        }
        // With an unchanged scope, true means an earlier route check is still waiting for
        // confirmation.
        return routeGrant != null;
    }

    private void refreshConversations() {
        if (checkListScope(true)) return;
        cancelSearchEventRefresh();
        if (activeTargetedChanges != null) {
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        targetedRequestGeneration++;
        targetedReads.clear();
        targetedSyncing = false;
        // While a page is loading the refresh is only recorded, and the sync status shows it as
        // running.
        if (loadingPage) {
            pendingListRefresh = true;
            conversationsSyncing = true;
            renderSyncStatus();
            return;
        }
        // An empty list restarts from the first page.
        if (adapter.sourceItems.isEmpty()) {
            nextCursor = null;
            hasMore = false;
        }
        conversationsSyncing = true;
        renderSyncStatus();
        loadPage(true);
    }

    private void refreshMarks() {
        refreshMarks(true);
    }

}
