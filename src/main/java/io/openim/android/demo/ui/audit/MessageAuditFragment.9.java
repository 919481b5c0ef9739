package io.openim.android.demo.ui.audit;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicalling.audit.AuditMonitorController;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.im.BundledEmojiText;
import io.openim.android.ouicore.repository.AuditContactActivity;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class MessageAuditFragment extends BaseFragment
        implements MessageAuditRealtimeClient.Listener {
    private boolean auditPermissionRevoked;
    private boolean compactPreviews;
    private AuditGroupStore groupStore;
    private RecyclerView list;
    private AuditPresenceController presence;
    private boolean projectionPending;
    private AuditListPosition rememberedPosition;
    private CustomerServiceRepository.Capabilities routeGrant;
    private boolean visibleToUser;
    private final CustomerServiceRepository repository =
            CustomerServiceRepository.getInstance();
    private final AuditCardPreviewPages previewPages =
            new AuditCardPreviewPages(repository, this::queueCardPreviews,
                    this::retryCardPreviews);
    private final AuditCardVoicePlayback previewVoices =
            new AuditCardVoicePlayback(() -> isResumed() && canShowCardPreviews()
                    && previewPages.current());
    private AuditPaginationPolicy pagination = new AuditPaginationPolicy();
    private String selectedGroupID = "all";

    /**
     * Holds the unfiltered source rows, the filtered rows on screen, and a text snapshot per
     * visible conversation used to detect content changes.
     */
    private final class AuditAdapter extends RecyclerView.Adapter<AuditHolder> {
        private final List<CustomerServiceRepository.AuditConversation> sourceItems = new ArrayList<>();
        private final List<CustomerServiceRepository.AuditConversation> items = new ArrayList<>();
        private java.util.Map<String, String> contentSnapshots = new java.util.HashMap<>();

        void applyFilter() {
            // The list counts as "at top" only while scrolling is idle. A remembered position
            // overrides the live canScrollVertically check, so a list that is still restoring
            // keeps its earlier answer.
            boolean wasAtTop = list != null && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    && (rememberedPosition != null
                    ? rememberedPosition.atTop : !list.canScrollVertically(-1));
            AuditListPosition position = rememberedPosition != null
                    ? rememberedPosition
                    : list != null && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                    ? captureListPosition() : null;
            // Both the old rows and their snapshots are copied before items and contentSnapshots
            // are replaced, because the DiffUtil callback reads them after items.clear() has run.
            List<CustomerServiceRepository.AuditConversation> oldItems = new ArrayList<>(items);
            List<CustomerServiceRepository.AuditConversation> next = new ArrayList<>();
            AuditGroupStore.Group selected = groupStore == null
                    ? null : groupStore.find(selectedGroupID);
            for (CustomerServiceRepository.AuditConversation item : sourceItems) {
                CustomerServiceRepository.AuditProfile left = profile(item.userA);
                CustomerServiceRepository.AuditProfile right = profile(item.userB);
                if (TextUtils.equals(selectedGroupID, "marked")) {
                    if (!item.marked) continue;
                } else if (TextUtils.equals(selectedGroupID, "marked_users")) {
                    // When the server supplies the user group, it has already filtered the rows,
                    // so no row is dropped here.
                    if (!usesServerUserGroup() && !left.marked && !right.marked) continue;
                } else if ("intercepting".equals(selectedGroupID)) {
                    if (!item.interceptEnabled) continue;
                } else if (!AuditGroupPolicy.isOtherReviewerGroup(selectedGroupID)
                        && !usesOngoingList()
                        && !TextUtils.equals(selectedGroupID, "all")) {
                    // A row matches a custom group if its conversation is listed, or if either
                    // participant is listed. When the selected group cannot be found, every row is
                    // dropped.
                    boolean matched = selected != null && selected.conversationIDs != null
                            && selected.conversationIDs.contains(item.conversationID);
                    matched |= selected != null && selected.userIDs != null
                            && (selected.userIDs.contains(item.userA)
                            || selected.userIDs.contains(item.userB));
                    if (!matched) continue;
                }
                next.add(item);
            }
            // On the "all" tab, once the user has scrolled away from the top, the existing order
            // is kept so rows do not jump under the finger. New data is re-sorted only when the
            // list is at the top or the tab is filtered.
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
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return oldItems.size(); }
                @Override public int getNewListSize() { return next.size(); }
                @Override public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return TextUtils.equals(oldItems.get(oldPosition).conversationID,
                            next.get(newPosition).conversationID);
                }
                // Rows count as unchanged only when their captured snapshot strings are equal. The
                // snapshot covers names, reviewer, group, interception owner, unread count and
                // formatted time, so a change in any of these rebinds the row.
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
            // A saved position wins over jumping to the top. The cast assumes the list uses a
            // LinearLayoutManager.
            if (position != null) restoreListPosition(position);
            else if (wasAtTop && !items.isEmpty()) {
                ((LinearLayoutManager) list.getLayoutManager())
                        .scrollToPositionWithOffset(0, 0);
            }
            renderState();
            scheduleAutoPagination();
        }
        /**
         * The IDs are returned in on-screen order.
         */
        List<String> visibleIDs() {
            List<String> ids = new ArrayList<>();
            for (CustomerServiceRepository.AuditConversation item : items) ids.add(item.conversationID);
            return ids;
        }

        /**
         * The ID is derived from conversationID so it follows the conversation across reorders.
         */
        @Override public long getItemId(int position) {
            return items.get(position).conversationID.hashCode();
        }

        @Override public AuditHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new AuditHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_message_audit_conversation, parent, false));
        }

        private void bindCardStyle(AuditHolder holder, CustomerServiceRepository.AuditConversation item,
                CustomerServiceRepository.AuditProfile left,
                CustomerServiceRepository.AuditProfile right) {
            // Compact previews are used only in a conversation group with compactPreviews on.
            // Otherwise the mini preview is cleared so a recycled holder shows nothing stale.
            boolean compact = isConversationGroup() && compactPreviews;
            AuditCardStyle.apply(holder.itemView, compact);
            if (compact) {
                holder.mini.bind(item, displayName(left), displayName(right),
                        previewVoices, (conversationID, focus) -> {
                            // These conditions are checked again at click time, because previews
                            // may have been disabled or the page changed since binding.
                            if (canShowCardPreviews() && previewPages.current()) {
                                AuditMediaGallery.open(requireContext(), conversationID, focus);
                            }
                        });
                if (canShowCardPreviews()) previewPages.bindCached(holder.mini);
                queueCardPreviews();
            } else holder.mini.clear();
        }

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
            // Created lazily on first bind, because getViewLifecycleOwner() only exists once the
            // view has been created.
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
            if (usesOngoingList() && item.activeCall != null) {
                String label = "video".equals(item.activeCall.mediaType) ? "视频通话" : "语音通话";
                // On the ongoing list the first preview becomes a call label. A failed refresh
                // marks it stale rather than showing possibly outdated call state.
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
            // Contact context is appended only while no call is active.
            holder.count.setText(item.messageCount + " 条消息"
                    + (!TextUtils.isEmpty(context) && item.activeCall == null
                    ? " · " + context : ""));
            holder.count.setVisibility(usesOngoingList() ? View.GONE : View.VISIBLE);
            // Ongoing calls show the connection time instead of the last message time.
            holder.time.setText(formatTime(usesOngoingList() && item.activeCall != null
                    ? item.activeCall.connectedAt : item.lastMessageAt));
            boolean pinned = isPinned(item);
            holder.pinnedIcon.setVisibility(pinned ? View.VISIBLE : View.GONE);
            int unread = MessageAuditInAppCoordinator.getInstance().unreadFor(item.conversationID);
            // Counts of 100 or more show "99+", so 99 shows "99" and 100 shows "99+". Zero hides
            // the badge.
            holder.unreadBadge.setText(unread >= 100 ? "99+" : String.valueOf(unread));
            holder.unreadBadge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // Interception outranks an active call when choosing the background.
            holder.itemView.setBackgroundResource(item.interceptEnabled
                    ? R.drawable.bg_audit_item_intercepted
                    : item.activeCall == null
                    ? R.drawable.bg_audit_item : R.drawable.bg_audit_item_active_call);
            holder.interceptOwner.setText(interceptionOwnerLabel(item));
            holder.interceptOwner.setVisibility(item.interceptEnabled
                    ? View.VISIBLE : View.GONE);
            String customerStatus = AuditMarkerFormatter.conversationMarkLabel(
                    item.markers, reviewer, item.marked, item.markedByOthers);
            // Status precedence: a failed refresh on the ongoing list first, then an active call,
            // then the marker label. The group name is shown only when all of these are empty.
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
            holder.itemView.setOnClickListener(view -> {
                MessageAuditInAppCoordinator.getInstance().markRead(item.conversationID);
                startActivity(MessageAuditConversationActivity
                        .createIntent(requireContext(), item, left, right));
            });
            View callPlay = holder.itemView.findViewById(R.id.auditCardCallPlay);
            AuditCardCallPlay.bind(callPlay, item, () -> {
                CustomerServiceRepository.Capabilities capabilities =
                        repository.capabilities.val();
                // Every condition must hold for call playback. In particular, no projection may be
                // pending, permission must not be revoked, no route grant may be outstanding, and
                // both message audit and call monitoring capabilities must be present.
                return !projectionPending && !auditPermissionRevoked
                        && routeGrant == null
                        && repository.auditVisibility.isAuditEnabled()
                        && capabilities != null && capabilities.canAuditMessages()
                        && capabilities.canMonitorAuditCalls();
            }, source -> {
                // The holder may have been recycled for another row before this fires. Monitoring
                // starts only if the holder is still bound to this exact item instance and the
                // fragment is resumed and visible.
                int bound = holder.getBindingAdapterPosition();
                if (!isResumed() || !visibleToUser || bound == RecyclerView.NO_POSITION
                        || bound >= items.size() || items.get(bound) != item) {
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

        private void openUserProfile(CustomerServiceRepository.AuditProfile profile,
                CustomerServiceRepository.AuditProfile peer,
                CustomerServiceRepository.AuditConversation conversation) {
            if (profile == null || TextUtils.isEmpty(profile.userID)) return;
            // The profile is marked pinned only if this particular user pinned the conversation,
            // not just any participant.
            boolean personalPinned = conversation.pinnedForUserIDs != null
                    && conversation.pinnedForUserIDs.contains(profile.userID);
            startActivity(MessageAuditUserProfileActivity.createIntent(requireContext(), profile,
                    conversation.conversationID, personalPinned,
                    conversation.marked, conversation.userA, conversation.userB)
                    .putExtra("audit_peer_name", displayName(peer)));
        }

        private void openUserConversations(CustomerServiceRepository.AuditProfile profile) {
            if (profile == null || TextUtils.isEmpty(profile.userID)) return;
            // Opening the list of the user this screen is already filtered to is skipped.
            if (getArguments() != null && TextUtils.equals(
                    getArguments().getString("filter_user_id"), profile.userID)) return;
            startActivity(MessageAuditUserConversationsActivity.createIntent(requireContext(),
                    profile.userID, displayName(profile)));
        }

        private String profileTitle(CustomerServiceRepository.AuditProfile profile) {
            return displayName(profile) + (profile.official ? " · 官方" : "");
        }

        private boolean isRecordingStatus(String status) {
            // The comparison ignores case, and a null status counts as not recording.
            String value = status == null ? "" : status.toLowerCase(Locale.ROOT);
            return "active".equals(value) || "starting".equals(value)
                    || "recording".equals(value) || "started".equals(value);
        }

        @Override public int getItemCount() { return items.size(); }

        @Override public void onViewAttachedToWindow(AuditHolder holder) {
            queueCardPreviews();
        }

        /**
         * Detaching releases the mini preview from the page loader and requeues loading for the
         * rows still on screen.
         */
        @Override public void onViewDetachedFromWindow(AuditHolder holder) {
            previewPages.detach(holder.mini);
            queueCardPreviews();
        }

        @Override public void onViewRecycled(AuditHolder holder) {
            holder.mini.clear();
        }
    }
}
