/*
 * Shows the reviewer's message-audit list: a paged RecyclerView of two-party conversations with
 * group tabs, search, compact card previews, and review queues for appeals and feedback hosted as
 * child fragments. Page reads flow from loadPage through requestConversationPage into
 * AuditAdapter.setData, which merges rows by ID, and then applyFilter diffs the filtered, sorted
 * rows onto the screen. Realtime change sets are applied through targeted per-user reads, or
 * queued in pendingRealtimeChanges until the running read finishes. Integer generation counters
 * make late callbacks drop their results, and checkListScope compares reviewer, token, endpoint
 * and route generation so that a change either clears the list or hides it behind a placeholder
 * until a newer confirmation arrives. Per group-and-query snapshots restore rows, cursor and
 * scroll position on tab switches, and a per-reviewer workspace (group, query, anchor, open
 * transcript) is restored in stages as pages land.
 */
package io.openim.android.demo.ui.audit;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.core.view.OneShotPreDrawListener;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.fastjson2.JSON;
import com.vanniktech.emoji.EmojiTextView;
import io.openim.android.demo.R;
import io.openim.android.demo.feedback.ReviewQueueFragment;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.entity.AuditNotificationPreference;
import io.openim.android.ouicore.im.BundledEmojiText;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;
import io.openim.android.ouicore.repository.AuditContactActivity;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.widget.AvatarImage;
import io.openim.android.ouicore.widget.CommonDialog;
import io.openim.android.ouicore.widget.OngoingCallCapsuleManager;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.SerialDisposable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Registered as a realtime listener only between onResume and onPause; callbacks that arrive while
 * the list is not visible are queued rather than applied.
 */
public final class MessageAuditFragment extends BaseFragment implements MessageAuditRealtimeClient.Listener {
    /**
     * Payload sent through notifyItemRangeChanged when the card style flips; onBindViewHolder sees
     * a payload list made only of this value and rebinds just the card layout instead of the whole
     * row.
     */
    private static final String CARD_STYLE_PAYLOAD = "cardStyle";
    /**
     * Group key of the ongoing-call list; snapshotKey joins group and query with a colon, so this
     * group's snapshots are stored under this key followed by ":".
     */
    private static final String GROUP_ONGOING = "ongoing_calls";
    /**
     * Upper bound on the per-user reads one realtime change may fan out into; with five or more
     * affected users refreshChangedConversations falls back to a full head refresh.
     */
    private static final int MAX_TARGETED_QUERIES = 4;
    /**
     * Page size for keyword-filtered "all" reads and for each targeted per-user read; unfiltered
     * "all" pages take their size from AuditPaginationPolicy.browseLimit instead.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Argument key written by forUser. A non-empty value scopes the fragment to one user: the
     * filter is fixed to that ID, the header, group strip and search bar are hidden, card styles
     * are off and no workspace is loaded or saved.
     */
    private static final String ARG_USER = "filter_user_id";
    /**
     * Child-fragment tags of the two review queues; the same strings serve as chip keys in the
     * group strip and as the selectedQueue value.
     */
    private static final String TAG_APPEALS = "account_appeals";
    private static final String TAG_FEEDBACK = "user_feedback";
    /**
     * Delay before retryCardPreviews re-runs a preview sync after previewPages reports a failure.
     */
    private static final long PREVIEW_RETRY_DELAY_MS = 15_000L;
    /**
     * Minimum spacing handed to markRefreshGate for mark refreshes that are not forced.
     */
    private static final long MARK_REFRESH_MIN_INTERVAL_MS = 30_000L;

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
    /**
     * Main-looper handler shared by list recovery, preview syncs and retries, the search debounce
     * and the delayed sync notice; each user removes its own callbacks when cancelled.
     */
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * The endpoint listener posts instead of calling directly, so onBusinessRouteChanged runs on
     * the main looper whatever thread AppEndpoints notifies from.
     */
    private final Runnable routeChanged = () -> recoveryHandler
            .post(this::onBusinessRouteChanged);
    private final CustomerServiceRepository repository =
            CustomerServiceRepository.getInstance();
    private final AuditOperatorNameResolver operatorNames =
            AuditOperatorNameResolver.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    /**
     * Preview page loader; it receives queueCardPreviews to request another sync and
     * retryCardPreviews to request a delayed retry.
     */
    private final AuditCardPreviewPages previewPages = new AuditCardPreviewPages(repository,
            this::queueCardPreviews, this::retryCardPreviews);
    /**
     * Voice playback for card previews; the supplied condition lets audio play only while the
     * fragment is resumed, previews may be shown and previewPages reports its pages as current.
     */
    private final AuditCardVoicePlayback previewVoices = new AuditCardVoicePlayback(() -> isResumed()
            && canShowCardPreviews() && previewPages.current());
    /**
     * Reviewer ID the card style was last read for. Empty disables the style switch and card
     * previews; a mismatch with the current reviewer also blocks previews until readCardStyle runs
     * again.
     */
    private String cardStyleOwner = "";
    private boolean supportsCardStyle;
    private boolean compactPreviews;
    /**
     * Set while a syncPreviews post is outstanding, so repeated queueCardPreviews calls before it
     * runs collapse into one sync.
     */
    private boolean previewsQueued;
    /**
     * Set while a delayed retryPreviews post is outstanding, so a burst of failures schedules only
     * one retry.
     */
    private boolean previewRetryQueued;
    private final Runnable syncPreviews = this::syncVisibleCardPreviews;
    /**
     * The flag is cleared before queueing so a failure in the retried sync can schedule a new
     * retry.
     */
    private final Runnable retryPreviews = () -> {
        previewRetryQueued = false;
        queueCardPreviews();
    };
    /**
     * User ID to profile, merged from list pages and mark pages. applyMarkState writes marked
     * flags and markers into these shared objects, and profile() falls back to an unstored
     * placeholder for IDs missing here.
     */
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    /**
     * User ID to the reviewer-visible mark; finishMarkRefresh replaces the whole map from a
     * completed multi-page read, while updateLocalPin patches single entries after a pin mutation.
     */
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    /**
     * Saved list state per snapshotKey, used by selectGroup to bring back rows, cursor and scroll
     * position when returning to a group; cleared whenever the query or the visible scope changes.
     */
    private final Map<String, ListSnapshot> listSnapshots = new HashMap<>();
    private final AuditReadRecovery readRecovery = new AuditReadRecovery();

    /**
     * Frozen list state taken when selectGroup leaves a group. Rows and profiles are copied into
     * new collections, but pagination holds the live AuditPaginationPolicy instance, which is
     * swapped back in on return.
     */
    private static final class ListSnapshot {
        List<CustomerServiceRepository.AuditConversation> rows;
        Map<String, CustomerServiceRepository.AuditProfile> profiles;
        CustomerServiceRepository.AuditCursor cursor;
        boolean hasMore;
        AuditPaginationPolicy pagination;
        AuditListPosition position;
        /**
         * Set by retireProjection on every saved snapshot; restoring such a snapshot sets
         * projectionPending, so the next head read goes through requestProjectionSnapshot.
         */
        boolean needsRefresh;
    }

    private final AuditSnapshotRefreshGate markRefreshGate = new AuditSnapshotRefreshGate(
            MARK_REFRESH_MIN_INTERVAL_MS);
    /**
     * Reviewer-defined groups; created in onCreateView, so filtering treats a null store as having
     * no custom group selected.
     */
    private AuditGroupStore groupStore;
    /** 当前选中的分组，"all" 表示全部。 */
    private String selectedGroupID = "all";
    /**
     * Current query: the typed keyword after applySearch, or the fixed user ID in scoped mode. It
     * forms half of snapshotKey, and empty means no filter.
     */
    private String filterUserID = "";
    /**
     * Last filter model and full chip signature drawn by renderGroupTabs; setting them to null
     * forces the next render to rebuild the chips and reapply the filter.
     */
    private String renderedGroupFilter;
    private String renderedGroupTabs;
    /**
     * Insertion index while renderGroupTabs walks the chips; groupChip moves or inserts each chip
     * here, and chips left past it are removed.
     */
    private int groupRenderPosition;
    private final AuditPreviewWindow previewWindow = new AuditPreviewWindow();
    private final AuditEntryRefreshGate entryRefreshGate = new AuditEntryRefreshGate();
    /**
     * Each of these runnables is non-null only while scheduled, which is how the schedule methods
     * avoid double posts and the cancel methods know what to remove.
     */
    private Runnable searchEventRefresh;
    private Runnable listRecovery;
    private Runnable readRetry;
    private Runnable ongoingRefresh;
    private Runnable autoPagination;
    /**
     * Setting a new disposable into a SerialDisposable disposes the previous one, so starting a
     * list or mark read cancels the older one, and set(null) cancels without starting another.
     */
    private final SerialDisposable listRead = new SerialDisposable();
    private final SerialDisposable marksRead = new SerialDisposable();
    /**
     * Per-user reads of one targeted refresh; clear() disposes them all while keeping the
     * container usable for the next batch.
     */
    private final CompositeDisposable targetedReads = new CompositeDisposable();
    /**
     * Change set currently served by targeted reads; when those reads are cancelled or end in a
     * retryable failure it is merged back into pendingRealtimeChanges so the change is not lost.
     */
    private MessageAuditRealtimeClient.ChangeSet activeTargetedChanges;
    /**
     * Realtime changes deferred while a read is in flight, the list is hidden or backoff is
     * active; merged with ChangeSet.merge and replayed by finishPendingListRefresh.
     */
    private MessageAuditRealtimeClient.ChangeSet pendingRealtimeChanges;
    private MessageAuditRealtimeClient.State realtimeState = MessageAuditRealtimeClient.State.STOPPED;
    /**
     * Raised when the realtime stream drops into CONNECTING or RETRYING and consumed on the next
     * LIVE state, which then invalidates previews and reloads the head to cover events missed in
     * the gap.
     */
    private boolean streamRecoveryPending;
    private boolean marksSyncing;
    private boolean conversationsSyncing;
    private boolean targetedSyncing;
    /**
     * Request generations. Each read increments its counter and captures the value; callbacks
     * compare it with the field and drop their result once it has moved, which is how
     * cancellation, scope changes and view teardown stop late replies from touching the list.
     */
    private int targetedRequestGeneration;
    private int markRequestGeneration;
    private int listRequestGeneration;
    /**
     * Elapsed-realtime start of the current sync notice, or -1 when none is pending;
     * renderSyncStatus uses it to hold the notice back for its first 800 ms.
     */
    private long syncNoticeSince = -1L;
    private final Runnable delayedSyncNotice = this::renderSyncStatus;

    /**
     * True while one conversation page read is in flight. Only one page read runs at a time; head
     * requests that arrive meanwhile become pendingListRefresh.
     */
    private boolean loadingPage;
    private boolean hasMore;
    private CustomerServiceRepository.AuditCursor nextCursor;
    /**
     * Cursor key of an append that failed with a retryable code; finishPendingListRefresh retries
     * it once backoff ends if that cursor is still the current trusted one.
     */
    private String retryAppendCursor;
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    /**
     * Bumped by cancelAutoPagination; a posted auto-pagination runnable captures the epoch and
     * does nothing if it has changed by the time it runs.
     */
    private int paginationEpoch;
    /**
     * Tells the next head read to ignore page-boundary overlap with loaded rows and advance the
     * cursor; set after searches, explicit retries and group switches without a usable snapshot.
     */
    private boolean restartPaginationOnNextHead;
    /**
     * A head refresh was requested while it could not start (page in flight, backoff, targeted
     * sync); finishPendingListRefresh runs it once the list is idle.
     */
    private boolean pendingListRefresh;
    /**
     * The loaded rows may no longer match what the server would show. While set, previews are
     * suppressed and the next head read fetches a multi-page snapshot and clears profiles before
     * merging it.
     */
    private boolean projectionPending;
    /**
     * Scroll position to reapply on the next filter pass; set when the list is left, cleared when
     * the user drags or once the restore has been drawn.
     */
    private AuditListPosition rememberedPosition;
    /**
     * The list's bottom padding from the layout, captured before updatePaginationPadding adds room
     * for the load-more button.
     */
    private int listBottomPadding;
    private final ViewTreeObserver.OnGlobalLayoutListener paginationLayout = this::scheduleAutoPagination;
    /**
     * Last seen revisions from the repository's scope and projection signals; -1 means nothing
     * seen yet, so the first projection revision is only recorded.
     */
    private long observedVisibility = -1L;
    private long observedProjection = -1L;

    /**
     * Resumed, not hidden and not interrupted by the app going to the background; most reads,
     * schedules and callback results check it before touching the list.
     */
    private boolean visibleToUser;
    private boolean auditPermissionRevoked;
    /**
     * Tag of the open review queue, or null while the conversation list is shown; survives
     * recreation through the saved instance state.
     */
    private String selectedQueue;
    /**
     * Capabilities captured when a same-reviewer route change was accepted provisionally. While
     * non-null the list sits behind the route placeholder, and previews, call monitoring and reads
     * wait for finishRouteCheck.
     */
    private CustomerServiceRepository.Capabilities routeGrant;
    /**
     * Confirmation count that repository.auditVisibility must reach before finishRouteCheck can
     * release routeGrant.
     */
    private long requiredRouteConfirmation;
    /**
     * Null until the first capabilities emission, so that emission always runs
     * invalidateVisibleAuditData; later emissions do so only when either flag changes.
     */
    private Boolean previousAuditAllowed;
    private Boolean previousSuperAdmin;
    /**
     * Consecutive ongoing-list read failures, used as the backoff exponent in
     * scheduleOngoingRefresh and reset by a successful ongoing read.
     */
    private int ongoingFailures;
    /**
     * Set when the ongoing list answers 404; hides the ongoing tab until checkListScope clears the
     * data after an identity or route change.
     */
    private boolean ongoingUnsupported;
    private boolean unreadPresentationPending;
    /**
     * Unread counts change tab and row badges; the flag keeps the repaint owed while the list is
     * not visible, and refreshOnEntry performs it later.
     */
    private final MessageAuditInAppCoordinator.Listener unreadListener = unread -> {
        unreadPresentationPending = true;
        refreshUnreadPresentation();
    };

    /**
     * Reviewer, token, endpoint and route generation the displayed data belongs to; checkListScope
     * compares the live values with these to keep, hide or clear the list.
     */
    private String snapshotOwner;
    private String snapshotToken;
    private String snapshotEndpoint;
    private long snapshotRouteGeneration;
    /**
     * Reviewer, token, endpoint and route generation captured when the current page or targeted
     * read started; recoverChangedReadScope compares them to abandon reads that span a scope
     * change.
     */
    private String readOwner;
    private String readToken;
    private String readEndpoint;

    /**
     * The open long-press action popup; dismissed on pause and on projection changes so its
     * actions cannot run against stale data.
     */
    private PopupWindow conversationActions;
    /**
     * Conversation IDs of the mark and pin mutations in flight; empty means idle, and only one
     * mutation of each kind runs at a time across all rows.
     */
    private String markMutationConversationID = "";
    private String pinMutationConversationID = "";
    /**
     * Workspace restore state: the reviewer the stored workspace belongs to, the snapshot still
     * being restored, the extra pages loaded while hunting for the saved anchor, and a counter
     * that user actions bump to cancel pending restores.
     */
    private String workspaceOwner = "";
    private AuditWorkspaceStore.Snapshot workspaceRecovery;
    private boolean workspaceGroupRestored;
    private boolean workspaceLoaded;
    private boolean workspaceOpening;
    private int workspacePages;
    private long workspaceInteraction;

    /**
     * Loads the stored workspace of the current reviewer once per reviewer. Scoped fragments skip
     * it; a reviewer change resets all restore state before the asynchronous load, and an empty
     * reviewer ID stops right after the reset.
     */
    private void loadWorkspace() {
        Bundle source = getArguments();
        if (source != null && !TextUtils.isEmpty(source.getString(ARG_USER))) {
            return;
        }
        String reviewer = currentReviewerID();
        if (workspaceLoaded && reviewer.equals(workspaceOwner)) return;
        workspaceOwner = reviewer;
        workspaceLoaded = workspaceGroupRestored = workspaceOpening = false;
        workspacePages = 0;
        workspaceRecovery = null;
        if (reviewer.isEmpty()) return;
        RecyclerView ownerList = list;
        String owner = currentReviewerToken();
        // These captured values let the callback drop a result that arrives after the view,
        // reviewer, token or user-interaction count changed.
        long interaction = workspaceInteraction;
        AuditWorkspaceStore.load(requireContext(), reviewer, saved -> {
            if (!isAdded() || list != ownerList
                    || !reviewer.equals(currentReviewerID())
                    || !owner.equals(currentReviewerToken())
                    || interaction != workspaceInteraction
                    || auditPermissionRevoked) {
                return;
            }
            // A stored state with nothing to restore (closed, no anchor, no query, group "all")
            // only marks the workspace as loaded, which enables saving.
            workspaceLoaded = true;
            if (!saved.open && saved.listAnchor.isEmpty()
                    && saved.query.isEmpty()
                    && "all".equals(saved.group)) return;
            workspaceRecovery = saved;
            restoreWorkspace();
        });
    }

    /**
     * Called on deliberate user actions such as touches, searches, tab clicks and jump-to-latest.
     */
    private void takeWorkspaceControl() {
        // Bumping the interaction counter makes pending workspace loads stale.
        workspaceInteraction++;
        workspaceRecovery = null;
        // Saving continues only if the loaded workspace still belongs to the current reviewer.
        workspaceLoaded = !workspaceOwner.isEmpty()
                && workspaceOwner.equals(currentReviewerID());
    }

    /**
     * Persists group, query and the first visible row with its pixel offset. Saving waits until
     * loading finished and no restore is pending, so a half-restored position cannot overwrite the
     * stored one.
     */
    private void saveWorkspaceList() {
        if (!workspaceLoaded || !workspaceOwner.equals(currentReviewerID())
                || list == null || workspaceRecovery != null) return;
        LinearLayoutManager manager = (LinearLayoutManager) list.getLayoutManager();
        int top = manager.findFirstVisibleItemPosition();
        List<String> visible = adapter.visibleIDs();
        // For example, with first visible position 3 the anchor is the ID of the fourth filtered
        // row; with nothing visible (position -1) the anchor is empty and the offset 0.
        String anchor = top >= 0 && top < visible.size()
                ? visible.get(top) : "";
        View topView = top < 0 ? null : manager.findViewByPosition(top);
        int offset = topView == null ? 0 : manager.getDecoratedTop(topView) - list.getPaddingTop();
        String group = selectedGroupID;
        String query = filterUserID;
        // The values are taken on the main thread before the update callback, so the store records
        // the state at this moment.
        AuditWorkspaceStore.update(requireContext(), workspaceOwner, saved -> {
            saved.group = group;
            saved.query = query;
            saved.listAnchor = anchor;
            saved.listOffset = offset;
        });
    }

    /**
     * Restores the saved workspace in stages across calls: group and query first, then the scroll
     * anchor once pages arrive, then reopening the saved transcript. loadPage posts this after
     * each successful page, so each stage continues as data lands.
     */
    private void restoreWorkspace() {
        if (workspaceRecovery == null || !visibleToUser || list == null
                || routeGrant != null || !workspaceOwner.equals(currentReviewerID())) return;
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // Capabilities with contract version zero or less are treated as not yet known, and
        // restoring waits.
        if (capabilities == null || capabilities.contractVersion <= 0) return;
        if (!capabilities.canAuditMessages()) {
            AuditWorkspaceStore.clear(requireContext(), workspaceOwner);
            workspaceRecovery = null;
            return;
        }
        AuditWorkspaceStore.Snapshot saved = workspaceRecovery;
        // Stage one: a saved group that is no longer available, or a custom group missing from
        // groupStore, falls back to "all" before the query is applied.
        if (!workspaceGroupRestored) {
            workspaceGroupRestored = true;
            String group = saved.group;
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
            // selectGroup reloads when the group changes; an unchanged group still needs a head
            // read for the restored query.
            if (!group.equals(selectedGroupID)) selectGroup(group);
            else refreshConversations();
            return;
        }
        // Later stages wait until no page is loading and the projection is current, so the anchor
        // is searched in settled data.
        if (loadingPage || projectionPending) return;
        // Stage two: scroll to the saved anchor if it is loaded, otherwise append pages while more
        // exist. The post-increment allows 40 extra pages (counts 0 to 39) before continuing
        // without the anchor.
        int restored = adapter.visibleIDs().indexOf(saved.listAnchor);
        if (restored >= 0) {
            ((LinearLayoutManager) list.getLayoutManager())
                    .scrollToPositionWithOffset(restored, saved.listOffset);
        } else if (!saved.listAnchor.isEmpty() && hasMore
                && workspacePages++ < 40) {
            loadPage(false);
            return;
        }
        if (!saved.open || workspaceOpening
                || saved.conversationID.isEmpty()
                || saved.userA.isEmpty() || saved.userB.isEmpty()) {
            // A closed saved state ends the restore here, and saving the list writes the position
            // just restored back as the stored state.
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
                        // The result is dropped if the fragment, visibility, permission, restore
                        // object or reviewer identity changed while the probe ran.
                        workspaceOpening = false;
                        if (!isAdded() || !visibleToUser || auditPermissionRevoked
                                || workspaceRecovery != saved
                                || !workspaceOwner.equals(currentReviewerID())
                                || !Objects.equals(
                                owner, currentReviewerToken())) return;
                        // The probe succeeded, so the restore ends and the transcript opens with a
                        // conversation rebuilt from the saved IDs and no profiles.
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
                        // Only 401, 403 and 1004 discard the stored workspace; other failures
                        // leave workspaceRecovery set, so a later restoreWorkspace call probes
                        // again.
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

    /**
     * Records the identity and route a read starts under; recoverChangedReadScope compares against
     * these values.
     */
    private void captureListReadScope() {
        readOwner = currentReviewerID();
        readToken = currentReviewerToken();
        readEndpoint = Constants.getChatTokenUrl();
        readRouteGeneration = AppEndpoints.generation();
    }

    /**
     * Only acts while a page or targeted read is in flight. If the reviewer, token, endpoint or
     * route generation moved since the read started, it cancels all reads, restarts marks and
     * conversations when the list is visible, and returns true so callers discard their stale
     * result.
     */
    private boolean recoverChangedReadScope() {
        if (!loadingPage && !targetedSyncing) return false;
        if (readOwner == null || (Objects.equals(readOwner, currentReviewerID())
                && Objects.equals(readToken, currentReviewerToken())
                && Objects.equals(readEndpoint, Constants.getChatTokenUrl())
                && readRouteGeneration == AppEndpoints.generation())) {
            return false;
        }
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

    /**
     * Keeps a single 15-second recovery tick alive while there is something to recover: a pending
     * route grant, a read in flight, or a reconnecting realtime stream outside the ongoing list.
     * When none applies, or the list is unusable, the tick is cancelled.
     */
    private void scheduleListRecovery() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        boolean reconnecting = realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                || realtimeState == MessageAuditRealtimeClient.State.RETRYING;
        if (list == null || !visibleToUser || selectedQueue != null
                || auditPermissionRevoked || capabilities == null
                || !capabilities.canAuditMessages()
                || (routeGrant == null && !loadingPage && !targetedSyncing
                && !(reconnecting && !usesOngoingList()))) {
            cancelListRecovery();
            return;
        }
        if (listRecovery != null) return;
        // Each tick clears itself first and ends by calling scheduleListRecovery again, so the
        // loop continues only while the conditions above still hold.
        listRecovery = () -> {
            listRecovery = null;
            if (list == null || !visibleToUser || selectedQueue != null
                    || auditPermissionRevoked) return;
            // While a route grant waits, the tick only re-requests capabilities; finishRouteCheck
            // releases the list when a newer confirmation arrives.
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

    /**
     * Returns true while the read backoff has time left, in which case the caller must not read.
     * It also posts one retry into finishPendingListRefresh after the remaining delay; for example
     * 4000 ms left schedules that retry 4 seconds later.
     */
    private boolean deferReadRecovery() {
        long delay = readRecovery.remaining(SystemClock.elapsedRealtime());
        if (delay == 0L) return false;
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

    /**
     * Clears the posted retry and the backoff state after a read completes or when backoff has to
     * be dropped.
     */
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

    /**
     * The ongoing-call list needs server support and must not have answered 404 in the current
     * scope.
     */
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

    /**
     * Polls the ongoing-call list while it is selected and visible. The delay doubles with each
     * consecutive failure up to a cap: 15 s with no failures, then 30 s, 60 s, and 120 s from the
     * third failure on. A tick that finds a page loading reschedules instead of reading.
     */
    private void scheduleOngoingRefresh() {
        cancelOngoingRefresh();
        if (list == null || !visibleToUser || selectedQueue != null
                || !usesOngoingList() || !ongoingAvailable()) {
            return;
        }
        ongoingRefresh = () -> {
            ongoingRefresh = null;
            if (!loadingPage) refreshConversations();
            else scheduleOngoingRefresh();
        };
        list.postDelayed(ongoingRefresh,
                Math.min(120_000L, 15_000L << Math.min(3, ongoingFailures)));
    }

    /**
     * Personal lists are the mark-scoped groups served by listMarkedAuditConversations; they need
     * the mark-list scope on top of audit permission.
     */
    private boolean personalListAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.canAuditMessages()
                && capabilities.hasScope(
                "message_audit.conversation_marks.list");
    }

    /**
     * True when the selected group maps to a non-empty mark scope and that scope is granted.
     */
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

    /**
     * Server-side user groups: "intercepting" needs its own scope, while "marked_users" and
     * "others_marked_users" need contract version 16 or later. Any other key returns false.
     */
    private boolean serverUserGroupAvailable(String group) {
        if ("intercepting".equals(group)) {
            return interceptingAvailable();
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.contractVersion >= 16
                && ("marked_users".equals(group)
                || "others_marked_users".equals(group));
    }

    /**
     * Groups showing other reviewers' marks need super-admin capabilities and visibility state
     * that allows other marks.
     */
    private boolean superGroupsAvailable() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.isAuditSuperAdmin()
                && repository.auditVisibility.canSeeOtherMarks();
    }

    /**
     * Unknown capabilities are treated as needing the check, so backgrounding retires the
     * projection until the contract version says otherwise.
     */
    private boolean needsForegroundVisibilityCheck() {
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities == null || capabilities.contractVersion >= 16;
    }

    /**
     * Invoked through AuditAppBackgroundObserver; the list stops counting as visible and its data
     * is marked for re-verification, while rows stay so returning can show them again.
     */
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
        // Pending refreshes and realtime changes are dropped because the projection reload covers
        // everything they would have fetched.
        pendingListRefresh = false;
        pendingRealtimeChanges = activeTargetedChanges = null;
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

    /**
     * Retires only once; a call while the projection is already pending goes straight to the
     * reload.
     */
    private void refreshProjection() {
        if (!projectionPending) retireProjection();
        if (!visibleToUser || selectedQueue != null) return;
        refreshMarks();
        refreshConversations();
    }

    /**
     * Full reset for when the visible scope may have changed: every cached row, mark, profile,
     * snapshot, cursor and queued change is dropped and the tabs rebuilt. projectionPending is
     * cleared because nothing is left to reconcile, and fresh reads start only if the list is
     * visible and audit is enabled.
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
        // Emptying the data also releases any route check, since nothing remains behind the
        // placeholder.
        endRouteCheck();
        if (visibleToUser && selectedQueue == null && repository.auditVisibility.isAuditEnabled()) {
            refreshMarks();
            refreshConversations();
        }
    }

    /**
     * For example group "marked" with an empty query gives "marked:", and "all" with query "u42"
     * gives "all:u42".
     */
    private String snapshotKey() {
        return selectedGroupID + ":" + filterUserID;
    }

    /**
     * Switches the conversation list to a group. Groups served by their own server list (personal,
     * server user groups, ongoing) trigger a reload with snapshot save and restore; custom and
     * filtered groups over the shared list only change the filter. Opening any group also closes
     * an open review queue.
     */
    private void selectGroup(String groupID) {
        boolean queueWasOpen = selectedQueue != null;
        selectedQueue = null;
        updateQueueVisibility();
        if (!TextUtils.equals(selectedGroupID, groupID)) {
            previewWindow.reset();
        }
        // Reselecting the current group only repaints tabs; if a queue had been open, its opening
        // suspended the reads, so refreshOnEntry restarts them.
        if (TextUtils.equals(selectedGroupID, groupID)) {
            renderGroupTabs();
            if (queueWasOpen) {
                refreshOnEntry();
            }
            return;
        }
        // Taken before selectedGroupID changes, to know whether the group being left was a
        // personal list.
        boolean usedPersonalList = usesPersonalList();
        if (AuditGroupPolicy.isOtherReviewerGroup(groupID) && !superGroupsAvailable()) {
            groupID = "all";
        }
        boolean entersPersonalList = personalListAvailable() && !AuditGroupPolicy.markScope(groupID).isEmpty();
        cancelOngoingRefresh();
        // Groups served by their own list need a separate load; others only filter the shared list.
        boolean reloads = usedPersonalList || entersPersonalList || usesServerUserGroup()
                || serverUserGroupAvailable(groupID) || usesOngoingList() || GROUP_ONGOING.equals(groupID);
        // The list being left is saved when a reload follows or when leaving "all", whose rows the
        // filtered groups share. The key still uses the old group because selectedGroupID has not
        // changed yet.
        if (reloads || TextUtils.equals(selectedGroupID, "all")) {
            ListSnapshot snapshot = new ListSnapshot();
            snapshot.rows = new ArrayList<>(adapter.sourceItems);
            snapshot.profiles = new HashMap<>(profiles);
            snapshot.cursor = nextCursor;
            snapshot.hasMore = hasMore;
            snapshot.pagination = pagination;
            snapshot.position = captureListPosition();
            snapshot.needsRefresh = projectionPending;
            listSnapshots.put(snapshotKey(), snapshot);
        }
        if (reloads) {
            suspendPageReads();
            resetQueryRetry();
            pendingListRefresh = false;
            pendingRealtimeChanges = null;
            // Personal lists take no keyword, so the query is emptied and the snapshot lookup
            // below uses an empty query.
            if (entersPersonalList) {
                filterUserID = "";
                if (searchInput != null) {
                    searchInput.setText("");
                }
            }
            selectedGroupID = groupID;
            // A saved snapshot brings back rows, cursor, profiles, scroll position and pagination
            // policy; without one the list starts empty with a fresh policy and the head read
            // below fills it.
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
            // Pagination restarts on the head read when there is no snapshot, when the snapshot is
            // stale, or when the restored policy asks for a head read.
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
     * Scoped variant: the user ID becomes the fixed filter for the fragment's lifetime.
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
        // The observer is tied to this fragment, so onAppBackgrounded can run while the fragment
        // exists even without a view.
        AuditAppBackgroundObserver.observe(this, this::onAppBackgrounded);
    }

    /**
     * Builds the view and wires its listeners. Scoped fragments get the fixed filter, no card
     * style and hidden header, strip and search; unscoped ones add the status bar height to the
     * top padding.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_message_audit, parent, false);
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
        // The switch gets the reviewer ID only while the conversation list is shown and resumed,
        // otherwise an empty owner. Toggling re-reads the style between capturing and restoring
        // the scroll position, because card heights change.
        AuditCardStyle.bindSwitch(cardStyleSwitch, () ->
                        isConversationGroup() && list != null && isResumed() ? currentReviewerID() : "",
                () -> {
                    AuditListPosition position = captureListPosition();
                    readCardStyle();
                    restoreListPosition(position);
                    queueCardPreviews();
                });
        // A route check can outlive the view, so a recreated view starts behind the placeholder
        // again.
        if (routeGrant != null) showRouteCheck(true);
        groupStrip = root.findViewById(R.id.groupStrip);
        groupStore = new AuditGroupStore(requireContext());
        loading = root.findViewById(R.id.loading);
        empty = root.findViewById(R.id.empty);
        loadMore = root.findViewById(R.id.loadMore);
        // Taken before any load-more padding is added, so updatePaginationPadding computes from
        // the layout's own value.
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
        // Clearing the search empties the text, returns to "all" and re-runs the search with the
        // empty keyword, which drops the filter and reloads.
        clear.setOnClickListener(v -> {
            searchInput.setText("");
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
        // A finger landing on the list hands control to the user and cancels pending workspace
        // restores; returning false lets the touch through.
        list.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override public boolean onInterceptTouchEvent(RecyclerView recycler, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) takeWorkspaceControl();
                return false;
            }
        });
        // Re-evaluates auto-pagination after every layout, so a short list keeps loading until it
        // can scroll or the policy stops it.
        list.getViewTreeObserver().addOnGlobalLayoutListener(paginationLayout);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recycler, int state) {
                // A user drag ends restore attempts: the remembered position is dropped so later
                // filter passes do not pull the list back, and the pagination policy records the
                // user action.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    takeWorkspaceControl();
                    rememberedPosition = null;
                    beginPaginationAction();
                    pagination.scrollStarted();
                } else if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    queueCardPreviews();
                    // At rest at the top of "all", the filter runs again after the settle frame;
                    // applyFilter keeps the old order only away from the top, so rows held in
                    // place while scrolled are now sorted by pin and recency.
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
                // Compact previews load only for a window around the visible rows; the window
                // tracks movement direction and time.
                if (dy != 0 && compactPreviews) {
                    LinearLayoutManager routeLayout = (LinearLayoutManager) recycler.getLayoutManager();
                    previewWindow.moved(routeLayout.findFirstVisibleItemPosition(), dy,
                            SystemClock.elapsedRealtime());
                    queueCardPreviews();
                }
                // Only downward scrolling feeds pagination. While the list is moving, the policy
                // learns the last visible position and whether the list is manual (a query or a
                // non-"all" group).
                if (dy > 0) {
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
        // A restored queue tag reopens that queue; its child fragment is restored by the
        // FragmentManager under the same tag.
        if (state != null) {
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
        // Removed again in onDestroyView, so route changes reach the fragment only while it has a
        // view.
        AppEndpoints.addListener(routeChanged);
        repository.auditProjectionChanged.observe(getViewLifecycleOwner(), revision -> {
            if (revision == null) return;
            // The first projection revision is only recorded; later revisions that differ retire
            // the projection.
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
            // Known capabilities (contract version above zero) that deny audit clear the stored
            // workspace and bump the interaction counter, so any pending workspace load is
            // discarded.
            if (capabilities != null && capabilities.contractVersion > 0 && !enabled
                    && !workspaceOwner.isEmpty()) {
                workspaceInteraction++;
                workspaceLoaded = false;
                workspaceRecovery = null;
                AuditWorkspaceStore.clear(requireContext(), workspaceOwner);
            }
            // A change in audit permission or super-admin status changes which rows and groups may
            // be shown, so all visible data is dropped and reloaded.
            if (previousAuditAllowed == null || previousAuditAllowed != enabled
                    || previousSuperAdmin == null || previousSuperAdmin != superAdmin) {
                previousAuditAllowed = enabled;
                previousSuperAdmin = superAdmin;
                invalidateVisibleAuditData();
            }
            if (capabilities != null && capabilities.canAuditMessages()) auditPermissionRevoked = false;
            finishRouteCheck(capabilities);
            // Losing ongoing-call support while that group is open returns the list to "all".
            if (usesOngoingList() && !ongoingAvailable()) {
                selectGroup("all");
                listSnapshots.keySet().removeIf(name -> name.startsWith("ongoing:"));
            }
            // Review queues the capabilities no longer allow are removed from the child fragments,
            // skipped after state is saved because commitNow then throws. If the removed queue was
            // open, reselecting the current group closes it.
            for (String tag : new String[]{TAG_APPEALS, TAG_FEEDBACK}) {
                boolean allowed = capabilities != null
                        && (tag.equals(TAG_APPEALS)
                        ? capabilities.canReviewAccountAppeals()
                        : capabilities.canReviewUserFeedback());
                Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
                if (!allowed && fragment != null && !getChildFragmentManager().isStateSaved()) {
                    getChildFragmentManager().beginTransaction().remove(fragment).commitNow();
                }
                if (!allowed && tag.equals(selectedQueue)) {
                    selectGroup(selectedGroupID);
                }
            }
            renderGroupTabs();
        });
    }

    /**
     * Opens a review queue over the conversation list, creating its child fragment on first use.
     * The list's position is remembered and its reads and auto-pagination stop while the queue is
     * shown.
     */
    private void selectQueue(String queue) {
        if (getChildFragmentManager().isStateSaved()) {
            return;
        }
        rememberListPosition();
        stopAutoPagination();
        suspendPageReads();
        selectedQueue = queue;
        // ReviewQueueFragment.create receives true for the appeals queue and false for feedback.
        if (getChildFragmentManager().findFragmentByTag(queue) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.auditReviewContent, ReviewQueueFragment.create(queue.equals(TAG_APPEALS)), queue)
                    .commitNow();
        }
        updateQueueVisibility();
        renderGroupTabs();
    }

    /**
     * The switch shows only on the conversation list and is enabled only once a reviewer's style
     * has been read.
     */
    private void updateCardStyleSwitch() {
        if (cardStyleSwitch == null) {
            return;
        }
        cardStyleSwitch.setVisibility(isConversationGroup() ? View.VISIBLE : View.GONE);
        cardStyleSwitch.setEnabled(!cardStyleOwner.isEmpty());
        AuditCardStyle.describeSwitch(cardStyleSwitch, compactPreviews);
    }

    /**
     * Reads the stored card style of the current reviewer. A reviewer change or style change
     * resets previews; only a style change rebinds every row with the card-style payload, because
     * row layouts depend on it.
     */
    private void readCardStyle() {
        if (!isAdded()) {
            return;
        }
        String reviewerID = currentReviewerID();
        boolean expanded = AuditCardStyle.expanded(requireContext(), reviewerID);
        if (!reviewerID.equals(cardStyleOwner) || compactPreviews != expanded) {
            cardStyleOwner = reviewerID;
            resetCardPreviews();
            if (compactPreviews != expanded) {
                // compactPreviews takes the value AuditCardStyle.expanded returned.
                compactPreviews = expanded;
                adapter.notifyItemRangeChanged(0, adapter.getItemCount(), CARD_STYLE_PAYLOAD);
            }
        }
        updateCardStyleSwitch();
    }

    /**
     * Every condition for loading and showing card previews: conversation list, compact style,
     * visible, projection current, permission held, no route check, style read for the current
     * reviewer, and audit enabled.
     */
    private boolean canShowCardPreviews() {
        return list != null && isConversationGroup() && compactPreviews && visibleToUser && !projectionPending
                && !auditPermissionRevoked && routeGrant == null && !cardStyleOwner.isEmpty()
                && cardStyleOwner.equals(currentReviewerID()) && repository.auditVisibility.isAuditEnabled();
    }

    /**
     * Coalesces requests into one posted sync; this gate is looser than canShowCardPreviews, which
     * syncVisibleCardPreviews checks again and pauses on failure.
     */
    private void queueCardPreviews() {
        if (isConversationGroup() && compactPreviews && visibleToUser && list != null && !previewsQueued) {
            previewsQueued = true;
            recoveryHandler.post(syncPreviews);
        }
    }

    private void retryCardPreviews() {
        if (!previewRetryQueued && canShowCardPreviews()) {
            previewRetryQueued = true;
            recoveryHandler.postDelayed(retryPreviews, PREVIEW_RETRY_DELAY_MS);
        }
    }

    /**
     * Collects attached rows whose mini preview is visible and bound, asks previewWindow which
     * adapter positions around the visible range may load now, and hands both lists to
     * previewPages along with the loading flag.
     */
    private void syncVisibleCardPreviews() {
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
        LinearLayoutManager linear = (LinearLayoutManager) manager;
        int first = linear.findFirstVisibleItemPosition();
        int last = linear.findLastVisibleItemPosition();
        List<CustomerServiceRepository.AuditConversation> conversations = new ArrayList<>();
        // positions() gets the first and last visible positions, the row count and the time, so
        // the load window can follow scrolling.
        for (int position : previewWindow.positions(first, last, adapter.items.size(), SystemClock.elapsedRealtime())) {
            conversations.add(adapter.items.get(position));
        }
        previewPages.sync(previews, conversations, loadingPage);
    }

    /**
     * Stops voice playback, pauses each attached mini preview, removes posted syncs and retries
     * and clears their flags so later requests can post again.
     */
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
        recoveryHandler.removeCallbacks(syncPreviews);
        recoveryHandler.removeCallbacks(retryPreviews);
        previewRetryQueued = false;
        previewsQueued = false;
        previewPages.pause();
    }

    /**
     * Drops all preview state, including the window and loaded pages, and puts attached compact
     * cards back to their loading placeholder so earlier content is not shown.
     */
    private void resetCardPreviews() {
        previewWindow.reset();
        pauseCardPreviews();
        previewPages.reset();
        if (list != null && compactPreviews) {
            for (int index = 0; index < list.getChildCount(); index++) {
                AuditMiniConversationView preview = list.getChildAt(index).findViewById(R.id.auditMiniConversation);
                if (preview != null && preview.conversation() != null) {
                    preview.placeholder(R.string.audit_card_loading);
                }
            }
        }
    }

    /**
     * Applies queue-versus-list visibility: the header tap works only on the conversation list,
     * the search bar hides while reviewing or when scoped, and each review-queue child is shown
     * and allowed to resume only if it is the selected queue and this fragment is not hidden;
     * others are hidden and capped at STARTED.
     */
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
        boolean targeted = getArguments() != null && !TextUtils.isEmpty(getArguments().getString(ARG_USER));
        if (searchInput != null) {
            ((View) searchInput.getParent()).setVisibility(!reviewing && !targeted ? View.VISIBLE : View.GONE);
        }
        if (searchNotice != null && reviewing) {
            searchNotice.setVisibility(View.GONE);
        }
        // Skipped when there are no children or after state is saved, when commitNow would throw.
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
            transaction.setMaxLifecycle(fragment, active && !isHidden()
                    ? Lifecycle.State.RESUMED : Lifecycle.State.STARTED);
        }
        transaction.commitNow();
    }

    /**
     * The style is read and visibility set before previews are queued, and the listener is
     * registered before the entry refresh. The workspace restore runs only when checkListScope did
     * not put the list behind a route check.
     */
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
            if (!checkListScope(true)) restoreWorkspace();
            refreshOnEntry();
            MessageAuditRealtimeClient.getInstance().refreshSession();
        }
        MessageAuditInAppCoordinator.getInstance().addListener(unreadListener);
    }

    /**
     * Mirrors onResume: previews stop, the popup closes, workspace and position are saved, reads
     * are cancelled and listeners removed, so no callback reaches the list while paused.
     */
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
        // The entry gate hears about leaving only if the list had counted as visible.
        if (visibleToUser) {
            entryRefreshGate.leave();
        }
        visibleToUser = false;
        renderSyncStatus();
        suspendPageReads();
        MessageAuditInAppCoordinator.getInstance().removeListener(unreadListener);
        MessageAuditRealtimeClient.getInstance().removeListener(this);
        super.onPause();
    }

    /**
     * Hiding tears down like onPause but keeps the listeners, which then queue changes; showing
     * again counts as visible only while resumed and runs the entry refresh.
     */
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

    /**
     * Bumping every generation makes in-flight callbacks drop their results; then view references
     * are cleared and the adapter detached.
     */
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
        if (list != null && list.getViewTreeObserver().isAlive()) {
            list.getViewTreeObserver().removeOnGlobalLayoutListener(paginationLayout);
        }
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
        // No refresh without a list or while a queue is open.
        if (list == null || selectedQueue != null) return;
        // While a route grant waits for confirmation, entry only asks for capabilities and keeps
        // the recovery tick alive.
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
        // A targeted refresh in flight gets a head refresh queued; an idle list refreshes now; a
        // head refresh already running gets a follow-up only when the entry gate asks for one.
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

    /**
     * Cancels every list-related read and timer and resets the sync flags. Work that would
     * otherwise be lost is kept: a pending search debounce turns into pendingListRefresh, and
     * active targeted changes are requeued.
     */
    private void suspendPageReads() {
        retryAppendCursor = null;
        if (searchEventRefresh != null) {
            cancelSearchEventRefresh();
            pendingListRefresh = true;
        }
        cancelReadRetry();
        cancelListRecovery();
        cancelOngoingRefresh();
        if (activeTargetedChanges != null) {
            queueRealtimeChanges(activeTargetedChanges);
        }
        activeTargetedChanges = null;
        listRequestGeneration++;
        markRequestGeneration++;
        targetedRequestGeneration++;
        // An abandoned mark read resets the gate so that read is not left recorded as running.
        if (marksSyncing) {
            markRefreshGate.reset();
        }
        loadingPage = false;
        conversationsSyncing = false;
        marksSyncing = false;
        targetedSyncing = false;
        listRead.set(null);
        marksRead.set(null);
        targetedReads.clear();
    }

    /** Repaints the group tabs and the filtered list without opening another read. */
    private void refreshUnreadPresentation() {
        if (!visibleToUser || !isAdded() || groupStrip == null) return;
        unreadPresentationPending = false;
        renderGroupTabs();
        adapter.applyFilter();
    }

    /**
     * Public reload of marks (forced) and conversations; does nothing without a view.
     */
    public void refresh() {
        if (list == null) return;
        refreshMarks();
        refreshConversations();
    }

    /**
     * Handles endpoint changes posted from AppEndpoints. Nothing happens before a snapshot scope
     * exists, or when endpoint and route generation still match it.
     */
    private void onBusinessRouteChanged() {
        if (list == null || snapshotOwner == null) return;
        if (Objects.equals(snapshotEndpoint, Constants.getChatTokenUrl())
                && snapshotRouteGeneration == AppEndpoints.generation()) return;
        // Previews loaded for the previous route are dropped.
        resetCardPreviews();
        // checkListScope returns true when the list went behind a route check; otherwise it kept
        // or cleared the list, and a visible list reloads.
        if (!checkListScope(true) && visibleToUser && selectedQueue == null
                && !auditPermissionRevoked) refreshOnEntry();
    }

    /**
     * Reacts to repository visibility revisions; a repeat of the observed value is ignored.
     */
    private void onListScopeChanged(Long visibility) {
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

    /**
     * Releases the route placeholder and stops the recovery tick it kept alive; previews may load
     * again.
     */
    private void endRouteCheck() {
        if (routeGrant == null) return;
        routeGrant = null;
        queueCardPreviews();
        cancelListRecovery();
        showRouteCheck(false);
    }

    private void showRouteCheck(boolean showing) {
        if (list == null) return;
        // The list turns INVISIBLE rather than GONE, so it keeps its layout and scroll position
        // behind the placeholder.
        View placeholder = conversationContent.findViewById(R.id.auditRoutePlaceholder);
        list.setVisibility(showing ? View.INVISIBLE : View.VISIBLE);
        placeholder.setVisibility(showing ? View.VISIBLE : View.GONE);
        if (showing) placeholder.invalidate();
    }

    /** Publishes data only after a confirmation newer than the entry grant. */
    private void finishRouteCheck(CustomerServiceRepository.Capabilities current) {
        if (routeGrant == null || current == null) return;
        // Every check must hold: enough confirmations since the grant, same route generation and
        // endpoint, same reviewer and token, and a confirmation for exactly that scope.
        if (repository.auditVisibility.confirmationCount() < requiredRouteConfirmation
                || snapshotRouteGeneration != AppEndpoints.generation()
                || !Objects.equals(snapshotEndpoint, Constants.getChatTokenUrl())
                || !Objects.equals(snapshotOwner, currentReviewerID())
                || !Objects.equals(snapshotToken, currentReviewerToken())
                || !repository.auditVisibility.confirmedFor(snapshotOwner,
                snapshotToken, snapshotEndpoint)) return;
        // Confirmed, but the capabilities differ from what the grant saw, so data behind the
        // placeholder may not match the new permissions and is dropped.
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
        // The first call only records the scope.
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
            // The list may survive a scope change only when reviewer and token are unchanged and
            // non-empty, permission is held, audit is enabled, and both old and new endpoints are
            // business chat bases; any other change clears everything.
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
                // A grant still waiting keeps its original capabilities, so finishRouteCheck
                // compares against the state before the first change.
                if (routeGrant == null) {
                    routeGrant = current;
                }
                // Proving the current route needs one confirmation beyond the present count; for
                // example a count of 7 requires 8, so a confirmation already received cannot
                // release the list.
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
            // Identity change or non-business route: all data is cleared, any route check ended,
            // and the caller continues with a fresh read.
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
        // Scope unchanged: true only while an earlier route check still waits.
        return routeGrant != null;
    }

    /**
     * Starts a head reload. Any targeted refresh is superseded and its changes requeued; if a page
     * is already loading, the reload is recorded as pending and runs when that page finishes.
     */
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
        if (loadingPage) {
            pendingListRefresh = true;
            conversationsSyncing = true;
            renderSyncStatus();
            return;
        }
        // With no rows loaded, old cursor state would make the next append meaningless, so it is
        // reset.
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

    /**
     * Starts a mark snapshot unless markRefreshGate declines, as it may for a non-forced call
     * inside the minimum interval; the generation drops replies from earlier runs.
     */
    private void refreshMarks(boolean force) {
        if (checkListScope(true)) return;
        if (!markRefreshGate.start(
            SystemClock.elapsedRealtime(), force)) {
            return;
        }
        int generation = ++markRequestGeneration;
        marksSyncing = true;
        renderSyncStatus();
        loadMarksPage(null, generation, new LinkedHashMap<>(),
            new LinkedHashMap<>());
    }

    /**
     * Reads marks 100 at a time following nextCursor and accumulates them in the snapshot maps, so
     * visible marks are replaced only once the full set is in. Marks without a user ID are
     * skipped.
     */
    private void loadMarksPage(
        CustomerServiceRepository.AuditCursor cursor, int generation,
        Map<String, CustomerServiceRepository.AuditMark> snapshot,
        Map<String, CustomerServiceRepository.AuditProfile> snapshotProfiles) {
        marksRead.set(repository.listAuditMarks(cursor, 100, true,
            new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMarkPage>() {
            @Override public void onSuccess(
                CustomerServiceRepository.AuditMarkPage page) {
                if (generation != markRequestGeneration || !isAdded()
                    || list == null) return;
                // A null page ends the read with what has been collected.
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
                if (page.hasMore && page.nextCursor != null) {
                    loadMarksPage(page.nextCursor, generation, snapshot,
                        snapshotProfiles);
                } else {
                    finishMarkRefresh(generation, snapshot,
                        snapshotProfiles);
                }
            }

            @Override public void onError(int code, String message) {
                if (generation != markRequestGeneration) return;
                // A failed run keeps the previous marks; the gate reports whether another refresh
                // was requested meanwhile, and a visible list runs it.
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

    /**
     * Publishes a completed snapshot: marks are replaced, profiles merged (not cleared), and rows
     * and tabs repainted with the new state.
     */
    private void finishMarkRefresh(
        int generation, Map<String, CustomerServiceRepository.AuditMark> marksSnapshot,
        Map<String, CustomerServiceRepository.AuditProfile> profilesSnapshot) {
        if (generation != markRequestGeneration || !isAdded() || list == null) return;
        marks.clear();
        marks.putAll(marksSnapshot);
        profiles.putAll(profilesSnapshot);
        marksSyncing = false;
        boolean rerun = markRefreshGate.finish(
            SystemClock.elapsedRealtime(), true);
        adapter.applyMarkState();
        renderGroupTabs();
        renderSyncStatus();
        if (rerun) refreshMarks();
    }

    /**
     * Applies the search box. Personal lists take no query, so the list first moves to "all". An
     * unchanged keyword while a page loads is ignored; a changed one drops snapshots (keyed by the
     * old query), cancels reads and empties the list before the reload.
     */
    private void applySearch() {
        takeWorkspaceControl();
        String keyword = searchInput == null
            ? ""
            : searchInput.getText().toString().trim();
        if (usesPersonalList()) {
            selectGroup("all");
        }
        boolean changed = !TextUtils.equals(keyword, filterUserID);
        if (!changed && loadingPage) return;
        resetQueryRetry();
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

    /**
     * Server keyword search is used only when unscoped, the query is non-empty and capabilities
     * allow conversation search; otherwise the query goes as a user filter to the plain list.
     */
    private boolean usesKeywordSearch() {
        CustomerServiceRepository.Capabilities capabilities =
            repository.capabilities.val();
        return (getArguments() == null
            || TextUtils.isEmpty(getArguments().getString(ARG_USER)))
            && !TextUtils.isEmpty(filterUserID)
            && capabilities != null && capabilities.canAuditMessages()
            && capabilities.messageAuditConversationSearch;
    }

    /**
     * Head reads go through the multi-page projection snapshot while the projection is pending or
     * for server user groups; everything else reads one page.
     */
    private Disposable requestConversationPage(
        CustomerServiceRepository.AuditCursor cursor, int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        if (cursor == null && (projectionPending || usesServerUserGroup())) {
            return requestProjectionSnapshot(limit, callback);
        }
        return requestOrdinaryPage(cursor, limit, callback);
    }

    /**
     * Picks the server list for the current group: ongoing calls, personal mark lists, server user
     * groups, and finally keyword search or plain listing.
     */
    private Disposable requestOrdinaryPage(
        CustomerServiceRepository.AuditCursor cursor, int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        if (usesOngoingList()) {
            // The boolean passed to the ongoing list is true for the unscoped fragment.
            return repository.listOngoingAuditConversations(filterUserID,
                getArguments() == null
                    || TextUtils.isEmpty(getArguments().getString(ARG_USER)),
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

    /**
     * Oldest position the user has browsed in unfiltered "all": the confirmed tail, else the next
     * cursor when complete, else the oldest loaded row. Other groups, queries and empty lists have
     * no boundary and return null.
     */
    private CustomerServiceRepository.AuditCursor browsedConversationBoundary() {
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

    /**
     * Picks the smallest (time, ID) pair among valid rows; rows without a time or ID are ignored,
     * and an empty or all-invalid list returns null.
     */
    private static CustomerServiceRepository.AuditCursor oldestConversation(
        List<CustomerServiceRepository.AuditConversation> items) {
        CustomerServiceRepository.AuditCursor oldest = null;
        for (CustomerServiceRepository.AuditConversation item : items) {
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

    /**
     * Tracks the confirmed tail of unfiltered "all": it moves only to an older cursor, except when
     * the page replaced the list, where it resets to this page's end.
     */
    private void rememberConversationBoundary(
        CustomerServiceRepository.AuditConversationPage page,
        boolean atBoundary) {
        if (!TextUtils.equals(selectedGroupID, "all")
            || !TextUtils.isEmpty(filterUserID)) {
            return;
        }
        CustomerServiceRepository.AuditCursor next = page.nextCursor;
        // An incomplete server cursor falls back to the oldest row of the page.
        if (next == null || next.cursorTime <= 0
            || TextUtils.isEmpty(next.cursorConversationID)) {
            next = oldestConversation(page.conversations);
        }
        CustomerServiceRepository.AuditCursor tail =
            pagination.confirmedConversationTail;
        if (atBoundary || tail == null
            || (next != null
            && compareConversationCursor(next.cursorTime,
            next.cursorConversationID, tail) < 0)) {
            pagination.confirmedConversationTail = next;
        }
    }

    /**
     * Orders by time, then by conversation ID as a tie-break; for example (100, "b") against (100,
     * "a") is positive, and (99, "z") against (100, "a") is negative.
     */
    private static int compareConversationCursor(
        long time, String conversationID,
        CustomerServiceRepository.AuditCursor cursor) {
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
        // Without a browsed boundary the read stops once it holds at least as many rows as are
        // loaded, and at least one page; for example limit 50 with 120 rows loaded aims for 120.
        int target = Math.max(limit, adapter.sourceItems.size());
        int generation = listRequestGeneration;
        CustomerServiceRepository.AuditCursor boundary =
            browsedConversationBoundary();
        CustomerServiceRepository.AuditConversationPage accumulated =
            new CustomerServiceRepository.AuditConversationPage();
        Map<String, CustomerServiceRepository.AuditConversation> fetched =
            new LinkedHashMap<>();
        Set<String> cursors = new HashSet<>();
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>
            read = new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            CustomerServiceRepository.AuditCursor previousCursor;

            @Override public void onSuccess(
                CustomerServiceRepository.AuditConversationPage page) {
                if (reads.isDisposed()
                    || generation != listRequestGeneration || !visibleToUser) return;
                if (page == null || page.conversations == null) {
                    callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                    return;
                }
                for (CustomerServiceRepository.AuditConversation conversation
                    : page.conversations) {
                    if (conversation != null) {
                        fetched.put(conversation.conversationID, conversation);
                    }
                }
                accumulated.profiles.putAll(page.profiles);
                accumulated.hasMore = page.hasMore;
                accumulated.nextCursor = page.nextCursor;
                accumulated.serverTime = page.serverTime;
                boolean complete = !page.hasMore;
                if (!complete) {
                    CustomerServiceRepository.AuditCursor cursor = page.nextCursor;
                    String cursorKey = cursorKey(cursor);
                    // A missing or repeated cursor means the server is not advancing, so the
                    // snapshot fails with 503 rather than looping.
                    if (cursorKey == null || !cursors.add(cursorKey)) {
                        callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                        return;
                    }
                    // With a boundary, each cursor must be complete and strictly older than the
                    // previous one, and the read stops once a cursor reaches the boundary or
                    // passes it.
                    if (boundary != null) {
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
                        complete = !page.hasMore || fetched.size() >= target;
                        // Without a boundary, distinct cursors are capped at target / limit + 5;
                        // for target 120 and limit 50 that is 7, so an eighth distinct cursor
                        // before completion fails the read.
                        if (!complete
                            && cursors.size() > target / limit + 5) {
                            callback.onError(503, "\u5ba1\u6838\u540c\u6b65\u672a\u5b8c\u6210");
                            return;
                        }
                    }
                }
                // The callback gets every accumulated row in one page carrying the last page's
                // cursor, hasMore and server time.
                if (complete) {
                    accumulated.conversations = new ArrayList<>(fetched.values());
                    callback.onSuccess(accumulated);
                } else {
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

            // Later pages are requested from the same list that served the first page.
            private Disposable raw(
                CustomerServiceRepository.AuditCursor cursor,
                CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> transport) {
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
        // Returning the composite lets one dispose cancel the first read and every chained page.
        return reads;
    }

    /**
     * Reads a personal mark list. A head read (no cursor) keeps reading until it covers as many
     * rows as are loaded now; an append has target 0 and returns after its first page.
     */
    private Disposable requestPersonalSnapshot(
        CustomerServiceRepository.AuditCursor cursor, int limit,
        CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage> callback) {
        CompositeDisposable reads = new CompositeDisposable();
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
                // Accumulated rows are rebuilt keyed by ID, so duplicates across pages keep their
                // first position but take the latest values.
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
                // A page that claims more but repeats or lacks its cursor has nextCursor cleared,
                // so later appends cannot reuse a cursor that does not advance.
                if (page.hasMore && !progressed) {
                    accumulated.nextCursor = null;
                }
                if (!page.hasMore
                    || accumulated.conversations.size() >= target) {
                    callback.onSuccess(accumulated);
                    return;
                }
                // At most target / limit + 5 extra pages are read; for example 250 loaded rows
                // with limit 100 allow 6 pages before failing with 503.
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
                callback.onError(code, message);
            }
        };
        reads.add(repository.listMarkedAuditConversations(cursor, limit,
            AuditGroupPolicy.markScope(selectedGroupID), read));
        return reads;
    }

    /**
     * Rebuilds the group strip only when something it shows changed: selection, custom groups,
     * unread counts or any availability flag. A change in the selection or the group definitions
     * also reapplies the list filter.
     */
    private void renderGroupTabs() {
        updateCardStyleSwitch();
        if (groupStrip == null || groupStore == null) return;
        List<AuditGroupStore.Group> groups = groupStore.groups();
        int unread = MessageAuditInAppCoordinator.getInstance().totalUnread();
        int interceptingUnread =
            MessageAuditInAppCoordinator.getInstance().interceptingUnread();
        // The filter model is the selection plus the serialized group definitions, and decides
        // whether applyFilter has to run.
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
        boolean filterChanged = !model.equals(renderedGroupFilter);
        renderedGroupTabs = signature;
        renderedGroupFilter = model;
        adapter.updateGroups(groups);
        groupRenderPosition = 0;
        // Built-in tabs come first in a fixed order, then custom groups, then the create chip;
        // availability flags decide which optional tabs appear.
        addGroupTab("all", "全部审核", false);
        addGroupTab("marked", "已标记对话", false, unread);
        if (ongoingAvailable()) {
            addGroupTab(GROUP_ONGOING, "通话中", false);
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
            addGroupTab(TAG_APPEALS, "用户申诉", false);
        }
        if (feedbackAvailable) {
            addGroupTab(TAG_FEEDBACK, "用户反馈", false);
        }
        for (AuditGroupStore.Group group : groups) {
            addGroupTab(group.id, group.name, true);
        }
        // The create chip is reused through its "__create" tag like any other chip.
        TextView create = groupChip("__create");
        create.setText("＋ 新建");
        create.setOnClickListener(view -> showCreateGroupDialog());
        // Drop chips left over from a previous, longer render.
        while (groupStrip.getChildCount() > groupRenderPosition) {
            groupStrip.removeViewAt(groupRenderPosition);
        }
        if (filterChanged) adapter.applyFilter();
    }

    private void addGroupTab(String key, String name, boolean deletable) {
        addGroupTab(key, name, deletable, 0);
    }

    /**
     * Binds one chip. The selected key is the open queue if any, else the group, so a queue tab
     * and a group tab are not highlighted together.
     */
    private void addGroupTab(String key, String name, boolean deletable, int unread) {
        TextView view = groupChip(key);
        view.setText(AuditUnreadBadgeSpan.label(name, unread, getResources().getDisplayMetrics().density));
        view.setContentDescription(name + (unread > 0 ? "，" + unread + "条未读" : ""));
        String selected = selectedQueue != null ? selectedQueue : selectedGroupID;
        boolean isSelected = TextUtils.equals(selected, key);
        // Selection is set only when it differs, so reused chips do not get redundant state
        // updates.
        if (view.isSelected() != isSelected) {
            view.setSelected(isSelected);
        }
        view.setOnClickListener(ignored -> {
            takeWorkspaceControl();
            if (TAG_APPEALS.equals(key) || TAG_FEEDBACK.equals(key)) {
                selectQueue(key);
            } else {
                selectGroup(key);
            }
        });
        // Long-press deletion is attached only to reviewer-defined groups.
        if (deletable) {
            view.setOnLongClickListener(ignored -> {
                confirmDeleteGroup(key, name);
                return true;
            });
        }
    }

    /**
     * Finds a chip by its key tag or inflates a new one, and places it at the current render
     * index; each call advances the index.
     */
    private TextView groupChip(String key) {
        TextView view = groupStrip.findViewWithTag(key);
        if (view == null) {
            view = (TextView) LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_audit_group_chip, groupStrip, false);
            view.setTag(key);
            groupStrip.addView(view, groupRenderPosition);
        } else if (groupStrip.indexOfChild(view) != groupRenderPosition) {
            groupStrip.removeView(view);
            groupStrip.addView(view, groupRenderPosition);
        }
        groupRenderPosition++;
        return view;
    }

    /**
     * Creates a custom group from the dialog. groupStore.create returning null is shown as an
     * error on the name field and the dialog stays open; on success the new group is selected.
     */
    private void showCreateGroupDialog() {
        Dialog dialog = new Dialog(requireContext());
        View content = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_audit_create_group, null);
        dialog.setContentView(content);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        EditText input = content.findViewById(R.id.groupName);
        content.findViewById(R.id.cancel).setOnClickListener(v -> dialog.dismiss());
        content.findViewById(R.id.confirm).setOnClickListener(v -> {
            AuditGroupStore.Group group = groupStore.create(input.getText().toString());
            if (group == null) {
                input.setError("请输入分组名称");
                return;
            }
            selectGroup(group.id);
            dialog.dismiss();
            renderGroupTabs();
            toast("已创建分组“" + group.name + "”");
        });
        // The width is set on show, when the window exists, to 88% of the screen width; for
        // example 1080 px gives 950 px.
        dialog.setOnShowListener(ignored -> {
            Window shownWindow = dialog.getWindow();
            if (shownWindow != null) {
                shownWindow.setLayout((int) (getResources().getDisplayMetrics().widthPixels * .88f),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    /**
     * Deleting the selected group moves the list back to "all" before the tabs are rebuilt.
     */
    private void confirmDeleteGroup(String key, String name) {
        CommonDialog dialog = new CommonDialog(requireContext()).atShow();
        dialog.getMainView().tips.setText("删除分组“" + name + "”？分组内会话只会移出分组，不会取消标记。");
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setText("删除");
        dialog.getMainView().confirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (groupStore.delete(key)) {
                if (TextUtils.equals(selectedGroupID, key)) {
                    selectGroup("all");
                }
                renderGroupTabs();
                toast("分组已删除");
            }
        });
    }

    /**
     * Shows the long-press menu for a row. Mark and pin actions appear only with their scopes and
     * are greyed out while a mutation of that kind runs; the offline-notification option loads its
     * value asynchronously and stays disabled until it arrives.
     */
    @SuppressLint("SetTextI18n")
    private void showConversationActions(View anchor, CustomerServiceRepository.AuditConversation conversation,
                                         CustomerServiceRepository.AuditProfile left, CustomerServiceRepository.AuditProfile right) {
        if (!isAdded() || anchor == null || conversation == null) {
            return;
        }
        View menuView = LayoutInflater.from(requireContext()).inflate(R.layout.popup_audit_conversation_actions, null, false);
        TextView menuSubtitle = menuView.findViewById(R.id.menuSubtitle);
        TextView markAction = menuView.findViewById(R.id.markAction);
        TextView pinAction = menuView.findViewById(R.id.pinAction);
        TextView groupAction = menuView.findViewById(R.id.groupAction);
        menuSubtitle.setText(displayName(left) + " · " + displayName(right));
        boolean marked = conversation.marked;
        markAction.setText(marked ? "取消标记对话" : "标记该对话");
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        markAction.setVisibility(capabilities != null && capabilities.hasScope("message_audit.mark")
                ? View.VISIBLE : View.GONE);
        boolean markMutationIdle = TextUtils.isEmpty(markMutationConversationID);
        markAction.setEnabled(markMutationIdle);
        markAction.setAlpha(markMutationIdle ? 1f : .5f);
        boolean pinned = isPinned(conversation);
        pinAction.setText(pinned ? "取消置顶" : "置顶会话");
        pinAction.setVisibility(capabilities != null && capabilities.hasScope("message_audit.pin")
                ? View.VISIBLE : View.GONE);
        boolean pinMutationIdle = TextUtils.isEmpty(pinMutationConversationID);
        pinAction.setEnabled(pinMutationIdle);
        pinAction.setAlpha(pinMutationIdle ? 1f : .5f);
        PopupWindow actionWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        actionWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        actionWindow.setOutsideTouchable(true);
        actionWindow.setClippingEnabled(true);
        actionWindow.setElevation(dp(12));
        // The field lets async callbacks tell whether their popup is still the current one; the
        // dismiss listener clears it only while it still points at this popup, so an older popup
        // cannot clear a newer one.
        conversationActions = actionWindow;
        actionWindow.setOnDismissListener(() -> {
            if (conversationActions == actionWindow) {
                conversationActions = null;
            }
        });
        menuView.findViewById(R.id.recordingsAction).setOnClickListener(view -> {
            actionWindow.dismiss();
            startActivity(AuditRecordingsActivity.createIntent(requireContext(), conversation.conversationID));
        });
        TextView notificationAction = menuView.findViewById(R.id.notificationAction);
        notificationAction.setVisibility(marked && capabilities != null
                && capabilities.canManageAuditNotifications() ? View.VISIBLE : View.GONE);
        notificationAction.setEnabled(false);
        if (marked && capabilities != null && capabilities.canManageAuditNotifications()) {
            // Session, visibility generation and endpoint are captured so a click after any of
            // them changed only closes the menu.
            CustomerServiceRepository.AuditSession session = repository.captureAuditSession();
            long preferenceGeneration = repository.auditVisibility.generation();
            String preferenceEndpoint = Constants.getChatTokenUrl();
            repository.getAuditNotificationPreference(session,
                    conversation.conversationID, conversation.userA, conversation.userB,
                    new CustomerServiceRepository.Callback<AuditNotificationPreference>() {
                        @Override
                        public void onSuccess(AuditNotificationPreference value) {
                            if (conversationActions != actionWindow) {
                                return;
                            }
                            notificationAction.setText(value.offlineMuted ? "开启离线提醒" : "关闭离线提醒");
                            notificationAction.setEnabled(true);
                            notificationAction.setOnClickListener(ignored -> {
                                // The preference read may be stale if the session, visibility or endpoint changed.
                                if (conversationActions != actionWindow || !session.isCurrent()
                                        || preferenceGeneration != repository.auditVisibility.generation()
                                        || !Objects.equals(preferenceEndpoint, Constants.getChatTokenUrl())) {
                                    actionWindow.dismiss();
                                    return;
                                }
                                notificationAction.setEnabled(false);
                                actionWindow.dismiss();
                                repository.setAuditNotificationPreference(session,
                                        conversation.conversationID, conversation.userA, conversation.userB,
                                        !value.offlineMuted,
                                        new CustomerServiceRepository.Callback<AuditNotificationPreference>() {
                                            @Override
                                            public void onSuccess(AuditNotificationPreference updated) {
                                                toast(updated.offlineMuted
                                                        ? "已关闭此对话的离线提醒" : "已开启此对话的离线提醒");
                                            }

                                            @Override
                                            public void onError(int errorCode, String errorMessage) {
                                                // Error 1004 on saving triggers visibility
                                                // invalidation and a capability refresh instead of a
                                                // toast.
                                                if (errorCode == 1004) {
                                                    repository.invalidateAuditVisibility();
                                                    repository.refreshCapabilitiesAfterInvalidation();
                                                    return;
                                                }
                                                toast("设置结果未确认，请重新打开查看");
                                            }
                                        });
                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            if (conversationActions != actionWindow) {
                                return;
                            }
                            // Authorization-type errors on the read close the menu and refresh
                            // visibility and capabilities; other errors leave the option shown but
                            // disabled.
                            if (errorCode == 1004 || errorCode == 401 || errorCode == 403 || errorCode == 1002) {
                                actionWindow.dismiss();
                                repository.invalidateAuditVisibility();
                                repository.refreshCapabilitiesAfterInvalidation();
                                return;
                            }
                            notificationAction.setText("离线提醒暂不可用");
                            notificationAction.setEnabled(false);
                        }
                    });
        }
        markAction.setOnClickListener(ignored -> {
            actionWindow.dismiss();
            toggleConversationMark(conversation);
        });
        pinAction.setOnClickListener(ignored -> {
            actionWindow.dismiss();
            confirmConversationPin(conversation, !pinned);
        });
        groupAction.setOnClickListener(ignored -> {
            actionWindow.dismiss();
            showConversationGroupPicker(conversation);
        });
        // Centres the menu under the anchor, clamps it 12 dp inside the visible frame, and flips
        // it above when it would run past the bottom. For example an anchor at x 100 with width
        // 200 and a 300 px menu requests x 50, which is then raised to at least the frame's left
        // edge plus 12 dp.
        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int menuWidth = menuView.getMeasuredWidth();
        int menuHeight = menuView.getMeasuredHeight();
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        Rect visibleFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(visibleFrame);
        int requestedX = anchorLocation[0] + anchor.getWidth() / 2 - menuWidth / 2;
        int minimumX = visibleFrame.left + dp(12);
        int maximumX = visibleFrame.right - menuWidth - dp(12);
        int x = Math.max(minimumX, Math.min(requestedX, maximumX));
        int belowY = anchorLocation[1] + anchor.getHeight() + dp(6);
        int aboveY = anchorLocation[1] - menuHeight - dp(6);
        // Flipped above, the menu still stays at least 8 dp below the top of the visible frame.
        int y = belowY + menuHeight > visibleFrame.bottom
                ? Math.max(visibleFrame.top + dp(8), aboveY)
                : belowY;
        actionWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        // Fades in and scales up from 94% over 140 ms.
        menuView.setAlpha(0f);
        menuView.setScaleX(.94f);
        menuView.setScaleY(.94f);
        menuView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).start();
    }

    /**
     * Toggles the conversation mark. Only one mark mutation runs at a time; a marker snapshot in
     * the result is applied locally, otherwise the list is refreshed to fetch the markers, and
     * errors refresh too.
     */
    private void toggleConversationMark(CustomerServiceRepository.AuditConversation conversation) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)) {
            return;
        }
        if (!TextUtils.isEmpty(markMutationConversationID)) {
            toast("正在保存标记，请稍候");
            return;
        }
        boolean target = !conversation.marked;
        markMutationConversationID = conversation.conversationID;
        repository.setAuditConversationMark(conversation.conversationID, conversation.userA, conversation.userB,
                target, new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationMarkResult>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditConversationMarkResult result) {
                        markMutationConversationID = "";
                        if (!isAdded() || list == null) {
                            return;
                        }
                        // A null result is taken as the requested state.
                        boolean marked = result == null ? target : result.marked;
                        adapter.updateConversationMark(conversation.conversationID, marked,
                                result != null && result.markerSnapshotProvided,
                                result == null ? null : result.markers,
                                result != null && result.markedByOthers);
                        renderGroupTabs();
                        toast(marked ? "已标记该对话" : "已取消对话标记");
                        if (result == null || !result.markerSnapshotProvided) {
                            refreshConversations();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        markMutationConversationID = "";
                        if (!isAdded() || list == null) {
                            return;
                        }
                        refreshConversations();
                        toast(TextUtils.isEmpty(errorMessage) ? "标记操作失败，请稍后重试" : errorMessage);
                    }
                });
    }

    /**
     * Pinning needs a marked user to pin for; unpinning removes the pin for every user it is
     * currently pinned for. Either way a confirmation dialog comes before submission.
     */
    private void confirmConversationPin(CustomerServiceRepository.AuditConversation conversation, boolean pinned) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)) {
            return;
        }
        if (!TextUtils.isEmpty(pinMutationConversationID)) {
            toast("正在保存置顶，请稍候");
            return;
        }
        List<String> targetUserIDs = new ArrayList<>();
        if (pinned) {
            String markedUserID = markedUserForPin(conversation);
            if (TextUtils.isEmpty(markedUserID)) {
                toast("请先标记任一用户，再置顶这段审核会话");
                return;
            }
            targetUserIDs.add(markedUserID);
        } else if (conversation.pinnedForUserIDs != null) {
            targetUserIDs.addAll(conversation.pinnedForUserIDs);
        }
        if (targetUserIDs.isEmpty()) {
            return;
        }
        AuditActionDialog.show(requireContext(),
                pinned ? "置顶这段审核会话？" : "取消置顶？",
                pinned ? "置顶后，这段对话会固定排在消息审核列表前面。" : "取消后，这段对话会恢复按最新消息时间排序。",
                pinned ? "确认置顶" : "取消置顶", !pinned,
                () -> submitConversationPins(conversation, targetUserIDs, pinned, 0));
    }

    /**
     * Submits pins one user at a time by recursing on index. Index 0 claims the pin mutation;
     * running past the end releases it and repaints. An error stops the remaining users and
     * refreshes from the server; for example with two users and a failure on the second, the first
     * user's local pin stays until that refresh reloads.
     */
    private void submitConversationPins(CustomerServiceRepository.AuditConversation conversation,
                                        List<String> targetUserIDs, boolean pinned, int index) {
        if (index == 0) {
            pinMutationConversationID = conversation.conversationID;
        }
        if (index >= targetUserIDs.size()) {
            pinMutationConversationID = "";
            adapter.applyMarkState();
            toast(pinned ? "审核会话已置顶" : "已取消置顶");
            return;
        }
        String userID = targetUserIDs.get(index);
        repository.setAuditPin(userID, conversation.conversationID, pinned,
                new CustomerServiceRepository.Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean ignored) {
                        updateLocalPin(userID, conversation.conversationID, pinned);
                        submitConversationPins(conversation, targetUserIDs, pinned, index + 1);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        pinMutationConversationID = "";
                        refresh();
                        toast(TextUtils.isEmpty(errorMessage) ? "置顶操作失败，请稍后重试" : errorMessage);
                    }
                });
    }

    /**
     * Records a pin in the user's local mark. A user without a mark entry gets a new one marked
     * true; removing before adding keeps the ID listed at most once.
     */
    private void updateLocalPin(String userID, String conversationID, boolean pinned) {
        CustomerServiceRepository.AuditMark mark = marks.get(userID);
        if (mark == null) {
            mark = new CustomerServiceRepository.AuditMark();
            mark.userID = userID;
            mark.marked = true;
            marks.put(userID, mark);
        }
        if (mark.pinnedConversationIDs == null) {
            mark.pinnedConversationIDs = new ArrayList<>();
        }
        mark.pinnedConversationIDs.remove(conversationID);
        if (pinned) {
            mark.pinnedConversationIDs.add(conversationID);
        }
    }

    /**
     * Chooses the user to pin for: a mark owned by the reviewer on userA, then on userB. Without
     * shared-mark capability the profile's marked flag is accepted as a fallback; empty means no
     * user qualifies.
     */
    private String markedUserForPin(CustomerServiceRepository.AuditConversation conversation) {
        if (isOwnedMark(marks.get(conversation.userA))) {
            return conversation.userA;
        }
        if (isOwnedMark(marks.get(conversation.userB))) {
            return conversation.userB;
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        boolean authoritative = capabilities != null && capabilities.canReadSharedAuditMarks();
        if (!authoritative && profile(conversation.userA).marked) {
            return conversation.userA;
        }
        if (!authoritative && profile(conversation.userB).marked) {
            return conversation.userB;
        }
        return "";
    }

    /**
     * With shared marks only the reviewer's own mark counts; otherwise any mark does.
     */
    private boolean isOwnedMark(CustomerServiceRepository.AuditMark mark) {
        if (mark == null) {
            return false;
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        return capabilities != null && capabilities.canReadSharedAuditMarks()
                ? mark.markedByMe : mark.marked;
    }

    private boolean isPinned(CustomerServiceRepository.AuditConversation conversation) {
        return conversation.pinnedForUserIDs != null && !conversation.pinnedForUserIDs.isEmpty();
    }

    /**
     * Shows the group picker for a row: an ungrouped choice, each custom group, and a field that
     * creates a group and moves the conversation into it.
     */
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
                created.setLayout((int) (getResources().getDisplayMetrics().widthPixels * .88f),
                        android.view.WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    /**
     * Lists "ungrouped" (null ID) first, then each custom group in store order.
     */
    private void renderConversationGroupChoices(
            android.app.Dialog dialog, android.widget.LinearLayout groupList,
            CustomerServiceRepository.AuditConversation item) {
        groupList.removeAllViews();
        addConversationGroupChoice(dialog, groupList, item, null, "未分组");
        for (AuditGroupStore.Group group : groupStore.groups()) {
            addConversationGroupChoice(dialog, groupList, item, group.id, group.name);
        }
    }

    /**
     * Adds one picker choice, selected when it matches the conversation's stored group, or for the
     * null choice when there is none; tapping moves the conversation there, an empty ID meaning no
     * group.
     */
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
        boolean selected = stored == null ? groupID == null
                : TextUtils.equals(stored.id, groupID);
        chip.setSelected(selected);
        chip.setText((chip.isSelected() ? "✓  " : "") + label);
        chip.setOnClickListener(view -> {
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
        // A pending route check blocks every page read.
        if (checkListScope(true)) return;
        // During backoff a requested head is kept pending and syncing is cleared since nothing
        // runs; the retry posted by deferReadRecovery picks it up.
        if (deferReadRecovery()) {
            if (replace) pendingListRefresh = true;
            conversationsSyncing = false;
            renderSyncStatus();
            return;
        }
        // One page read at a time; a head requested meanwhile becomes pending and keeps the sync
        // notice on.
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
        // Appends need hasMore and the policy's acceptance of this cursor key; otherwise the state
        // is only repainted.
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
        // From here the read is committed: loading flag, read scope and recovery tick are set
        // before the request.
        loadingPage = true;
        if (compactPreviews) queueCardPreviews();
        final long startedAt = android.os.SystemClock.elapsedRealtime();
        captureListReadScope();
        scheduleListRecovery();
        if (replace) entryRefreshGate.started(visibleToUser);
        // This generation identifies the read; any later read, cancellation or view teardown makes
        // its callback ignore the result.
        final int generation = ++listRequestGeneration;
        final boolean restartPagination = replace && restartPaginationOnNextHead;
        if (replace) restartPaginationOnNextHead = false;
        // A head read while the projection is pending reconciles: it replaces rows and profiles
        // wholesale.
        final boolean reconcileAfterProjection =
                replace && projectionPending;
        // An ordinary head read of the shared list with rows present keeps the older loaded rows
        // and merges the new head into them.
        final boolean retainHistory = replace && !reconcileAfterProjection
                && !usesOngoingList() && !usesPersonalList()
                && !usesServerUserGroup() && !adapter.sourceItems.isEmpty();
        // The spinner appears only for a head read into an empty list that has no snapshot to
        // show.
        if (replace && loading != null && adapter.getItemCount() == 0
                && !pagination.hasSnapshot()) {
            loading.setVisibility(View.VISIBLE);
        }
        renderPaginationControl();
        // Page size: 30 for ongoing calls, 100 for any other non-"all" group, the policy's browse
        // limit for unfiltered "all", and PAGE_SIZE with a query.
        int pageSize = usesOngoingList() ? 30
                : !TextUtils.equals(selectedGroupID, "all") ? 100
                : TextUtils.isEmpty(filterUserID)
                ? AuditPaginationPolicy.browseLimit(replace, adapter.sourceItems.size()) : PAGE_SIZE;
        listRead.set(requestConversationPage(cursor, pageSize,
                new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
            @Override public void onSuccess(CustomerServiceRepository.AuditConversationPage response) {
                // recoverChangedReadScope also restarts reads when the scope moved, and the result
                // is dropped.
                if (generation != listRequestGeneration ||
                        recoverChangedReadScope()) return;
                // A missing body is treated like a server 503 so it goes through the retry path.
                if (response == null || response.conversations == null) {
                    onError(503, "审核同步未完成");
                    return;
                }
                loadingPage = false;
                if (!isAdded() || list == null) return;
                MessageAuditFragment.this.readSucceeded();
                pagination.pageArrived(android.os.SystemClock.elapsedRealtime() - startedAt);
                // Reconciling drops profiles so only those returned by this snapshot remain.
                if (reconcileAfterProjection) {
                    projectionPending = false;
                    profiles.clear();
                }
                if (usesOngoingList()) ongoingFailures = 0;
                if (response.profiles != null) profiles.putAll(response.profiles);
                // A retained head with more pages behind it is merged into the existing rows
                // rather than replacing them.
                boolean appendFromTrustedCursor = retainHistory && response.hasMore;
                // The existing cursor is kept when one exists and the head's cursor is missing or
                // its last row is already loaded, unless pagination restarts. For example, with
                // 200 rows loaded, a 50-row head whose last row is present merges in and appends
                // continue after row 200.
                boolean sameCursor = appendFromTrustedCursor && hasMore && nextCursor != null
                        && (cursorKey(response.nextCursor) == null
                        || (!restartPagination && adapter.containsPageBoundary(response.conversations)));
                boolean advanceCursor = !sameCursor;
                // The tail resets only when this head replaced the list.
                rememberConversationBoundary(response, replace && !appendFromTrustedCursor);
                // Rows replace the list only for a non-retained head; otherwise they merge by ID.
                adapter.setData(response.conversations, replace && !appendFromTrustedCursor);
                ensureInterceptionOwnerNames(response.conversations);
                prefetchFriendships(response.conversations);
                if (advanceCursor) {
                    hasMore = response.hasMore;
                    nextCursor = response.nextCursor;
                }
                // The policy learns the new cursor and whether it advanced; appends report both
                // the cursor used and the new one.
                if (replace) pagination.headSucceeded(cursorKey(nextCursor), hasMore, advanceCursor);
                else pagination.appendSucceeded(cursorKey(cursor), cursorKey(nextCursor), hasMore);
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
                // 404 on the ongoing list marks it unsupported and returns to "all" with no retry.
                if (usesOngoingList()) {
                    ongoingFailures++;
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
                // Retryable codes start or extend backoff and keep the failed work: a head becomes
                // pending, an append remembers its cursor key for automatic retry. Other failures
                // clear backoff so the real error is shown.
                boolean recoverable = AuditReadRecovery.retryable(code);
                if (recoverable) {
                    readRecovery.failed(code,
                            android.os.SystemClock.elapsedRealtime());
                    if (replace) pendingListRefresh = true;
                    else retryAppendCursor = cursorKey(cursor);
                } else {
                    // 永久性失败不再重试；释放读取恢复状态，并显示真实的错误态。
                    readSucceeded();
                }
                if (replace) conversationsSyncing = false;
                renderState();
                // With no rows, the empty view carries the error: a permanent error gets
                // tap-to-retry, a retryable one keeps the text renderState chose. With rows, only
                // permanent errors toast.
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
                // 401, 403 and 1002 invalidate visibility and refresh capabilities, which may then
                // clear or hide the list.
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
        // The list, session, visibility generation and host captured here must all be unchanged
        // when results arrive; results are posted to the list, so the check and update run on the
        // main thread.
        RecyclerView currentList = list;
        if (currentList == null) return;
        CustomerServiceRepository.AuditSession scope =
                repository.captureAuditSession();
        long visibilityGeneration = repository.auditVisibility.generation();
        String host = io.openim.android.ouicore.utils.Constants.getChatTokenUrl();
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
        // Runs only with the list idle and its projection current, limiting prefetch to rows on
        // screen.
        if (list == null || !visibleToUser || selectedQueue != null
                || projectionPending
                || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                || !(list.getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager layout =
                (LinearLayoutManager) list.getLayoutManager();
        int first = layout.findFirstVisibleItemPosition();
        int last = layout.findLastVisibleItemPosition();
        // Guards against an empty layout or positions past the end of items.
        if (first < 0 || last < first || first >= adapter.items.size()) return;
        prefetchFriendships(new ArrayList<>(adapter.items.subList(first,
                Math.min(last + 1, adapter.items.size()))));
    }

    /**
     * Continuation after any read settles. It keeps the recovery and ongoing timers running, then
     * runs at most one follow-up: an automatic retry of a failed append, a pending head refresh,
     * or replay of queued realtime changes; otherwise it schedules auto-pagination.
     */
    private void finishPendingListRefresh() {
        scheduleListRecovery();
        scheduleOngoingRefresh();
        renderSyncStatus();
        if (selectedQueue != null || loadingPage || list == null || !visibleToUser) return;
        if (deferReadRecovery()) return;
        String failedAppend = retryAppendCursor;
        // A failed append is retried only with no head pending, the cursor still the current
        // trusted one, the policy in its failed state and not demanding a head; the retry loads
        // only when near the end of the list.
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
        // Backoff with nothing left to retry is cleared so the recovery text goes away.
        if (!pendingListRefresh && pendingRealtimeChanges == null
                && readRecovery.recovering()) {
            readSucceeded();
            renderState();
        }
        if (pendingListRefresh) {
            pendingListRefresh = false;
            // A pending head refresh first refreshes marks when the queued changes call for a mark
            // snapshot.
            if (needsMarkSnapshot(pendingRealtimeChanges)) refreshMarks();
            refreshConversations();
            return;
        }
        // Queued changes replay with failedCardsMayRetry false, so replaying does not invalidate
        // previews a second time.
        MessageAuditRealtimeClient.ChangeSet pending = pendingRealtimeChanges;
        pendingRealtimeChanges = null;
        if (pending != null) applyAuditChanges(pending, false);
        scheduleAutoPagination();
    }

    /**
     * Repaints search notice, spinner, empty state, pagination control and sync notice from
     * current state.
     */
    private void renderState() {
        if (searchNotice != null) {
            // The notice shows when an unscoped query is applied without server keyword search.
            boolean preserveSelected = getArguments() != null &&
                    !TextUtils.isEmpty(getArguments().getString(ARG_USER));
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
            empty.setOnClickListener(null);
            // Empty-text priority: backoff message (tap-to-retry unless rate limited), then
            // pagination failure, then true emptiness, then "more to load" when rows exist only
            // further on.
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
        // Examples: connectedAt 1700 with ID c1 gives "call:1700:c1"; a mark cursor needs a
        // positive creation time and a 64-character lowercase hex ID, or the key is null; a plain
        // cursor gives "time:ID". A null cursor or one without a usable ID yields null, which
        // callers treat as no progress.
        if (cursor == null) return null;
        if (cursor.cursorConnectedAt > 0 &&
                !TextUtils.isEmpty(cursor.cursorConversationID)) {
            return "call:" + cursor.cursorConnectedAt + ":"
                    + cursor.cursorConversationID;
        }
        if (!TextUtils.isEmpty(cursor.cursorMarkID)) {
            return cursor.cursorCreatedAt > 0 &&
                    cursor.cursorMarkID.matches("[0-9a-f]{64}")
                    ? "mark:" + cursor.cursorCreatedAt + ":"
                    + cursor.cursorMarkID : null;
        }
        return TextUtils.isEmpty(cursor.cursorConversationID) ? null
                : cursor.cursorTime + ":" + cursor.cursorConversationID;
    }

    /**
     * Any user-initiated pagination action cancels scheduled auto-loads and tells the policy.
     */
    private void beginPaginationAction() {
        cancelAutoPagination();
        pagination.userAction();
    }

    private void cancelAutoPagination() {
        paginationEpoch++;
        if (list != null && autoPagination != null) list.removeCallbacks(autoPagination);
        autoPagination = null;
    }

    /**
     * Used when the list is left: cancels auto-loads and pauses the policy.
     */
    private void stopAutoPagination() {
        cancelAutoPagination();
        pagination.pause();
    }

    /**
     * Manual load-more and retry taps. A timed-out backoff can be skipped by the tap; other
     * backoff still waits. A required head or pending refresh reloads the head; otherwise the next
     * page is appended.
     */
    private void continuePagination() {
        if (selectedQueue != null || list == null || !visibleToUser
            || loadingPage || targetedSyncing) return;
        if (!readRecovery.timedOut() && deferReadRecovery()) return;
        boolean refreshHead = pagination.requiresHead() || pendingListRefresh;
        readSucceeded();
        beginPaginationAction();
        pagination.retry();
        if (refreshHead) {
            pendingListRefresh = false;
            restartPaginationOnNextHead = true;
            refreshConversations();
        } else {
            loadPage(false);
        }
    }

    /**
     * Retry from the empty view or sync notice; acts only when the backoff policy allows
     * input-triggered retries.
     */
    private void retryVisibleFailure() {
        if (selectedQueue != null || list == null || !visibleToUser || loadingPage || targetedSyncing
            || !readRecovery.canRetryOnInput(SystemClock.elapsedRealtime())) return;
        readSucceeded();
        continuePagination();
    }

    /**
     * Posts one auto-pagination check on the next animation frame. The check re-verifies
     * everything when it runs, skips during layout, and lets the policy decide from whether the
     * list is manual, scrollable and near its end.
     */
    private void scheduleAutoPagination() {
        if (selectedQueue == null && list != null && visibleToUser && !loadingPage && !targetedSyncing
            && !pendingListRefresh && hasMore && pagination.hasAutomaticBudget() && autoPagination == null) {
            RecyclerView host = list;
            int epoch = paginationEpoch;
            autoPagination = () -> {
                autoPagination = null;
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

    /**
     * Near the end when the rows below the last visible one fit within the policy's look-ahead
     * margin. For example, with 100 rows and the last visible at 90, 9 remain, so a margin of 10
     * triggers loading. An empty layout counts only when there are no rows.
     */
    private boolean nearPageEnd() {
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int first = layout.findFirstVisibleItemPosition();
        int last = layout.findLastVisibleItemPosition();
        if (first < 0 || last < first) return adapter.getItemCount() == 0;
        int visibleCount = last - first + 1;
        int margin = pagination.lookAhead(visibleCount, SystemClock.elapsedRealtime());
        int remaining = adapter.getItemCount() - 1 - last;
        return remaining <= margin;
    }

    /**
     * The load-more button shows only at the end of an idle visible list when pagination failed, a
     * cursor is blocked, or a non-"all" group with more pages used up its automatic budget.
     */
    private void renderPaginationControl() {
        if (loadMore == null) return;
        boolean manualGroup = !TextUtils.equals(selectedGroupID, "all");
        LinearLayoutManager manager = list == null ? null : (LinearLayoutManager) list.getLayoutManager();
        boolean atEnd = adapter.getItemCount() == 0 || manager != null
            && manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
        boolean visible = visibleToUser && atEnd && !loadingPage && !targetedSyncing
            && (pagination.failed() || pagination.blockedCursor()
            || hasMore && manualGroup && !pagination.hasAutomaticBudget());
        loadMore.setVisibility(visible ? View.VISIBLE : View.GONE);
        loadMore.setEnabled(visibleToUser && !loadingPage && !targetedSyncing);
        // Label priority: blocked cursor, failure with an automatic retry pending, plain failure,
        // the marked group, then the default.
        if (pagination.blockedCursor()) loadMore.setText("加载暂时中断，点击重新加载");
        else if (pagination.failed() && retryAppendCursor != null) loadMore.setText("正在等待自动重试…");
        else if (pagination.failed()) loadMore.setText("加载失败，点击重试");
        else if (TextUtils.equals(selectedGroupID, "marked")) loadMore.setText("继续加载已标记对话");
        else loadMore.setText("继续加载更多对话");
        updatePaginationPadding();
    }

    /**
     * Adds room so the last row can scroll above the button: at least 40 dp, or the button height
     * if larger; for example 16 px base padding at density 2.75 becomes 126 px.
     */
    private void updatePaginationPadding() {
        if (list == null || loadMore == null) return;
        int bottom = listBottomPadding + (loadMore.getVisibility() == View.VISIBLE
            ? Math.max(dp(40), loadMore.getHeight()) : 0);
        if (list.getPaddingBottom() != bottom) {
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(),
                list.getPaddingRight(), bottom);
        }
    }

    /**
     * Clears the list with every read and pagination state and shows the no-permission message
     * instead of rows.
     */
    private void renderPermissionUnavailable() {
        listSnapshots.clear();
        stopAutoPagination();
        suspendPageReads();
        pagination.reset();
        restartPaginationOnNextHead = false;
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
            empty.setOnClickListener(null);
            empty.setText("当前账号未获得消息审核权限");
            empty.setVisibility(View.VISIBLE);
        }
        renderSyncStatus();
    }

    /**
     * Jumps to the newest row: a remembered top position with no anchor makes applyFilter re-sort
     * (a list at the top does not keep the old order) and restore to the first row; the workspace
     * is saved once a frame shows the list at the top.
     */
    private void jumpToLatestConversation() {
        if (list == null || !isConversationGroup()) return;
        takeWorkspaceControl();
        list.stopScroll();
        if (adapter.getItemCount() == 0) return;
        rememberedPosition = new AuditListPosition(Collections.emptyList(), 0, 0, true);
        adapter.applyFilter();
        RecyclerView target = list;
        OneShotPreDrawListener.add(target, () -> {
            if (list == target && visibleToUser && !target.canScrollVertically(-1)) {
                saveWorkspaceList();
            }
        });
    }

    /**
     * Keeps the earliest remembered position; a later capture does not overwrite one not yet
     * restored.
     */
    private void rememberListPosition() {
        if (rememberedPosition == null) rememberedPosition = captureListPosition();
    }

    /**
     * Records the filtered IDs, the first visible position, its offset below the top padding, and
     * whether the list is at the very top; null when nothing is laid out.
     */
    private AuditListPosition captureListPosition() {
        if (list == null || list.getChildCount() == 0) return null;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        int position = layout.findFirstVisibleItemPosition();
        View child = layout.findViewByPosition(position);
        if (child == null || position < 0) return null;
        return new AuditListPosition(adapter.visibleIDs(), position,
            layout.getDecoratedTop(child) - list.getPaddingTop(), !list.canScrollVertically(-1));
    }

    /**
     * Scrolls back to a captured position, resolved through its recorded IDs so it survives
     * reordering. If the row is already shown at that offset by a holder bound to it, nothing
     * happens; otherwise the position stays remembered until the next frame draws it.
     */
    private void restoreListPosition(AuditListPosition position) {
        if (list == null || position == null || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE) return;
        int index = position.resolve(adapter.visibleIDs());
        if (index < 0) return;
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // A position captured at the top returns to offset 0 whatever offset was recorded.
        int offset = position.atTop ? 0 : position.offset;
        View child = layout.findViewByPosition(index);
        RecyclerView.ViewHolder candidate = child == null ? null : list.getChildViewHolder(child);
        if (candidate instanceof AuditHolder
            && layout.findFirstVisibleItemPosition() == index
            && layout.getDecoratedTop(child) - list.getPaddingTop() == offset
            && position.anchoredOn(adapter.items.get(index).conversationID)
            && Objects.equals(((AuditHolder) candidate).boundConversationID, adapter.items.get(index).conversationID)) {
            rememberedPosition = null;
            return;
        }
        rememberedPosition = position;
        layout.scrollToPositionWithOffset(index, offset);
        RecyclerView target = list;
        OneShotPreDrawListener.add(target, () -> {
            if (list == target && visibleToUser && rememberedPosition == position) rememberedPosition = null;
        });
    }

    /**
     * Changes from the stream may retry failed previews, since their content changed.
     */
    @Override
    public void onAuditChanged(MessageAuditRealtimeClient.ChangeSet changes) {
        applyAuditChanges(changes, true);
    }

    /**
     * Routes a change set: visibility changes retire and reload the projection; changes excluding
     * the filter user are ignored; preview content is invalidated; changes are queued while hidden
     * or busy; otherwise marks and conversations refresh in the narrowest way that covers them.
     */
    private void applyAuditChanges(MessageAuditRealtimeClient.ChangeSet changes, boolean failedCardsMayRetry) {
        if (list == null || changes == null || checkListScope(true)) return;
        if (changes.visibilityChanged()) {
            refreshProjection();
            return;
        }
        if (!usesKeywordSearch() && changes.excludesUser(filterUserID)) return;
        // An empty ID set invalidates the previews of every conversation.
        if (failedCardsMayRetry && supportsCardStyle && compactPreviews && changes.previewContentChanged()) {
            if (changes.conversationIDs().isEmpty()) previewPages.invalidateAll();
            else previewPages.invalidate(changes.conversationIDs());
            queueCardPreviews();
        }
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
        // The ongoing list has no targeted path and reloads.
        if (usesOngoingList()) {
            if (needsMarkSnapshot(changes)) refreshMarks();
            refreshConversations();
            return;
        }
        // A full resync or an empty set reloads everything; otherwise marks reload when needed and
        // the changed conversations refresh in place.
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

    /**
     * Mark snapshots are needed for full resyncs, empty sets and any mark or pin update event.
     */
    static boolean needsMarkSnapshot(MessageAuditRealtimeClient.ChangeSet changes) {
        return changes != null && (changes.isFullResync() || changes.isEmpty()
            || changes.hasEventType("mark.updated") || changes.hasEventType("pin.updated"));
    }

    /**
     * Stops previews, records the revocation, which blocks reads and restores until capabilities
     * allow audit again, and clears the list.
     */
    @Override
    public void onPermissionRevoked() {
        resetCardPreviews();
        auditPermissionRevoked = true;
        streamRecoveryPending = false;
        repository.refreshCapabilitiesAfterInvalidation();
        renderPermissionUnavailable();
    }

    /**
     * Tracks the stream state. A pending route check takes priority; otherwise a reconnect ending
     * in LIVE invalidates previews and reloads the head, or queues the reload when a read is in
     * flight.
     */
    @Override
    public void onAuditSyncStateChanged(MessageAuditRealtimeClient.State state) {
        realtimeState = state == null ? MessageAuditRealtimeClient.State.STOPPED : state;
        if (list != null && snapshotOwner != null && checkListScope(true)) {
            scheduleListRecovery();
            renderSyncStatus();
            return;
        }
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
                if (loadingPage || targetedSyncing) pendingListRefresh = true;
                else refreshConversations();
            }
        }
        scheduleListRecovery();
        renderSyncStatus();
    }

    /**
     * Refreshes the conversations named in a change set. Personal lists, server groups, and
     * keyword search with mark changes reload fully; keyword search with other changes reloads
     * once, 750 ms after the first such change. Otherwise each affected user is read once and only
     * the changed conversations from those pages are merged.
     */
    private void refreshChangedConversations(MessageAuditRealtimeClient.ChangeSet changes) {
        if (usesPersonalList() || usesServerUserGroup()) {
            refreshConversations();
            return;
        }
        if (usesKeywordSearch() && !needsMarkSnapshot(changes)) {
            if (searchEventRefresh == null) {
                searchEventRefresh = () -> {
                    searchEventRefresh = null;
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
        // A filtered list reads only its filter user; otherwise the change's users are used,
        // falling back to userA of the loaded rows with those IDs.
        if (!TextUtils.isEmpty(filterUserID)) {
            users = new ArrayList<>();
            users.add(filterUserID);
        } else {
            users = changes.queryUserIDs();
            if (users.isEmpty()) users = adapter.userHints(changes.conversationIDs());
        }
        // No users, or more than four, falls back to a full head refresh.
        if (users.isEmpty() || users.size() > MAX_TARGETED_QUERIES) {
            refreshConversations();
            return;
        }
        int generation = ++targetedRequestGeneration;
        activeTargetedChanges = changes;
        targetedSyncing = true;
        captureListReadScope();
        scheduleListRecovery();
        renderSyncStatus();
        Set<String> targets = new LinkedHashSet<>(changes.conversationIDs());
        // Shared across the callbacks: replies still due, whether any failed, and the retry code
        // to back off with.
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
                            // Only conversations named in the change set are merged; other rows on
                            // the user's page are ignored.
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
                        // Among retryable codes 429 wins, a timeout wins over any code except 429,
                        // and otherwise the first one stays.
                        if (existing == null || code == 429
                            || existing != 429 && AuditReadRecovery.timeout(code)) {
                            retryCode[0] = code;
                        }
                    }
                    finishTargetedRefresh(generation, remaining, failed, retryCode);
                }
            };
            targetedReads.add(repository.listAuditConversations(user, null, PAGE_SIZE, callback));
        }
    }

    /**
     * Runs once the last reply of a batch arrives. A retryable failure requeues the changes,
     * starts backoff and marks a head refresh pending; a permanent failure triggers a full head
     * refresh; a clean batch clears backoff.
     */
    private void finishTargetedRefresh(int generation, int[] remaining, boolean[] failed,
                                       Integer[] retryCodes) {
        if (generation != targetedRequestGeneration || --remaining[0] > 0) return;
        targetedSyncing = false;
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

    /**
     * Text for the backoff state: rate limiting, timeout (worded for list or search), or a generic
     * failure.
     */
    private String listRecoveryText() {
        if (readRecovery.rateLimited()) return "请求较频繁，请稍后再试";
        if (readRecovery.timedOut()) {
            return TextUtils.isEmpty(filterUserID) ? "列表刷新超时，点击重试" : "搜索超时，点击重试";
        }
        return "列表刷新失败，点击重试";
    }

    /**
     * Shows one status line: a tap-to-retry prompt when backoff persists while rows are shown and
     * nothing loads, otherwise a workspace or realtime sync notice. Notices wait until syncing has
     * lasted 800 ms; for example a call 300 ms after the first reposts itself for the remaining
     * 500 ms.
     */
    private void renderSyncStatus() {
        recoveryHandler.removeCallbacks(delayedSyncNotice);
        if (syncStatus == null) return;
        boolean recovery = readRecovery.persistent()
                && adapter.getItemCount() > 0
                && !loadingPage
                && !targetedSyncing;
        syncStatus.setOnClickListener(null);
        syncStatus.setClickable(false);
        boolean workspaceSync = routeGrant != null
                || readRecovery.recovering()
                || conversationsSyncing;
        boolean realtimeRecoveryStatus =
                realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                        || realtimeState == MessageAuditRealtimeClient.State.RETRYING
                        || streamRecoveryPending;
        // Hidden when not visible, in a queue, with nothing syncing, or while backoff appears only
        // in the empty view.
        if (!visibleToUser || selectedQueue != null
                || !(workspaceSync || realtimeRecoveryStatus)
                || readRecovery.recovering() && !recovery && !realtimeRecoveryStatus) {
            syncNoticeSince = -1L;
            syncStatus.setVisibility(View.GONE);
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (syncNoticeSince < 0) syncNoticeSince = now;
        // The notice only appears once syncing has lasted 800 ms, unless a recovery prompt is due.
        long remaining = 800L - (now - syncNoticeSince);
        if (remaining > 0 && !recovery) {
            syncStatus.setVisibility(View.GONE);
            recoveryHandler.postDelayed(delayedSyncNotice, remaining);
            return;
        }
        // The realtime wording is used when only the stream is recovering, or when backoff
        // coincides with it.
        syncStatus.setText(recovery
                ? listRecoveryText()
                : realtimeRecoveryStatus && (!workspaceSync || readRecovery.recovering())
                ? "正在恢复实时同步…"
                : "正在同步工作区…");
        if (recovery && !readRecovery.rateLimited()) {
            syncStatus.setOnClickListener(view -> retryVisibleFailure());
        }
        syncStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the loaded profile or an unstored placeholder whose nickname is the user ID, so
     * callers do not get null; changes made to a placeholder are not kept.
     */
    private CustomerServiceRepository.AuditProfile profile(String userID) {
        CustomerServiceRepository.AuditProfile profile = profiles.get(userID);
        if (profile != null) return profile;
        profile = new CustomerServiceRepository.AuditProfile();
        profile.userID = userID == null ? "" : userID;
        profile.nickname = profile.userID;
        return profile;
    }

    private static String displayName(CustomerServiceRepository.AuditProfile profile) {
        if (profile == null) return "未知用户";
        return TextUtils.isEmpty(profile.nickname) ? profile.userID : profile.nickname;
    }

    /**
     * Time of day for today, month/day otherwise, compared in the default time zone; non-positive
     * times give an empty label.
     */
    private static String formatTime(long millis) {
        if (millis <= 0) return "";
        Date date = new Date(millis);
        Date now = new Date();
        SimpleDateFormat formatter = now.getYear() == date.getYear()
                && now.getMonth() == date.getMonth()
                && now.getDate() == date.getDate()
                ? new SimpleDateFormat("HH:mm", Locale.getDefault())
                : new SimpleDateFormat("MM/dd", Locale.getDefault());
        return formatter.format(date);
    }

    /**
     * Login token and ID of the current reviewer, empty when no login certificate is present;
     * these feed every scope comparison.
     */
    private String currentReviewerToken() {
        return BaseApp.inst().loginCertificate != null
                && BaseApp.inst().loginCertificate.chatToken != null
                ? BaseApp.inst().loginCertificate.chatToken
                : "";
    }

    private String currentReviewerID() {
        return BaseApp.inst().loginCertificate != null
                && BaseApp.inst().loginCertificate.userID != null
                ? BaseApp.inst().loginCertificate.userID
                : "";
    }

    /**
     * Collects distinct interception owner IDs from a page and asks the resolver for their names;
     * when names arrive the filter reruns so row labels pick them up.
     */
    private void ensureInterceptionOwnerNames(
            List<CustomerServiceRepository.AuditConversation> conversations) {
        if (conversations == null || conversations.isEmpty()) return;
        Set<String> ids = new LinkedHashSet<>();
        for (CustomerServiceRepository.AuditConversation conversation : conversations) {
            String ownerID = interceptionOwnerID(conversation);
            if (!TextUtils.isEmpty(ownerID)) ids.add(ownerID);
        }
        operatorNames.ensure(ids, () -> {
            if (isAdded() && list != null) adapter.applyFilter();
        });
    }

    private String interceptionOwnerID(
            CustomerServiceRepository.AuditConversation conversation) {
        if (conversation == null || conversation.interceptRule == null) return "";
        CustomerServiceRepository.AuditInterceptRule rule = conversation.interceptRule;
        // With a fixed audit owner only ownerUserID counts; otherwise fall back to enabledBy.
        CustomerServiceRepository.Capabilities state = repository.capabilities.val();
        if (state != null && state.supportsFixedAuditOwner()) {
            return value(rule.ownerUserID);
        }
        return TextUtils.isEmpty(rule.ownerUserID)
                ? value(rule.enabledBy)
                : value(rule.ownerUserID);
    }

    /**
     * Label naming the owner of the interception, resolved through the cached operator names.
     */
    private String interceptionOwnerLabel(
            CustomerServiceRepository.AuditConversation conversation) {
        String ownerID = interceptionOwnerID(conversation);
        return operatorNames.displayName(ownerID) + "已开启拦截";
    }

    /**
     * Converts dp to pixels with rounding; for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * The conversation list of an unscoped fragment, rather than a review queue; only it supports
     * card styles and the jump-to-latest header.
     */
    private boolean isConversationGroup() {
        return supportsCardStyle && selectedQueue == null;
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    /**
     * Row views. boundConversationID records the conversation last fully bound, so
     * restoreListPosition can tell a holder showing this row from one bound elsewhere.
     */
    private static final class AuditHolder extends RecyclerView.ViewHolder {
        final AuditMiniConversationView mini;
        final View userA;
        final View userB;
        final AvatarImage avatarA;
        final AvatarImage avatarB;
        final View onlineA;
        final View onlineB;
        final TextView nameA;
        final TextView nameB;
        final TextView idA;
        final TextView idB;
        final EmojiTextView preview;
        final EmojiTextView previewB;
        final TextView count;
        final TextView time;
        final TextView badge;
        final TextView unreadBadge;
        final TextView userMarkBadge;
        final TextView interceptOwner;
        final View pinnedIcon;
        final AuditFriendshipBadge friendship;
        String boundConversationID;

        AuditHolder(View itemView) {
            super(itemView);
            mini = itemView.findViewById(R.id.auditMiniConversation);
            userA = itemView.findViewById(R.id.userA);
            userB = itemView.findViewById(R.id.userB);
            avatarA = itemView.findViewById(R.id.avatarA);
            avatarB = itemView.findViewById(R.id.avatarB);
            onlineA = itemView.findViewById(R.id.onlineA);
            onlineB = itemView.findViewById(R.id.onlineB);
            nameA = itemView.findViewById(R.id.nameA);
            nameB = itemView.findViewById(R.id.nameB);
            idA = itemView.findViewById(R.id.idA);
            idB = itemView.findViewById(R.id.idB);
            preview = itemView.findViewById(R.id.preview);
            previewB = itemView.findViewById(R.id.previewB);
            // Scale emoji together with the rest of the preview text.
            previewB.setEmojiSize(Math.max(1,
                    Math.round(previewB.getTextSize() * 1.2f)), false);
            preview.setEmojiSize(Math.max(1,
                    Math.round(preview.getTextSize() * 1.2f)), false);
            count = itemView.findViewById(R.id.count);
            time = itemView.findViewById(R.id.time);
            badge = itemView.findViewById(R.id.badge);
            unreadBadge = itemView.findViewById(R.id.unreadBadge);
            userMarkBadge = itemView.findViewById(R.id.userMarkBadge);
            interceptOwner = itemView.findViewById(R.id.interceptOwner);
            pinnedIcon = itemView.findViewById(R.id.pinnedIcon);
            friendship = itemView.findViewById(R.id.friendshipBadge);
        }
    }

    /**
     * Keeps two lists: sourceItems holds every loaded row merged by ID, items the filtered, sorted
     * rows shown. contentSnapshots keeps a text fingerprint per shown row so DiffUtil can skip
     * rebinding unchanged rows.
     */
    private final class AuditAdapter extends RecyclerView.Adapter<AuditHolder> {
        private static final String FRIENDSHIP_PAYLOAD = "audit.friendship";
        private final List<CustomerServiceRepository.AuditConversation> sourceItems =
                new ArrayList<>();
        private final List<CustomerServiceRepository.AuditConversation> items =
                new ArrayList<>();
        private Map<String, String> contentSnapshots = new HashMap<>();
        private final Map<String, String> conversationGroups = new HashMap<>();
        private final Map<String, String> userGroups = new HashMap<>();

        AuditAdapter() {
            // Stable IDs come from the conversation ID hash, so RecyclerView can keep holders
            // across reorders.
            setHasStableIds(true);
        }

        /**
         * Indexes custom groups by conversation and by user; when groups overlap, the first group
         * in store order wins.
         */
        void updateGroups(List<AuditGroupStore.Group> groups) {
            conversationGroups.clear();
            userGroups.clear();
            for (AuditGroupStore.Group group : groups) {
                if (group.conversationIDs != null) {
                    for (String conversationID : group.conversationIDs) {
                        conversationGroups.putIfAbsent(conversationID, group.name);
                    }
                }
                if (group.userIDs != null) {
                    for (String userID : group.userIDs) {
                        userGroups.putIfAbsent(userID, group.name);
                    }
                }
            }
        }

        /**
         * A conversation's own group wins over a group of userA, which wins over one of userB;
         * empty when none.
         */
        String groupName(CustomerServiceRepository.AuditConversation item) {
            String name = conversationGroups.get(item.conversationID);
            if (name == null) name = userGroups.get(item.userA);
            if (name == null) name = userGroups.get(item.userB);
            return name == null ? "" : name;
        }

        /**
         * Builds "name：text" for the latest message of one participant, with a placeholder when
         * there is none and a generic label for messages without text.
         */
        private CharSequence previewFor(CustomerServiceRepository.AuditConversation item,
                                        CustomerServiceRepository.AuditProfile actor) {
            CustomerServiceRepository.AuditMessage message = item.previewFor(actor.userID);
            String content = message == null
                    ? "暂无消息"
                    : message.content != null && !TextUtils.isEmpty(message.content.text)
                            ? message.content.text
                            : "[消息]";
            return BundledEmojiText.normalizeForDisplay(
                    displayName(actor) + "：" + content);
        }

        /**
         * True when the page's last row, with the same timestamp, is already loaded; used to spot
         * a head page that overlaps older rows.
         */
        boolean containsPageBoundary(
                List<CustomerServiceRepository.AuditConversation> page) {
            if (page == null || page.isEmpty()) return false;
            CustomerServiceRepository.AuditConversation last = page.get(page.size() - 1);
            if (last == null) return false;
            for (CustomerServiceRepository.AuditConversation item : sourceItems) {
                if (item.lastMessageAt == last.lastMessageAt
                        && TextUtils.equals(item.conversationID, last.conversationID)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Merges rows by conversation ID: existing rows are replaced in place, new ones appended
         * in page order, null or ID-less rows skipped, and replace empties the list first. For
         * example [a, b] merged with [b', c] gives [a, b', c]. Mark state and filter are then
         * reapplied.
         */
        void setData(List<CustomerServiceRepository.AuditConversation> data,
                     boolean replace) {
            if (replace) sourceItems.clear();
            if (data != null && !data.isEmpty()) {
                Map<String, Integer> indexes = new HashMap<>();
                for (int i = 0; i < sourceItems.size(); i++) {
                    indexes.put(sourceItems.get(i).conversationID, i);
                }
                for (CustomerServiceRepository.AuditConversation item : data) {
                    if (item == null || TextUtils.isEmpty(item.conversationID)) continue;
                    Integer index = indexes.get(item.conversationID);
                    if (index == null) {
                        indexes.put(item.conversationID, sourceItems.size());
                        sourceItems.add(item);
                    } else {
                        sourceItems.set(index, item);
                    }
                }
            }
            applyMarkState();
        }

        /**
         * Maps changed conversation IDs to the userA of loaded rows, deduplicated in list order.
         */
        List<String> userHints(Set<String> conversationIDs) {
            LinkedHashSet<String> users = new LinkedHashSet<>();
            for (CustomerServiceRepository.AuditConversation item : sourceItems) {
                if (item != null
                        && conversationIDs.contains(item.conversationID)
                        && !TextUtils.isEmpty(item.userA)) {
                    users.add(item.userA);
                }
            }
            return new ArrayList<>(users);
        }

        /**
         * Writes current marks into the shared profiles and rebuilds each row's pinned users from
         * them. A user's pin is touched only when that user's mark is known, so pins from the
         * server page remain for users without a loaded mark. The filter then reruns.
         */
        void applyMarkState() {
            for (CustomerServiceRepository.AuditConversation item : sourceItems) {
                CustomerServiceRepository.AuditMark markA = marks.get(item.userA);
                CustomerServiceRepository.AuditMark markB = marks.get(item.userB);
                CustomerServiceRepository.AuditProfile profileA = profiles.get(item.userA);
                CustomerServiceRepository.AuditProfile profileB = profiles.get(item.userB);
                if (profileA != null && markA != null) {
                    profileA.marked = markA.sharedMarked || markA.marked;
                    profileA.markers = markA.markers == null
                            ? new ArrayList<>()
                            : markA.markers;
                }
                if (profileB != null && markB != null) {
                    profileB.marked = markB.sharedMarked || markB.marked;
                    profileB.markers = markB.markers == null
                            ? new ArrayList<>()
                            : markB.markers;
                }
                // A user's pin is rebuilt from that user's mark whenever the mark is known.
                if (item.pinnedForUserIDs == null) {
                    item.pinnedForUserIDs = new ArrayList<>();
                }
                if (markA != null) {
                    item.pinnedForUserIDs.remove(item.userA);
                }
                if (markB != null) {
                    item.pinnedForUserIDs.remove(item.userB);
                }
                if (markA != null
                        && markA.pinnedConversationIDs != null
                        && markA.pinnedConversationIDs.contains(item.conversationID)
                        && !item.pinnedForUserIDs.contains(item.userA)) {
                    item.pinnedForUserIDs.add(item.userA);
                }
                if (markB != null
                        && markB.pinnedConversationIDs != null
                        && markB.pinnedConversationIDs.contains(item.conversationID)
                        && !item.pinnedForUserIDs.contains(item.userB)) {
                    item.pinnedForUserIDs.add(item.userB);
                }
            }
            applyFilter();
        }

        /**
         * Updates one row's mark; markers and markedByOthers are replaced only when the caller
         * says the snapshot is shared.
         */
        void updateConversationMark(String conversationID, boolean marked,
                                    boolean shared,
                                    List<CustomerServiceRepository.AuditMarker> markers,
                                    boolean markedByOthers) {
            for (CustomerServiceRepository.AuditConversation item : sourceItems) {
                if (!TextUtils.equals(item.conversationID, conversationID)) continue;
                item.marked = marked;
                if (shared) {
                    // Markers are replaced only when the caller supplies them.
                    item.markers = markers == null ? new ArrayList<>() : markers;
                    item.markedByOthers = markedByOthers;
                }
                break;
            }
            applyMarkState();
        }

        /**
         * Rebinds only the friendship badge of rows whose user pair changed.
         */
        void updateFriendships(Set<List<String>> changedPairs) {
            for (int position = 0; position < items.size(); position++) {
                CustomerServiceRepository.AuditConversation item = items.get(position);
                if (changedPairs.contains(AuditFriendshipController.key(
                        item.userA, item.userB))) {
                    notifyItemChanged(position, FRIENDSHIP_PAYLOAD);
                }
            }
        }

        /**
         * Payload-only updates take a short path: card style alone or friendship alone rebinds
         * just that part, while mixed or other payloads fall back to a full bind.
         */
        @Override
        public void onBindViewHolder(AuditHolder holder, int position,
                                     List<Object> payloads) {
            if (!payloads.isEmpty() && payloads.stream()
                    .allMatch(payload -> CARD_STYLE_PAYLOAD.equals(payload))) {
                CustomerServiceRepository.AuditConversation item = items.get(position);
                bindCardStyle(holder, item, profile(item.userA), profile(item.userB));
                return;
            }
            if (!payloads.isEmpty() && payloads.stream()
                    .allMatch(payload -> FRIENDSHIP_PAYLOAD.equals(payload))) {
                CustomerServiceRepository.AuditConversation item = items.get(position);
                holder.friendship.bind(item.userA, item.userB);
                return;
            }
            super.onBindViewHolder(holder, position, payloads);
        }

        /**
         * Recomputes shown rows from sourceItems for the selected group, orders them, diffs
         * against the shown list and restores the scroll position. In "all" away from the top the
         * old order is kept so rows do not jump under the reader; otherwise pinned rows come
         * first, then newest activity, then conversation ID.
         */
        void applyFilter() {
            // A remembered position decides top-ness when present; a list that is scrolling counts
            // as not at the top.
            boolean wasAtTop = list != null && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && (rememberedPosition != null
                    ? rememberedPosition.atTop : !list.canScrollVertically(-1));
            AuditListPosition position = rememberedPosition != null
                    ? rememberedPosition
                    : list != null && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    ? captureListPosition() : null;
            List<CustomerServiceRepository.AuditConversation> oldItems = new ArrayList<>(items);
            List<CustomerServiceRepository.AuditConversation> next = new ArrayList<>();
            AuditGroupStore.Group selected = groupStore == null
                    ? null : groupStore.find(selectedGroupID);
            for (CustomerServiceRepository.AuditConversation item : sourceItems) {
                CustomerServiceRepository.AuditProfile left = profile(item.userA);
                CustomerServiceRepository.AuditProfile right = profile(item.userB);
                // "marked" needs the conversation mark, "marked_users" a marked participant unless
                // the server already filtered, "intercepting" active interception; other-reviewer
                // groups, the ongoing list and "all" take every row; custom groups match by
                // conversation or either user.
                if (TextUtils.equals(selectedGroupID, "marked")) {
                    if (!item.marked) continue;
                } else if (TextUtils.equals(selectedGroupID, "marked_users")) {
                    if (!usesServerUserGroup() && !left.marked && !right.marked) continue;
                } else if ("intercepting".equals(selectedGroupID)) {
                    if (!item.interceptEnabled) continue;
                } else if (!AuditGroupPolicy.isOtherReviewerGroup(selectedGroupID)
                        && !usesOngoingList()
                        && !TextUtils.equals(selectedGroupID, "all")) {
                    boolean matched = selected != null && selected.conversationIDs != null
                            && selected.conversationIDs.contains(item.conversationID);
                    matched |= selected != null && selected.userIDs != null
                            && (selected.userIDs.contains(item.userA)
                            || selected.userIDs.contains(item.userB));
                    if (!matched) continue;
                }
                next.add(item);
            }
            // The old order is kept only in "all", away from the top, and when there is an order
            // to keep.
            boolean preserveOrder = TextUtils.equals(selectedGroupID, "all")
                    && !wasAtTop && (rememberedPosition != null || !oldItems.isEmpty());
            if (preserveOrder && rememberedPosition != null) {
                rememberedPosition.preserveOrder(next, item -> item.conversationID);
            } else if (preserveOrder) {
                AuditStableListOrder.preserve(next, oldItems, item -> item.conversationID);
            } else if (!usesPersonalList() && !usesOngoingList()) {
                // Pinned conversations first, then newest activity.
                next.sort((left, right) -> {
                    boolean leftPinned = left.pinnedForUserIDs != null
                            && !left.pinnedForUserIDs.isEmpty();
                    boolean rightPinned = right.pinnedForUserIDs != null
                            && !right.pinnedForUserIDs.isEmpty();
                    if (leftPinned != rightPinned) return leftPinned ? -1 : 1;
                    int compared = Long.compare(right.lastMessageAt, left.lastMessageAt);
                    return compared == 0 ? left.conversationID.compareTo(right.conversationID)
                            : compared;
                });
            }
            // Fingerprints cover what a row renders, including group name, interception label,
            // unread count and formatted time, so a change in any of them rebinds the row.
            java.util.Map<String, String> previous = contentSnapshots;
            java.util.Map<String, String> nextSnapshots = new java.util.HashMap<>();
            for (CustomerServiceRepository.AuditConversation item : next) {
                nextSnapshots.put(item.conversationID, AuditRowSnapshot.capture(item,
                        profile(item.userA), profile(item.userB),
                        item.latestMessage == null ? null
                                : profile(item.latestMessage.senderUserID),
                        currentReviewerID(), groupName(item),
                        interceptionOwnerLabel(item),
                        MessageAuditInAppCoordinator.getInstance()
                                .unreadFor(item.conversationID),
                        formatTime(item.lastMessageAt)));
            }
            // Move detection is on; updates are dispatched right after items is swapped, so
            // adapter and data stay consistent.
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return oldItems.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return TextUtils.equals(oldItems.get(oldPosition).conversationID,
                            next.get(newPosition).conversationID);
                }
                @Override public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return Objects.equals(
                            previous.get(oldItems.get(oldPosition).conversationID),
                            nextSnapshots.get(next.get(newPosition).conversationID));
                }
            }, true);
            items.clear();
            items.addAll(next);
            contentSnapshots = nextSnapshots;
            result.dispatchUpdatesTo(this);
            queueCardPreviews();
            // A captured position is restored; without one, a list that was at the top is pinned
            // back to the first row.
            if (position != null) restoreListPosition(position);
            else if (wasAtTop && !items.isEmpty()) {
                ((LinearLayoutManager) list.getLayoutManager())
                        .scrollToPositionWithOffset(0, 0);
            }
            renderState();
            scheduleAutoPagination();
        }
        List<String> visibleIDs() {
            List<String> ids = new ArrayList<>();
            for (CustomerServiceRepository.AuditConversation item : items) ids.add(item.conversationID);
            return ids;
        }

        @Override public long getItemId(int position) {
            return items.get(position).conversationID.hashCode();
        }

        @Override public AuditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AuditHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_audit_conversation, parent, false));
        }

        /**
         * Applies compact or full card layout. Compact cards bind the mini conversation with the
         * shared voice player, and opening media from it rechecks preview conditions at tap time.
         * Cached pages bind at once when allowed, and a sync is queued for the rest.
         */
        private void bindCardStyle(AuditHolder holder, CustomerServiceRepository.AuditConversation item,
                CustomerServiceRepository.AuditProfile left,
                CustomerServiceRepository.AuditProfile right) {
            boolean compact = isConversationGroup() && compactPreviews;
            AuditCardStyle.apply(holder.itemView, compact);
            if (compact) {
                holder.mini.bind(item, displayName(left), displayName(right),
                        previewVoices, (conversationID, focus) -> {
                            if (canShowCardPreviews() && previewPages.current()) {
                                AuditMediaGallery.open(requireContext(), conversationID, focus);
                            }
                        });
                if (canShowCardPreviews()) previewPages.bindCached(holder.mini);
                queueCardPreviews();
            } else holder.mini.clear();
        }

        /**
         * Full bind of a row. The presence controller is created lazily on first bind with the
         * view lifecycle.
         */
        @Override public void onBindViewHolder(AuditHolder holder, int position) {
            CustomerServiceRepository.AuditConversation item = items.get(position);
            holder.boundConversationID = item.conversationID;
            CustomerServiceRepository.AuditProfile left = profile(item.userA);
            CustomerServiceRepository.AuditProfile right = profile(item.userB);
            bindCardStyle(holder, item, left, right);
            holder.avatarA.setCircle(true);
            holder.avatarB.setCircle(true);
            holder.avatarA.load(left.faceURL, displayName(left));
            holder.avatarB.load(right.faceURL, displayName(right));
            if (presence == null) {
                presence = new AuditPresenceController(getViewLifecycleOwner());
            }
            presence.bind(holder.avatarA, left.userID, snapshot ->
                    AuditAccountStatusDot.render(holder.onlineA, left, snapshot));
            presence.bind(holder.avatarB, right.userID, snapshot ->
                    AuditAccountStatusDot.render(holder.onlineB, right, snapshot));
            holder.friendship.bind(item.userA, item.userB);
            holder.nameA.setText(profileTitle(left));
            holder.nameB.setText(profileTitle(right));
            holder.idA.setText("ID：" + left.userID);
            holder.idB.setText("ID：" + right.userID);
            String reviewer = currentReviewerID();
            String userMark = AuditMarkerFormatter.markedUsersLabel(
                    left, right, reviewer);
            holder.userMarkBadge.setText(userMark);
            holder.userMarkBadge.setVisibility(TextUtils.isEmpty(userMark)
                    ? View.GONE : View.VISIBLE);
            CharSequence latest = previewFor(item, left);
            // On the ongoing list the first preview line becomes the call status instead of the
            // latest message, and shows a refresh-pending state after a failed read.
            if (usesOngoingList() && item.activeCall != null) {
                String label = "video".equals(item.activeCall.mediaType) ? "视频通话" : "语音通话";
                latest = label + (pagination.failed() ? " · 状态待刷新"
                        : "reconnecting".equals(item.activeCall.status)
                        ? " · 正在恢复连接" : " · 通话中");
            }
            holder.preview.setText(latest);
            holder.preview.setContentDescription(BundledEmojiText.accessibilityDescription(latest));
            holder.previewB.setVisibility(usesOngoingList() ? View.GONE : View.VISIBLE);
            CharSequence peer = previewFor(item, right);
            holder.previewB.setText(peer);
            holder.previewB.setContentDescription(BundledEmojiText.accessibilityDescription(peer));
            String context = AuditContactActivity.label(item.contactActivity);
            // The activity label is appended only for rows without an active call.
            holder.count.setText(item.messageCount + " 条消息"
                    + (!TextUtils.isEmpty(context) && item.activeCall == null
                    ? " · " + context : ""));
            holder.count.setVisibility(usesOngoingList() ? View.GONE : View.VISIBLE);
            holder.time.setText(formatTime(usesOngoingList() && item.activeCall != null
                    ? item.activeCall.connectedAt : item.lastMessageAt));
            boolean pinned = isPinned(item);
            holder.pinnedIcon.setVisibility(pinned ? View.VISIBLE : View.GONE);
            int unread = MessageAuditInAppCoordinator.getInstance().unreadFor(item.conversationID);
            // Counts of 100 or more show as "99+".
            holder.unreadBadge.setText(unread >= 100 ? "99+" : String.valueOf(unread));
            holder.unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // Background priority: intercepted, then no active call, then active call.
            holder.itemView.setBackgroundResource(item.interceptEnabled
                    ? R.drawable.bg_audit_item_intercepted
                    : item.activeCall == null
                    ? R.drawable.bg_audit_item : R.drawable.bg_audit_item_active_call);
            holder.interceptOwner.setText(interceptionOwnerLabel(item));
            holder.interceptOwner.setVisibility(item.interceptEnabled
                    ? View.VISIBLE : View.GONE);
            // Badge priority: the ongoing-list failure state, then an active call with its
            // recording state, then the mark label, and the custom group name when nothing else
            // applies.
            String customerStatus = AuditMarkerFormatter.conversationMarkLabel(
                    item.markers, reviewer, item.marked, item.markedByOthers);
            if (usesOngoingList() && pagination.failed()) customerStatus = "状态待刷新";
            else if (item.activeCall != null) {
                customerStatus = isRecordingStatus(item.activeCall.recordingStatus)
                        ? "通话中 · 录音中" : "通话中";
            }
            String customerGroup = groupName(item);
            if (TextUtils.isEmpty(customerStatus) && !TextUtils.isEmpty(customerGroup)) {
                customerStatus = customerGroup;
            }
            holder.badge.setText(customerStatus);
            holder.badge.setVisibility(TextUtils.isEmpty(customerStatus)
                    ? View.GONE : View.VISIBLE);
            holder.avatarA.setContentDescription("查看" + displayName(left) + "的个人资料");
            holder.avatarB.setContentDescription("查看" + displayName(right) + "的个人资料");
            holder.avatarA.setOnClickListener(view -> openUserProfile(left, right, item));
            holder.avatarB.setOnClickListener(view -> openUserProfile(right, left, item));
            holder.nameA.setContentDescription("查看" + displayName(left) + "的全部审核对话");
            holder.nameB.setContentDescription("查看" + displayName(right) + "的全部审核对话");
            holder.nameA.setOnClickListener(view -> openUserConversations(left));
            holder.nameB.setOnClickListener(view -> openUserConversations(right));
            holder.itemView.findViewById(R.id.auditMedia).setOnClickListener(view ->
                    AuditMediaGallery.open(requireContext(), item.conversationID, null));
            // Opening a row marks its unread events read before starting the transcript.
            holder.itemView.setOnClickListener(view -> {
                MessageAuditInAppCoordinator.getInstance().markRead(item.conversationID);
                startActivity(MessageAuditConversationActivity
                        .createIntent(requireContext(), item, left, right));
            });
            View callPlay = holder.itemView.findViewById(R.id.auditCardCallPlay);
            // Call monitoring is allowed only with the projection current, no revocation or route
            // check, audit enabled and call monitoring granted.
            AuditCardCallPlay.bind(callPlay, item, () -> {
                CustomerServiceRepository.Capabilities capabilities =
                        repository.capabilities.val();
                return !projectionPending && !auditPermissionRevoked
                        && routeGrant == null
                        && repository.auditVisibility.isAuditEnabled()
                        && capabilities != null && capabilities.canAuditMessages()
                        && capabilities.canMonitorAuditCalls();
            }, source -> {
                // The holder may have been recycled for another row before this fires. Monitoring
                // starts only if the holder is still bound to this conversation (a refresh with
                // equal content keeps the holder without rebinding it) and the fragment is
                // resumed and visible.
                int bound = holder.getBindingAdapterPosition();
                if (!isResumed() || !visibleToUser || bound == RecyclerView.NO_POSITION
                        || bound >= items.size()
                        || !items.get(bound).conversationID.equals(item.conversationID)) {
                    return;
                }
                android.content.Intent logicalSource =
                        MessageAuditConversationActivity.createIntent(
                                requireContext(), item, left, right);
                AuditPlaybackCapsuleManager.rememberMonitorSource(source, logicalSource);
                AuditMonitorController.start(source, item.activeCall.startedAt,
                        item.conversationID);
            });
            holder.itemView.setOnLongClickListener(view -> {
                showConversationActions(view, item, left, right);
                return true;
            });
        }

        /**
         * Opens a participant's profile with the conversation context; the personal pin flag is
         * true when the row is pinned for that user.
         */
        private void openUserProfile(CustomerServiceRepository.AuditProfile profile,
                CustomerServiceRepository.AuditProfile peer,
                CustomerServiceRepository.AuditConversation conversation) {
            if (profile == null || TextUtils.isEmpty(profile.userID)) return;
            boolean personalPinned = conversation.pinnedForUserIDs != null
                    && conversation.pinnedForUserIDs.contains(profile.userID);
            startActivity(MessageAuditUserProfileActivity.createIntent(requireContext(), profile,
                    conversation.conversationID, personalPinned,
                    conversation.marked, conversation.userA, conversation.userB)
                    .putExtra("audit_peer_name", displayName(peer)));
        }

        /**
         * Opens all conversations of a user, except the user this fragment is already scoped to.
         */
        private void openUserConversations(CustomerServiceRepository.AuditProfile profile) {
            if (profile == null || TextUtils.isEmpty(profile.userID)) return;
            if (getArguments() != null && TextUtils.equals(
                    getArguments().getString(ARG_USER), profile.userID)) return;
            startActivity(MessageAuditUserConversationsActivity.createIntent(requireContext(),
                    profile.userID, displayName(profile)));
        }

        private String profileTitle(CustomerServiceRepository.AuditProfile profile) {
            return displayName(profile) + (profile.official ? " · 官方" : "");
        }

        /**
         * Case-insensitive match of the recording states shown as recording.
         */
        private boolean isRecordingStatus(String status) {
            String value = status == null ? "" : status.toLowerCase(Locale.ROOT);
            return "active".equals(value) || "starting".equals(value)
                    || "recording".equals(value) || "started".equals(value);
        }

        @Override public int getItemCount() { return items.size(); }

        /**
         * Attach and detach requeue a preview sync so the window follows what is on screen;
         * detaching also releases the holder's preview page.
         */
        @Override public void onViewAttachedToWindow(AuditHolder holder) {
            queueCardPreviews();
        }

        @Override public void onViewDetachedFromWindow(AuditHolder holder) {
            previewPages.detach(holder.mini);
            queueCardPreviews();
        }

        /**
         * Recycled holders clear their mini preview so it cannot show another row's content.
         */
        @Override public void onViewRecycled(AuditHolder holder) {
            holder.mini.clear();
        }
    }
}
