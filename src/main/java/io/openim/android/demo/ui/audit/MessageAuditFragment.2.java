package io.openim.android.demo.ui.audit;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.feedback.ReviewQueueFragment;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MessageAuditFragment extends BaseFragment implements MessageAuditRealtimeClient.Listener {
    private static final String ARG_USER = "filter_user_id";
    private static final String TAG_APPEALS = "account_appeals";
    private static final String TAG_FEEDBACK = "user_feedback";

    /**
     * Per-key list state, restored when returning to a group and filter pair.
     */
    private static final class ListSnapshot {
        List<CustomerServiceRepository.AuditConversation> rows;
        Map<String, CustomerServiceRepository.AuditProfile> profiles;
        CustomerServiceRepository.AuditCursor cursor;
        boolean hasMore;
        AuditPaginationPolicy pagination;
        AuditListPosition position;
        boolean needsRefresh;
    }

    private CustomerServiceRepository.Capabilities routeGrant;
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * Whatever thread reports the change, the handling is posted to the main looper.
     */
    private final Runnable routeChanged = () -> recoveryHandler.post(this::onBusinessRouteChanged);
    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private AuditWorkspaceStore.Snapshot workspaceRecovery;
    private String workspaceOwner = "";
    private long workspaceInteraction;
    private boolean workspaceLoaded;
    private boolean supportsCardStyle;
    private String cardStyleOwner = "";
    private boolean compactPreviews;
    private boolean previewsQueued;
    private final Runnable syncPreviews = this::syncVisibleCardPreviews;
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    /**
     * -1 means no projection revision has been seen yet.
     */
    private long observedProjection = -1L;
    private final ViewTreeObserver.OnGlobalLayoutListener paginationLayout = this::scheduleAutoPagination;
    private final AuditPreviewWindow previewWindow = new AuditPreviewWindow();
    private AuditListPosition rememberedPosition;
    private RecyclerView list;
    private LinearLayout groupStrip;
    private AuditGroupStore groupStore;
    private ProgressBar loading;
    private TextView empty;
    private String renderedGroupTabs;
    private String renderedGroupFilter;
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private boolean auditPermissionRevoked;
    private View cardStyleSwitch;
    private PopupWindow conversationActions;
    private View conversationContent;
    private View reviewContent;
    private View listHeader;
    private boolean hasMore;
    private int listBottomPadding;
    private TextView loadMore;
    private CustomerServiceRepository.AuditCursor nextCursor;
    private OngoingCallCapsuleView ongoingCallCapsule;
    private boolean pendingListRefresh;
    private Boolean previousAuditAllowed;
    private Boolean previousSuperAdmin;
    private boolean projectionPending;
    private boolean restartPaginationOnNextHead;
    private EditText searchInput;
    private TextView searchNotice;
    private String selectedQueue;
    private TextView syncStatus;
    private boolean visibleToUser;
    private String filterUserID = "";
    private String selectedGroupID = "all";

    /**
     * Drops every cached list, snapshot, profile and mark, and resets paging. Data is reloaded
     * only when visible, no review queue is open and auditing is enabled.
     */
    private void invalidateVisibleAuditData() {
        resetCardPreviews();
        readCardStyle();
        projectionPending = false;
        if (conversationActions != null) {
            conversationActions.dismiss();
            conversationActions = null;
        }
        suspendPageReads();
        listSnapshots.clear();
        profiles.clear();
        marks.clear();
        pendingRealtimeChanges = null;
        activeTargetedChanges = null;
        pendingListRefresh = false;
        nextCursor = null;
        hasMore = false;
        pagination.reset();
        rememberedPosition = null;
        // Drop a selected group that the current permissions no longer allow.
        if (AuditGroupPolicy.isOtherReviewerGroup(selectedGroupID) && !superGroupsAvailable()
                || "intercepting".equals(selectedGroupID) && !interceptingAvailable()) {
            selectedGroupID = "all";
        }
        adapter.setData(null, true);
        renderedGroupTabs = null;
        renderedGroupFilter = null;
        renderGroupTabs();
        endRouteCheck();
        if (visibleToUser && selectedQueue == null && repository.auditVisibility.isAuditEnabled()) {
            refreshMarks();
            refreshConversations();
        }
    }

    /**
     * Key for listSnapshots, e.g. group "all" with filter "u1" gives "all:u1", and an empty filter
     * gives "all:".
     */
    private String snapshotKey() {
        return selectedGroupID + ":" + filterUserID;
    }

    private void selectGroup(String groupID) {
        // Selecting the current group only closes an open queue and re-renders, refreshing if a
        // queue was open.
        boolean queueWasOpen = selectedQueue != null;
        selectedQueue = null;
        updateQueueVisibility();
        if (!TextUtils.equals(selectedGroupID, groupID)) {
            previewWindow.reset();
        }
        if (TextUtils.equals(selectedGroupID, groupID)) {
            renderGroupTabs();
            if (queueWasOpen) {
                refreshOnEntry();
            }
            return;
        }
        boolean usedPersonalList = usesPersonalList();
        if (AuditGroupPolicy.isOtherReviewerGroup(groupID) && !superGroupsAvailable()) {
            groupID = "all";
        }
        boolean entersPersonalList = personalListAvailable() && !AuditGroupPolicy.markScope(groupID).isEmpty();
        cancelOngoingRefresh();
        // Groups served by their own list need a separate load; others only filter the shared list.
        boolean reloads = usedPersonalList || entersPersonalList || usesServerUserGroup()
                || serverUserGroupAvailable(groupID) || usesOngoingList() || "ongoing_calls".equals(groupID);
        // The "all" list is saved even when the next group merely filters it, so returning to
        // "all" can restore its position.
        if (reloads || TextUtils.equals(selectedGroupID, "all")) {
            ListSnapshot snapshot = new ListSnapshot();
            snapshot.rows = new ArrayList<>(adapter.sourceItems);
            snapshot.profiles = new HashMap<>(profiles);
            snapshot.cursor = nextCursor;
            snapshot.hasMore = hasMore;
            snapshot.pagination = pagination;
            snapshot.position = captureListPosition();
            snapshot.needsRefresh = projectionPending;
            // Save the outgoing group's state before selectedGroupID or filterUserID change,
            // because snapshotKey() reads both. Rows and profiles are copied since the adapter and
            // the profile map are refilled below; the pagination policy object is kept as it is
            // and reused on return.
            listSnapshots.put(snapshotKey(), snapshot);
        }
        if (reloads) {
            suspendPageReads();
            resetQueryRetry();
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            if (entersPersonalList) {
                // The filter is cleared before the group is switched so the lookup below uses the
                // new group with an empty filter, e.g. "mine:" rather than "mine:u1".
                filterUserID = "";
                if (searchInput != null) {
                    searchInput.setText("");
                }
            }
            selectedGroupID = groupID;
            ListSnapshot snapshot = listSnapshots.get(snapshotKey());
            projectionPending = snapshot != null && snapshot.needsRefresh;
            nextCursor = snapshot == null ? null : snapshot.cursor;
            hasMore = snapshot != null && snapshot.hasMore;
            pagination = snapshot == null ? new AuditPaginationPolicy() : snapshot.pagination;
            profiles.clear();
            if (snapshot != null) {
                profiles.putAll(snapshot.profiles);
            }
            rememberedPosition = snapshot == null ? null : snapshot.position;
            adapter.setData(snapshot != null ? snapshot.rows : null, true);
            beginPaginationAction();
            // Paging restarts from the head when there is no snapshot, when the snapshot was
            // stale, or when the restored policy asks for it.
            restartPaginationOnNextHead = snapshot == null || snapshot.needsRefresh || pagination.requiresHead();
            refreshConversations();
        } else {
            selectedGroupID = groupID;
            ListSnapshot snapshot = listSnapshots.get(snapshotKey());
            rememberedPosition = snapshot != null ? snapshot.position : null;
            beginPaginationAction();
        }
        renderGroupTabs();
        scheduleAutoPagination();
        saveWorkspaceList();
    }

    public static MessageAuditFragment newInstance() {
        return new MessageAuditFragment();
    }

    /**
     * Builds a view limited to one user's conversations.
     */
    public static MessageAuditFragment forUser(String userID) {
        MessageAuditFragment fragment = new MessageAuditFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_USER, userID);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override public void onCreate(Bundle outState) {
        super.onCreate(outState);
        AuditAppBackgroundObserver.observe(this, this::onAppBackgrounded);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_message_audit, parent, false);
        // Scoped only when the user argument is present and non-empty. A scoped view hides the
        // header, group strip and search, and has no card style switch.
        boolean scoped = getArguments() != null && !TextUtils.isEmpty(getArguments().getString(ARG_USER));
        supportsCardStyle = !scoped;
        if (scoped) filterUserID = getArguments().getString(ARG_USER);
        if (!scoped) {
            root.setPadding(root.getPaddingLeft(), root.getPaddingTop() + SinkHelper.getStatusBarHeight(),
                    root.getPaddingRight(), root.getPaddingBottom());
        }
        conversationContent = root.findViewById(R.id.auditConversationContent);
        reviewContent = root.findViewById(R.id.auditReviewContent);
        list = root.findViewById(R.id.list);
        listHeader = root.findViewById(R.id.header);
        listHeader.setOnClickListener(v -> jumpToLatestConversation());
        cardStyleSwitch = root.findViewById(R.id.auditCardFilter);
        readCardStyle();
        AuditCardStyle.bindSwitch(cardStyleSwitch, () ->
                        isConversationGroup() && list != null && isResumed() ? currentReviewerID() : "",
                () -> {
                    // A style change rebinds every row, so the position is captured before it and
                    // restored after it.
                    AuditListPosition position = captureListPosition();
                    readCardStyle();
                    restoreListPosition(position);
                    queueCardPreviews();
                });
        // A route check started before this view existed is shown on the new view.
        if (routeGrant != null) showRouteCheck(true);
        groupStrip = root.findViewById(R.id.groupStrip);
        groupStore = new AuditGroupStore(requireContext());
        loading = root.findViewById(R.id.loading);
        empty = root.findViewById(R.id.empty);
        loadMore = root.findViewById(R.id.loadMore);
        listBottomPadding = list.getPaddingBottom();
        loadMore.setOnClickListener(v -> continuePagination());
        loadMore.addOnLayoutChangeListener((v, a, b, c, d, e, f, g, h) -> updatePaginationPadding());
        syncStatus = root.findViewById(R.id.syncStatus);
        EditText input = root.findViewById(R.id.searchInput);
        searchInput = input;
        input.setText(filterUserID);
        searchNotice = root.findViewById(R.id.searchNotice);
        View clear = root.findViewById(R.id.clearSearch);
        clear.setVisibility(input.length() == 0 ? View.GONE : View.VISIBLE);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                clear.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override public void afterTextChanged(Editable s) {
            }
        });
        clear.setOnClickListener(v -> {
            searchInput.setText("");
            // Clearing the search also returns to the "all" group before the search is applied.
            selectGroup("all");
            applySearch();
            renderGroupTabs();
        });
        ongoingCallCapsule = root.findViewById(R.id.ongoingCallCapsule);
        OngoingCallCapsuleManager.getInstance().bind(ongoingCallCapsule);
        TextView search = root.findViewById(R.id.searchButton);
        LinearLayoutManager layoutManager = new LinearLayoutManager(requireContext());
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        list.setItemAnimator(null);
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView recycler, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) takeWorkspaceControl();
                // Returns false so the list only watches ACTION_DOWN and never takes the gesture.
                return false;
            }
        });
        list.getViewTreeObserver().addOnGlobalLayoutListener(paginationLayout);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recycler, int state) {
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    takeWorkspaceControl();
                    // A manual drag discards any pending restore so it cannot jump the list back.
                    rememberedPosition = null;
                    beginPaginationAction();
                    pagination.scrollStarted();
                } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    queueCardPreviews();
                    if (TextUtils.equals(selectedGroupID, "all")
                            && !recycler.canScrollVertically(-1)) {
                        // Re-apply the filter once the list has settled at the top.
                        recycler.post(() -> {
                            if (list == recycler && visibleToUser
                                    && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                    && !list.canScrollVertically(-1)) {
                                adapter.applyFilter();
                            }
                        });
                    }
                    prefetchVisibleFriendships();
                    saveWorkspaceList();
                }
            }

            @Override public void onScrolled(RecyclerView recycler, int dx, int dy) {
                renderPaginationControl();
                if (dy != 0 && compactPreviews) {
                    LinearLayoutManager routeLayout = (LinearLayoutManager) recycler.getLayoutManager();
                    previewWindow.moved(routeLayout.findFirstVisibleItemPosition(), dy,
                            SystemClock.elapsedRealtime());
                    queueCardPreviews();
                }
                if (dy > 0) {
                    // Only scrolling in motion counts toward pagination, not a layout shift while
                    // idle. The last argument is true when a filter or a group other than "all" is
                    // active.
                    if (recycler.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager manager = (LinearLayoutManager) recycler.getLayoutManager();
                        pagination.scrolledTo(manager.findLastVisibleItemPosition(),
                                SystemClock.elapsedRealtime(),
                                !TextUtils.isEmpty(filterUserID)
                                        || !TextUtils.equals(selectedGroupID, "all"));
                    }
                    scheduleAutoPagination();
                }
            }
        });
        search.setOnClickListener(v -> applySearch());
        input.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            applySearch();
            return true;
        });
        if (state != null) {
            // Reopen the review queue that was showing before the state was saved.
            selectedQueue = state.getString("review_queue");
        }
        updateQueueVisibility();
        renderGroupTabs();
        if (scoped) {
            root.findViewById(R.id.header).setVisibility(View.GONE);
            ((View) groupStrip.getParent()).setVisibility(View.GONE);
            ((View) input.getParent()).setVisibility(View.GONE);
        }
        loadWorkspace();
        return root;
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("review_queue", selectedQueue);
    }

    @Override public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        AppEndpoints.addListener(routeChanged);
        repository.auditProjectionChanged.observe(getViewLifecycleOwner(), revision -> {
            if (revision == null) return;
            // The first revision seen is only a baseline. A later, different revision retires the
            // current projection.
            if (observedProjection < 0) {
                observedProjection = revision;
                return;
            }
            if (revision.longValue() == observedProjection) return;
            observedProjection = revision;
            retireProjection();
        });
        repository.auditScopeChanged.observe(getViewLifecycleOwner(), this::onListScopeChanged);
        repository.capabilities.observe(getViewLifecycleOwner(), capabilities -> {
            boolean enabled = capabilities != null && capabilities.canAuditMessages();
            boolean superAdmin = capabilities != null && capabilities.isAuditSuperAdmin();
            // A non-null capability set with a positive contract version that denies auditing
            // wipes the stored workspace for its owner. A null set or contract version 0 leaves it
            // in place.
            if (capabilities != null && capabilities.contractVersion > 0 && !enabled
                    && !workspaceOwner.isEmpty()) {
                workspaceInteraction++;
                workspaceLoaded = false;
                workspaceRecovery = null;
                AuditWorkspaceStore.clear(requireContext(), workspaceOwner);
            }
            // Visible data is dropped on the first capability value and whenever either flag
            // flips. The null checks come first so the Boolean comparisons never unbox null.
            if (previousAuditAllowed == null || previousAuditAllowed != enabled
                    || previousSuperAdmin == null || previousSuperAdmin != superAdmin) {
                previousAuditAllowed = enabled;
                previousSuperAdmin = superAdmin;
                invalidateVisibleAuditData();
            }
            if (capabilities != null && capabilities.canAuditMessages()) auditPermissionRevoked = false;
            finishRouteCheck(capabilities);
            if (usesOngoingList() && !ongoingAvailable()) {
                // selectGroup saves a snapshot under the ongoing key before leaving, so the
                // ongoing snapshots are removed after the switch. This prefix match relies on the
                // "group:filter" key format.
                selectGroup("all");
                listSnapshots.keySet().removeIf(name -> name.startsWith("ongoing:"));
            }
            for (String tag : new String[]{TAG_APPEALS, TAG_FEEDBACK}) {
                boolean allowed = capabilities != null
                        && (tag.equals(TAG_APPEALS)
                        ? capabilities.canReviewAccountAppeals()
                        : capabilities.canReviewUserFeedback());
                Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
                // commitNow after the state is saved throws IllegalStateException, so removal is
                // skipped then.
                if (!allowed && fragment != null && !getChildFragmentManager().isStateSaved()) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
                }
                // Reselecting the current group closes the queue that is no longer allowed.
                if (!allowed && tag.equals(selectedQueue)) {
                    selectGroup(selectedGroupID);
                }
            }
            renderGroupTabs();
        });
    }

    private void selectQueue(String queue) {
        // Adding the child fragment with commitNow would throw after the state is saved, so the
        // selection is ignored.
        if (getChildFragmentManager().isStateSaved()) {
            return;
        }
        // Keep the list position and stop paging before the list is hidden behind the queue.
        rememberListPosition();
        stopAutoPagination();
        suspendPageReads();
        selectedQueue = queue;
        // One child fragment per queue, found again by its tag.
        if (getChildFragmentManager().findFragmentByTag(queue) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.auditReviewContent, ReviewQueueFragment.create(queue.equals(TAG_APPEALS)), queue)
                    .commitNow();
        }
        updateQueueVisibility();
        renderGroupTabs();
    }

    private void updateCardStyleSwitch() {
        if (cardStyleSwitch == null) {
            return;
        }
        cardStyleSwitch.setVisibility(isConversationGroup() ? View.VISIBLE : View.GONE);
        // Disabled when there is no reviewer to store the style for.
        cardStyleSwitch.setEnabled(!cardStyleOwner.isEmpty());
        AuditCardStyle.describeSwitch(cardStyleSwitch, compactPreviews);
    }

    private void readCardStyle() {
        if (!isAdded()) {
            return;
        }
        String reviewerID = currentReviewerID();
        boolean expanded = AuditCardStyle.expanded(requireContext(), reviewerID);
        // The card style is kept per reviewer. A change of reviewer or style drops the current
        // previews, and a style change rebinds all rows with the "cardStyle" payload.
        if (!reviewerID.equals(cardStyleOwner) || compactPreviews != expanded) {
            cardStyleOwner = reviewerID;
            resetCardPreviews();
            if (compactPreviews != expanded) {
                compactPreviews = expanded;
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), "cardStyle");
            }
        }
        updateCardStyleSwitch();
    }

    /**
     * Previews need the compact style, a visible conversation group, current data, audit
     * permission, no route check, and a style owner that is still the current reviewer.
     */
    private boolean canShowCardPreviews() {
        return list != null && isConversationGroup() && compactPreviews && visibleToUser && !projectionPending
                && !auditPermissionRevoked && routeGrant == null && !cardStyleOwner.isEmpty()
                && cardStyleOwner.equals(currentReviewerID()) && repository.auditVisibility.isAuditEnabled();
    }

    private void queueCardPreviews() {
        // While previewsQueued is set, repeated calls post only one sync.
        if (isConversationGroup() && compactPreviews && visibleToUser && list != null && !previewsQueued) {
            previewsQueued = true;
            recoveryHandler.post(syncPreviews);
        }
    }
}
