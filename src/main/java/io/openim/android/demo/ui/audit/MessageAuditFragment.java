package io.openim.android.demo.ui.audit;
import android.os.Bundle;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.SerialDisposable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class MessageAuditFragment extends BaseFragment implements MessageAuditRealtimeClient.Listener {
    private static final String CARD_STYLE_PAYLOAD = "cardStyle";
    private static final String GROUP_ONGOING = "ongoing_calls";
    private static final int MAX_TARGETED_QUERIES = 4;
    private static final int PAGE_SIZE = 50;

    private ProgressBar loading;
    private EditText searchInput;
    private RecyclerView list;
    private TextView empty;
    private TextView loadMore;
    private View reviewContent;
    private View conversationContent;
    private View listHeader;
    private LinearLayout groupStrip;
    private TextView searchNotice;
    private TextView syncStatus;
    private View cardStyleSwitch;
    private OngoingCallCapsuleView ongoingCallCapsule;
    private AuditPresenceController presence;
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Posting to the main-looper handler runs route handling on the main thread, whichever thread
     * reports the change.
     */
    private final Runnable routeChanged = () -> recoveryHandler
            .post(this::onBusinessRouteChanged);
    private final CustomerServiceRepository repository =
            CustomerServiceRepository.getInstance();
    private final AuditOperatorNameResolver operatorNames =
            AuditOperatorNameResolver.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private final AuditCardPreviewPages previewPages = new AuditCardPreviewPages(repository,
            this::queueCardPreviews, this::retryCardPreviews);
    private final AuditCardVoicePlayback previewVoices = new AuditCardVoicePlayback(() -> isResumed()
            && canShowCardPreviews() && previewPages.current());
    private String cardStyleOwner = "";
    private boolean supportsCardStyle;
    private boolean compactPreviews;
    private boolean previewsQueued;
    private boolean previewRetryQueued;
    private final Runnable syncPreviews = this::syncVisibleCardPreviews;
    private final Runnable retryPreviews = () -> {
        // The flag is cleared before requeueing, so the queue call can schedule another retry.
        previewRetryQueued = false;
        queueCardPreviews();
    };
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    private final AuditReadRecovery readRecovery = new AuditReadRecovery();

    private static final class ListSnapshot {
        List<CustomerServiceRepository.AuditConversation> rows;
        Map<String, CustomerServiceRepository.AuditProfile> profiles;
        AuditListPosition position;
        CustomerServiceRepository.AuditCursor cursor;
        AuditPaginationPolicy pagination;
        boolean hasMore;
        boolean needsRefresh;
    }

    /**
     * Mark snapshots count as fresh for 30 s unless invalidated.
     */
    private final AuditSnapshotRefreshGate markRefreshGate = new AuditSnapshotRefreshGate(30_000L);
    private AuditGroupStore groupStore;
    private String selectedGroupID = "all";
    private String filterUserID = "";
    private String renderedGroupFilter;
    private String renderedGroupTabs;
    private int groupRenderPosition;
    private final AuditPreviewWindow previewWindow = new AuditPreviewWindow();
    private final AuditEntryRefreshGate entryRefreshGate = new AuditEntryRefreshGate();
    private Runnable searchEventRefresh;
    private Runnable listRecovery;
    private Runnable readRetry;
    private Runnable ongoingRefresh;
    private Runnable autoPagination;
    private final SerialDisposable listRead = new SerialDisposable();
    private final SerialDisposable marksRead = new SerialDisposable();
    private final CompositeDisposable targetedReads = new CompositeDisposable();
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private MessageAuditRealtimeClient.State realtimeState = MessageAuditRealtimeClient.State.STOPPED;
    private boolean streamRecoveryPending;
    private boolean marksSyncing;
    private boolean conversationsSyncing;
    private boolean targetedSyncing;
    private int targetedRequestGeneration;
    private int markRequestGeneration;
    private int listRequestGeneration;
    private long syncNoticeSince = -1L;
    private final Runnable delayedSyncNotice = this::renderSyncStatus;

    private boolean loadingPage;
    private boolean hasMore;
    private CustomerServiceRepository.AuditCursor nextCursor;
    private String retryAppendCursor;
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private int paginationEpoch;
    private boolean restartPaginationOnNextHead;
    private boolean pendingListRefresh;
    private boolean projectionPending;
    private AuditListPosition rememberedPosition;
    private int listBottomPadding;
    private final ViewTreeObserver.OnGlobalLayoutListener paginationLayout = this::scheduleAutoPagination;
    private long observedVisibility = -1L;
    private long observedProjection = -1L;

    private boolean visibleToUser;
    private boolean auditPermissionRevoked;
    private String selectedQueue;
    private CustomerServiceRepository.Capabilities routeGrant;
    private long requiredRouteConfirmation;
    private Boolean previousAuditAllowed;
    private Boolean previousSuperAdmin;
    private int ongoingFailures;
    private boolean ongoingUnsupported;
    private boolean unreadPresentationPending;
    private final MessageAuditInAppCoordinator.Listener unreadListener = unread -> {
        // The pending flag records the change even when the refresh cannot be shown right away.
        unreadPresentationPending = true;
        refreshUnreadPresentation();
    };

    private String snapshotOwner;
    private String snapshotToken;
    private String snapshotEndpoint;
    private long snapshotRouteGeneration;
    private String readOwner;
    private String readToken;
    private String readEndpoint;

    private PopupWindow conversationActions;
    private String markMutationConversationID = "";
    private String pinMutationConversationID = "";
    private String workspaceOwner = "";
    private AuditWorkspaceStore.Snapshot workspaceRecovery;
    private boolean workspaceGroupRestored;
    private boolean workspaceLoaded;
    private boolean workspaceOpening;
    private int workspacePages;
    private long workspaceInteraction;

    private void loadWorkspace() {
        Bundle source = getArguments();
        // A list opened with a filter_user_id argument never loads the workspace, so it never
        // saves over the reviewer's stored one.
        if (source != null && !TextUtils.isEmpty(source.getString("filter_user_id"))) {
            return;
        }
        String reviewer = currentReviewerID();
        if (workspaceLoaded && reviewer.equals(workspaceOwner)) return;
        workspaceOwner = reviewer;
        // State from the previous reviewer is reset before the empty-reviewer check, so nothing
        // carries over to a signed-out state.
        workspaceLoaded = workspaceGroupRestored = workspaceOpening = false;
        workspacePages = 0;
        workspaceRecovery = null;
        if (reviewer.isEmpty()) return;
        RecyclerView ownerList = list;
        String owner = currentReviewerToken();
        long interaction = workspaceInteraction;
        AuditWorkspaceStore.load(requireContext(), reviewer, saved -> {
            // Every identity captured before the load must still match. This covers the same list
            // view, reviewer, token and interaction counter, with permission not revoked.
            // Otherwise a late result could restore another reviewer's workspace or override newer
            // user input.
            if (!isAdded() || list != ownerList
                    || !reviewer.equals(currentReviewerID())
                    || !owner.equals(currentReviewerToken())
                    || interaction != workspaceInteraction
                    || auditPermissionRevoked) {
                return;
            }
            workspaceLoaded = true;
            // A snapshot holding only defaults has nothing to restore. workspaceLoaded is still
            // set, so later saves proceed.
            if (!saved.open && saved.listAnchor.isEmpty()
                    && saved.query.isEmpty()
                    && "all".equals(saved.group)) return;
            workspaceRecovery = saved;
            restoreWorkspace();
        });
    }

    private void takeWorkspaceControl() {
        // Bumping the interaction counter makes pending workspace loads stale.
        workspaceInteraction++;
        workspaceRecovery = null;
        // User interaction allows saving right away when the workspace belongs to the current
        // reviewer, even if its load has not returned.
        workspaceLoaded = !workspaceOwner.isEmpty()
                && workspaceOwner.equals(currentReviewerID());
    }

    private void saveWorkspaceList() {
        // Saving is skipped while a recovery is pending, so half-restored state cannot overwrite
        // the snapshot being restored.
        if (!workspaceLoaded || !workspaceOwner.equals(currentReviewerID())
                || list == null || workspaceRecovery != null) return;
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        int top = manager.findFirstVisibleItemPosition();
        List<String> visible = adapter.visibleIDs();
        // The anchor is stored as a conversation ID rather than an index, so it can be found again
        // after rows shift.
        String anchor = top >= 0 && top < visible.size()
                ? visible.get(top) : "";
        View topView = top < 0 ? null : manager.findViewByPosition(top);
        // The offset is measured from the top padding, which matches what
        // scrollToPositionWithOffset expects on restore.
        int offset = topView == null ? 0 : manager.getDecoratedTop(topView) - list.getPaddingTop();
        String group = selectedGroupID;
        String query = filterUserID;
        int position = offset;
        AuditWorkspaceStore.update(requireContext(), workspaceOwner, saved -> {
            saved.group = group;
            saved.query = query;
            saved.listAnchor = anchor;
            saved.listOffset = position;
        });
    }

    private void restoreWorkspace() {
        if (workspaceRecovery == null || !visibleToUser || list == null
                || routeGrant != null || !workspaceOwner.equals(currentReviewerID())) return;
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // Nothing is decided until capabilities with a positive contract version are known.
        if (capabilities == null || capabilities.contractVersion <= 0) return;
        if (!capabilities.canAuditMessages()) {
            AuditWorkspaceStore.clear(requireContext(), workspaceOwner);
            workspaceRecovery = null;
            return;
        }
        AuditWorkspaceStore.Snapshot saved = workspaceRecovery;
        // Restoring runs in two passes. The first applies the saved group and query and triggers a
        // reload. Later calls, made once rows are loaded, restore the scroll anchor and reopen the
        // conversation.
        if (!workspaceGroupRestored) {
            workspaceGroupRestored = true;
            String group = saved.group;
            // A saved group the reviewer can no longer see, or a custom group that no longer
            // exists, falls back to "all".
            if ((AuditGroupPolicy.isOtherReviewerGroup(group) && !superGroupsAvailable())
                    || ("intercepting".equals(group) && !interceptingAvailable())
                    || (GROUP_ONGOING.equals(group) && !ongoingAvailable())
                    || (!AuditGroupPolicy.isServerGroup(group)
                    && !GROUP_ONGOING.equals(group)
                    && groupStore.find(group) == null)) {
                group = "all";
            }
            filterUserID = saved.query;
            searchInput.setText(filterUserID);
            if (!group.equals(selectedGroupID)) selectGroup(group);
            else refreshConversations();
            return;
        }
        // Scroll restoring waits for in-flight page loads and projections, because the anchor
        // lookup needs settled rows.
        if (loadingPage || projectionPending) return;
        int restored = adapter.visibleIDs().indexOf(saved.listAnchor);
        if (restored >= 0) {
            ((LinearLayoutManager) list.getLayoutManager())
                    .scrollToPositionWithOffset(restored, saved.listOffset);
        } else if (!saved.listAnchor.isEmpty() && hasMore
                && workspacePages++ < 40) {
            loadPage(false);
            return;
        }
        // A closed or incomplete saved conversation ends the recovery. The closed case also saves
        // the current list so the stored snapshot matches what is shown.
        if (!saved.open || workspaceOpening
                || saved.conversationID.isEmpty()
                || saved.userA.isEmpty() || saved.userB.isEmpty()) {
            if (!saved.open) {
                workspaceRecovery = null;
                saveWorkspaceList();
            }
            return;
        }
        // Probe access with a one-message read before reopening the transcript.
        workspaceOpening = true;
        String owner = currentReviewerToken();
        repository.listAuditMessages(saved.conversationID, null, 1,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMessagePage>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditMessagePage page) {
                        workspaceOpening = false;
                        if (!isAdded() || !visibleToUser || auditPermissionRevoked
                                || workspaceRecovery != saved
                                || !workspaceOwner.equals(currentReviewerID())
                                || !Objects.equals(
                                owner, currentReviewerToken())) return;
                        workspaceRecovery = null;
                        CustomerServiceRepository.AuditConversation conversation =
                                new CustomerServiceRepository.AuditConversation();
                        conversation.conversationID = saved.conversationID;
                        conversation.userA = saved.userA;
                        conversation.userB = saved.userB;
                        startActivity(MessageAuditConversationActivity.createIntent(
                                requireContext(), conversation, null, null));
                    }

                    @Override
                    public void onError(int errCode, String message) {
                        workspaceOpening = false;
                        // Only these error codes discard the saved workspace. Other failures keep
                        // workspaceRecovery, and with workspaceOpening reset, a later
                        // restoreWorkspace call retries the probe.
                        if (isAdded() && workspaceRecovery == saved
                                && (errCode == 401 || errCode == 403
                                || errCode == 1004)) {
                            workspaceRecovery = null;
                            AuditWorkspaceStore.clear(requireContext(), workspaceOwner);
                        }
                    }
                });
    }

    private long readRouteGeneration;

    private void captureListReadScope() {
        readOwner = currentReviewerID();
        readToken = currentReviewerToken();
        readEndpoint = Constants.getChatTokenUrl();
        readRouteGeneration = AppEndpoints.generation();
    }

    private boolean recoverChangedReadScope() {
        // A scope change matters only while a page or targeted read is in flight. Idle state is
        // reloaded by its own triggers.
        if (!loadingPage && !targetedSyncing) return false;
        if (readOwner == null || (Objects.equals(readOwner, currentReviewerID())
                && Objects.equals(readToken, currentReviewerToken())
                && Objects.equals(readEndpoint, Constants.getChatTokenUrl())
                && readRouteGeneration == AppEndpoints.generation())) {
            return false;
        }
        // In-flight reads are suspended first, so responses issued under the old reviewer, token
        // or endpoint are not applied.
        suspendPageReads();
        if (list != null && visibleToUser && selectedQueue == null
                && !auditPermissionRevoked) {
            refreshConversations();
            refreshMarks();
        }
        return true;
    }

    private void cancelListRecovery() {
        if (listRecovery != null) recoveryHandler.removeCallbacks(listRecovery);
        listRecovery = null;
    }

    private void scheduleListRecovery() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        boolean reconnecting = realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                || realtimeState == MessageAuditRealtimeClient.State.RETRYING;
        // The recovery timer is kept only while a route grant is pending, a read is in flight, or
        // realtime is reconnecting on a non-ongoing list. In every other state, any pending timer
        // is cancelled.
        if (list == null || !visibleToUser || selectedQueue != null
                || auditPermissionRevoked || capabilities == null
                || !capabilities.canAuditMessages()
                || (routeGrant == null && !loadingPage && !targetedSyncing
                && !(reconnecting && !usesOngoingList()))) {
            cancelListRecovery();
            return;
        }
        // At most one recovery timer is pending at a time.
        if (listRecovery != null) return;
        listRecovery = () -> {
            listRecovery = null;
            if (list == null || !visibleToUser || selectedQueue != null
                    || auditPermissionRevoked) return;
            // A pending route grant is resolved by refreshing capabilities. Reads stay on hold
            // until then.
            if (routeGrant != null) {
                repository.refreshCapabilities();
                scheduleListRecovery();
                return;
            }
            if (recoverChangedReadScope()) return;
            if ((realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                    || realtimeState == MessageAuditRealtimeClient.State.RETRYING)
                    && !usesOngoingList()
                    && !loadingPage && !targetedSyncing
                    && !deferReadRecovery()) {
                // While realtime reconnects, fall back to polling the REST list.
                refreshConversations();
                refreshMarks(false);
            }
            scheduleListRecovery();
        };
        recoveryHandler.postDelayed(listRecovery, 15_000L);
    }

    private void cancelReadRetry() {
        if (list != null && readRetry != null) list.removeCallbacks(readRetry);
        readRetry = null;
    }

    private boolean deferReadRecovery() {
        long delay = readRecovery.remaining(SystemClock.elapsedRealtime());
        if (delay == 0L) return false;
        // Only one read retry is posted. The method still returns true while backoff remains, even
        // when no retry could be posted.
        if (readRetry == null && list != null && visibleToUser
                && selectedQueue == null) {
            readRetry = () -> {
                readRetry = null;
                finishPendingListRefresh();
            };
            list.postDelayed(readRetry, delay);
        }
        return true;
    }

    private void readSucceeded() {
        cancelReadRetry();
        readRecovery.reset();
    }

    /** Input clears the read backoff only when the recovery policy allows it. */
    private void resetQueryRetry() {
        cancelReadRetry();
        if (readRecovery.canRetryOnInput(SystemClock.elapsedRealtime())) {
            readRecovery.reset();
        }
    }

    private boolean ongoingAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return !ongoingUnsupported
                && capabilities != null && capabilities.canListOngoingCalls();
    }

    private boolean usesOngoingList() {
        return GROUP_ONGOING.equals(selectedGroupID);
    }

    private void cancelOngoingRefresh() {
        if (list != null && ongoingRefresh != null) {
            list.removeCallbacks(ongoingRefresh);
        }
        ongoingRefresh = null;
    }

    private void scheduleOngoingRefresh() {
        cancelOngoingRefresh();
        if (list == null || !visibleToUser || selectedQueue != null
                || !usesOngoingList() || !ongoingAvailable()) {
            return;
        }
        ongoingRefresh = () -> {
            ongoingRefresh = null;
            // A page load in flight re-arms the timer instead of starting an overlapping refresh.
            if (!loadingPage) refreshConversations();
            else scheduleOngoingRefresh();
        };
        // The delay doubles per consecutive failure from 15 s, with the shift clamped at 3: 0
        // failures wait 15 s, 1 waits 30 s, 2 wait 60 s, and 3 or more wait 120 s.
        list.postDelayed(ongoingRefresh,
                Math.min(120_000L, 15_000L << Math.min(3, ongoingFailures)));
    }

    private boolean personalListAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.canAuditMessages()
                && capabilities.hasScope(
                "message_audit.conversation_marks.list");
    }

    private boolean usesPersonalList() {
        return personalListAvailable()
                && !AuditGroupPolicy.markScope(selectedGroupID).isEmpty();
    }

    private boolean usesServerUserGroup() {
        return serverUserGroupAvailable(selectedGroupID);
    }

    private boolean interceptingAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.canAuditMessages()
                && capabilities.hasScope("message_audit.intercepting.list");
    }

    private boolean serverUserGroupAvailable(String group) {
        if ("intercepting".equals(group)) {
            return interceptingAvailable();
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // The server user groups other than "intercepting" require contract version 16 or later.
        return capabilities != null && capabilities.contractVersion >= 16
                && ("marked_users".equals(group)
                || "others_marked_users".equals(group));
    }

    private boolean superGroupsAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.isAuditSuperAdmin()
                && repository.auditVisibility.canSeeOtherMarks();
    }

    private boolean needsForegroundVisibilityCheck() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // Unknown capabilities are treated as requiring the check.
        return capabilities == null || capabilities.contractVersion >= 16;
    }

    private void onAppBackgrounded() {
        if (!needsForegroundVisibilityCheck()) return;
        visibleToUser = false;
        retireProjection();
    }

    /** Invalidates state whose visibility can expire without a local event. */
    private void retireProjection() {
        resetCardPreviews();
        rememberListPosition();
        suspendPageReads();
        stopAutoPagination();
        pendingListRefresh = false;
        pendingRealtimeChanges = activeTargetedChanges = null;
        // Cached group snapshots are kept but marked stale, so returning to them reloads instead
        // of showing expired rows.
        for (ListSnapshot snapshot : listSnapshots.values()) {
            snapshot.needsRefresh = true;
        }
        projectionPending = true;
        markRefreshGate.invalidate();
        if (conversationActions != null) {
            conversationActions.dismiss();
            conversationActions = null;
        }
    }

    private void refreshProjection() {
        // Retiring runs only once per pending projection. A second call would re-save the position
        // and cancel the reads again.
        if (!projectionPending) retireProjection();
        if (!visibleToUser || selectedQueue != null) return;
        refreshMarks();
        refreshConversations();
    }

}
