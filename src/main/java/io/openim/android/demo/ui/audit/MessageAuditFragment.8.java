package io.openim.android.demo.ui.audit;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.im.BundledEmojiText;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.widget.AvatarImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MessageAuditFragment extends BaseFragment
        implements MessageAuditRealtimeClient.Listener {
    private boolean conversationsSyncing;
    private RecyclerView list;
    private boolean loadingPage;
    private CustomerServiceRepository.Capabilities routeGrant;
    private String selectedQueue;
    private boolean streamRecoveryPending;
    private boolean supportsCardStyle;
    private TextView syncStatus;
    private boolean targetedSyncing;
    private boolean visibleToUser;

    private final AuditReadRecovery readRecovery = new AuditReadRecovery();
    private final Handler recoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no notice timer is running.
     */
    private long syncNoticeSince = -1L;
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending render.
     */
    private final Runnable delayedSyncNotice = this::renderSyncStatus;
    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    private final AuditOperatorNameResolver operatorNames =
            AuditOperatorNameResolver.getInstance();
    private final AuditAdapter adapter = new AuditAdapter();
    private final Map<String, CustomerServiceRepository.AuditProfile> profiles = new HashMap<>();
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    private MessageAuditRealtimeClient.State realtimeState = MessageAuditRealtimeClient.State.STOPPED;

    /**
     * Re-evaluates the sync notice from current state and cancels any queued delayed render first,
     * so at most one delayed render is ever pending. For example, if syncing began at 1000 ms and
     * now is 1300 ms, the notice stays hidden and a re-render is posted 500 ms later.
     */
    private void renderSyncStatus() {
        recoveryHandler.removeCallbacks(delayedSyncNotice);
        if (syncStatus == null) return;
        // A recovery prompt is shown only for a persistent read failure while rows are on screen
        // and no page load or targeted sync is running.
        boolean recovery = readRecovery.persistent()
                && adapter.getItemCount() > 0
                && !loadingPage
                && !targetedSyncing;
        // The retry listener is cleared on every render so a plain sync notice never keeps a tap
        // handler from an earlier recovery prompt.
        syncStatus.setOnClickListener(null);
        syncStatus.setClickable(false);
        boolean workspaceSync = routeGrant != null
                || readRecovery.recovering()
                || conversationsSyncing;
        boolean realtimeRecoveryStatus =
                realtimeState == MessageAuditRealtimeClient.State.CONNECTING
                        || realtimeState == MessageAuditRealtimeClient.State.RETRYING
                        || streamRecoveryPending;
        // Hiding also resets the start time, so the next sync waits a fresh 800 ms before the
        // notice shows.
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
        // Text precedence: the recovery prompt comes first. The realtime text shows when realtime
        // is recovering and either no workspace sync is running or read recovery is active.
        // Otherwise the workspace text shows.
        syncStatus.setText(recovery
                ? listRecoveryText()
                : realtimeRecoveryStatus && (!workspaceSync || readRecovery.recovering())
                ? "正在恢复实时同步…"
                : "正在同步工作区…");
        // Tap-to-retry is offered only while retries are not rate limited.
        if (recovery && !readRecovery.rateLimited()) {
            syncStatus.setOnClickListener(view -> retryVisibleFailure());
        }
        syncStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Unknown users get a temporary profile that is not cached. A null ID becomes an empty string
     * and also serves as the nickname.
     */
    private CustomerServiceRepository.AuditProfile profile(String userID) {
        CustomerServiceRepository.AuditProfile profile = profiles.get(userID);
        if (profile != null) return profile;
        profile = new CustomerServiceRepository.AuditProfile();
        profile.userID = userID == null ? "" : userID;
        profile.nickname = profile.userID;
        return profile;
    }

    /**
     * An empty nickname falls back to the user ID, and a null profile gets a fixed label.
     */
    private static String displayName(CustomerServiceRepository.AuditProfile profile) {
        if (profile == null) return "未知用户";
        return TextUtils.isEmpty(profile.nickname) ? profile.userID : profile.nickname;
    }

    /**
     * Non-positive times render as empty. Times on today's date in the default time zone show as
     * HH:mm, and other times as MM/dd.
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
     * Returns an empty string rather than null when no login certificate or token exists.
     */
    private String currentReviewerToken() {
        return BaseApp.inst().loginCertificate != null
                && BaseApp.inst().loginCertificate.chatToken != null
                ? BaseApp.inst().loginCertificate.chatToken
                : "";
    }

    /**
     * Returns an empty string rather than null when no login certificate or user ID exists.
     */
    private String currentReviewerID() {
        return BaseApp.inst().loginCertificate != null
                && BaseApp.inst().loginCertificate.userID != null
                ? BaseApp.inst().loginCertificate.userID
                : "";
    }

    /**
     * Collects distinct non-empty owner IDs in first-seen order. The refresh callback runs only
     * while the fragment is attached and the list exists.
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
        // A missing conversation or rule gives an empty owner ID.
        if (conversation == null || conversation.interceptRule == null) return "";
        CustomerServiceRepository.AuditInterceptRule rule = conversation.interceptRule;
        // With a fixed audit owner only ownerUserID counts; otherwise fall back to enabledBy.
        CustomerServiceRepository.Capabilities state = repository.capabilities.val();
        // With a fixed owner, an empty ownerUserID yields an empty ID rather than enabledBy.
        if (state != null && state.supportsFixedAuditOwner()) {
            return value(rule.ownerUserID);
        }
        return TextUtils.isEmpty(rule.ownerUserID)
                ? value(rule.enabledBy)
                : value(rule.ownerUserID);
    }

    private String interceptionOwnerLabel(
            CustomerServiceRepository.AuditConversation conversation) {
        String ownerID = interceptionOwnerID(conversation);
        return operatorNames.displayName(ownerID) + "已开启拦截";
    }

    /**
     * Rounds to the nearest pixel, for example 12 dp at density 2.75 gives 33 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Rows are grouped as cards only when supported and no queue is selected.
     */
    private boolean isConversationGroup() {
        return supportsCardStyle && selectedQueue == null;
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static final class ListSnapshot {
        AuditListPosition position;
        AuditPaginationPolicy pagination;
        List<CustomerServiceRepository.AuditConversation> rows;
        CustomerServiceRepository.AuditCursor cursor;
        Map<String, CustomerServiceRepository.AuditProfile> profiles;
        boolean hasMore;
        boolean needsRefresh;
    }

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

    private final class AuditAdapter extends RecyclerView.Adapter<AuditHolder> {
        private static final String FRIENDSHIP_PAYLOAD = "audit.friendship";
        private final List<CustomerServiceRepository.AuditConversation> sourceItems =
                new ArrayList<>();
        private final List<CustomerServiceRepository.AuditConversation> items =
                new ArrayList<>();
        private Map<String, String> contentSnapshots = new HashMap<>();
        private final Map<String, String> conversationGroups = new HashMap<>();
        private final Map<String, String> userGroups = new HashMap<>();

        /**
         * Stable IDs are enabled before the adapter can be attached, which RecyclerView requires.
         */
        AuditAdapter() {
            setHasStableIds(true);
        }

        /**
         * Rebuilds both lookups from scratch. When an ID appears in several groups, the earliest
         * group wins. Null ID lists are skipped.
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
         * The conversation's own group wins over userA's group, which wins over userB's. An empty
         * string means ungrouped.
         */
        String groupName(CustomerServiceRepository.AuditConversation item) {
            String name = conversationGroups.get(item.conversationID);
            if (name == null) name = userGroups.get(item.userA);
            if (name == null) name = userGroups.get(item.userB);
            return name == null ? "" : name;
        }

        /**
         * A missing message and a message without text get different placeholders. Both are
         * prefixed with the actor's display name.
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
         * Reports whether the page's last row, matched by both lastMessageAt and conversationID,
         * is already held. A null or empty page, or a null last row, gives false.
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
         * Merges rows by conversationID: a known ID is replaced in place and keeps its position,
         * and a new ID is appended. Within one batch a repeated ID ends as its last copy. Null
         * rows and rows without an ID are dropped. Mark state and filtering are reapplied even for
         * empty input, so a replace with no data clears the list.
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
         * Returns distinct userA IDs of the given conversations, in list order. userB is not
         * included.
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
         * Copies marks into cached profiles and rebuilds per-user pins. The marked flag is set
         * when either the shared or the personal flag is set, and null markers become an empty
         * list. A user with no known mark keeps their existing pin state.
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
                // Removing before re-adding lets an unpin in the mark take effect.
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
         * Updates only the first row with this ID. When shared is false, the markers and
         * markedByOthers fields are left untouched.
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
         * Only rows in the displayed list are notified, and each gets the friendship payload, so
         * only the badge is rebound.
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
         * A partial rebind happens only when every payload is of one known kind. Mixed or unknown
         * payloads fall through to a full bind.
         */
        @Override
        public void onBindViewHolder(AuditHolder holder, int position,
                                     List<Object> payloads) {
            if (!payloads.isEmpty() && payloads.stream()
                    .allMatch(payload -> "cardStyle".equals(payload))) {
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
    }

}
