package io.openim.android.demo.ui.audit;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.entity.AuditNotificationPreference;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.widget.CommonDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Audit workspace list with group and queue tabs. Mark and pin edits made from the
 * per-conversation popup menu are limited to one in-flight request of each kind across all
 * conversations.
 */
public final class MessageAuditFragment extends BaseFragment implements MessageAuditRealtimeClient.Listener {
    @NonNull
    private final CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
    @NonNull
    private final AuditAdapter adapter = new AuditAdapter();
    @NonNull
    private final Map<String, CustomerServiceRepository.AuditMark> marks = new HashMap<>();
    private RecyclerView list;
    private TextView empty;
    private LinearLayout groupStrip;
    /**
     * Slot where groupChip places the next chip. Each call advances it by one, so chips end up in
     * call order from whatever value it holds when a render pass starts.
     */
    private int groupRenderPosition;
    @NonNull
    private String selectedGroupID = "all";
    @Nullable
    private String selectedQueue;
    private AuditGroupStore groupStore;
    private PopupWindow conversationActions;
    private String markMutationConversationID = "";
    /**
     * An empty string means no pin request is in flight. Otherwise it holds the conversation whose
     * pins are being saved.
     */
    private String pinMutationConversationID = "";

    private void addGroupTab(String key, String name, boolean deletable) {
        addGroupTab(key, name, deletable, 0);
    }

    private void addGroupTab(String key, String name, boolean deletable, int unread) {
        TextView view = groupChip(key);
        view.setText(AuditUnreadBadgeSpan.label(name, unread, getResources().getDisplayMetrics().density));
        view.setContentDescription(name + (unread > 0 ? "，" + unread + "条未读" : ""));
        // An active queue takes precedence over the group selection when deciding which chip is
        // highlighted.
        String selected = selectedQueue != null ? selectedQueue : selectedGroupID;
        boolean isSelected = TextUtils.equals(selected, key);
        // Only write the selected state when it changes, since chips are reused across renders.
        if (view.isSelected() != isSelected) {
            view.setSelected(isSelected);
        }
        view.setOnClickListener(ignored -> {
            takeWorkspaceControl();
            // These two keys are queues rather than groups and go through the queue selection
            // path.
            if ("account_appeals".equals(key) || "user_feedback".equals(key)) {
                selectQueue(key);
            } else {
                selectGroup(key);
            }
        });
        if (deletable) {
            view.setOnLongClickListener(ignored -> {
                confirmDeleteGroup(key, name);
                return true;
            });
        }
    }

    /**
     * Reuses the chip tagged with this key if one exists and moves it to the current render slot.
     * Otherwise it inflates and inserts a new chip there.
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
            // A null group means the name was rejected. The error is shown and the dialog stays
            // open.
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
        // The width is set once the dialog is showing. It is 88% of the screen width, for example
        // 1080 px gives 950 px.
        dialog.setOnShowListener(ignored -> {
            Window shownWindow = dialog.getWindow();
            if (shownWindow != null) {
                shownWindow.setLayout((int) (getResources().getDisplayMetrics().widthPixels * .88f),
                        WindowManager.LayoutParams.WRAP_CONTENT);
            }
        });
        dialog.show();
    }

    private void confirmDeleteGroup(String key, String name) {
        CommonDialog dialog = new CommonDialog(requireContext()).atShow();
        dialog.getMainView().tips.setText("删除分组“" + name + "”？分组内会话只会移出分组，不会取消标记。");
        dialog.getMainView().cancel.setOnClickListener(v -> dialog.dismiss());
        dialog.getMainView().confirm.setText("删除");
        dialog.getMainView().confirm.setOnClickListener(v -> {
            dialog.dismiss();
            if (groupStore.delete(key)) {
                // If the deleted group was selected, fall back to "all" so the selection does not
                // point at a group that no longer exists.
                if (TextUtils.equals(selectedGroupID, key)) {
                    selectGroup("all");
                }
                renderGroupTabs();
                toast("分组已删除");
            }
        });
    }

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
        // While any mark request is pending, the action is dimmed and disabled for every
        // conversation, not just the one being saved.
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
        conversationActions = actionWindow;
        // Clear the field only if it still refers to this popup, so dismissing an older popup
        // cannot drop a newer one.
        actionWindow.setOnDismissListener(() -> {
            if (conversationActions == actionWindow) {
                conversationActions = null;
            }
        });
        TextView notificationAction = menuView.findViewById(R.id.notificationAction);
        notificationAction.setVisibility(marked && capabilities != null
                && capabilities.canManageAuditNotifications() ? View.VISIBLE : View.GONE);
        // Stays disabled until the current preference has loaded, because the toggle target is
        // derived from it.
        notificationAction.setEnabled(false);
        if (marked && capabilities != null && capabilities.canManageAuditNotifications()) {
            // Session, visibility generation and endpoint are captured now. The click handler
            // compares them so it does not act on a preference read under different conditions.
            CustomerServiceRepository.AuditSession session = repository.captureAuditSession();
            long preferenceGeneration = repository.auditVisibility.generation();
            String preferenceEndpoint = Constants.getChatTokenUrl();
            repository.getAuditNotificationPreference(session,
                    conversation.conversationID, conversation.userA, conversation.userB,
                    new CustomerServiceRepository.Callback<AuditNotificationPreference>() {
                        @Override
                        public void onSuccess(AuditNotificationPreference value) {
                            // Ignore results that arrive after this popup was dismissed or
                            // replaced.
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
                                // The new value is the opposite of what was read when the menu
                                // opened, not of a fresh read.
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
                                                // On 1004 the audit visibility is invalidated and
                                                // capabilities are refreshed instead of showing a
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
                            // These codes invalidate visibility and close the menu. Any other
                            // error only disables the item in place.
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
        // Measure at natural size before showing, so the position can be computed from the menu's
        // real width and height.
        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int menuWidth = menuView.getMeasuredWidth();
        int menuHeight = menuView.getMeasuredHeight();
        int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        Rect visibleFrame = new Rect();
        anchor.getWindowVisibleDisplayFrame(visibleFrame);
        // Center the menu under the anchor, then clamp it to the visible frame with a 12 dp
        // margin. For example, an anchor at x=100 with width 200 and a 300 px menu gives
        // 100+100-150=50. If the menu is wider than the frame, minimumX wins.
        int requestedX = anchorLocation[0] + anchor.getWidth() / 2 - menuWidth / 2;
        int minimumX = visibleFrame.left + dp(12);
        int maximumX = visibleFrame.right - menuWidth - dp(12);
        int x = Math.max(minimumX, Math.min(requestedX, maximumX));
        int belowY = anchorLocation[1] + anchor.getHeight() + dp(6);
        int aboveY = anchorLocation[1] - menuHeight - dp(6);
        // Place the menu 6 dp below the anchor. If that would run past the visible bottom, place
        // it above the anchor instead, but no higher than 8 dp below the frame top.
        int y = belowY + menuHeight > visibleFrame.bottom
                ? Math.max(visibleFrame.top + dp(8), aboveY)
                : belowY;
        actionWindow.showAtLocation(anchor, Gravity.TOP | Gravity.START, x, y);
        // The starting scale and alpha are applied after showAtLocation, so the popup animates in
        // from 94% size.
        menuView.setAlpha(0f);
        menuView.setScaleX(.94f);
        menuView.setScaleY(.94f);
        menuView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(140).start();
    }

    private void toggleConversationMark(CustomerServiceRepository.AuditConversation conversation) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)) {
            return;
        }
        if (!TextUtils.isEmpty(markMutationConversationID)) {
            toast("正在保存标记，请稍候");
            return;
        }
        boolean target = !conversation.marked;
        // Acts as the single-flight lock. It is cleared in both callbacks before the isAdded
        // check, so a detached fragment cannot leave it set.
        markMutationConversationID = conversation.conversationID;
        repository.setAuditConversationMark(conversation.conversationID, conversation.userA, conversation.userB,
                target, new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationMarkResult>() {
                    @Override
                    public void onSuccess(CustomerServiceRepository.AuditConversationMarkResult result) {
                        markMutationConversationID = "";
                        if (!isAdded() || list == null) {
                            return;
                        }
                        // A null result falls back to the requested state.
                        boolean marked = result == null ? target : result.marked;
                        adapter.updateConversationMark(conversation.conversationID, marked,
                                result != null && result.markerSnapshotProvided,
                                result == null ? null : result.markers,
                                result != null && result.markedByOthers);
                        renderGroupTabs();
                        toast(marked ? "已标记该对话" : "已取消对话标记");
                        // Without a server marker snapshot, the local marker data is incomplete,
                        // so the list is reloaded.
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
                        // Reload so the list reflects the server state after the failed change.
                        refreshConversations();
                        toast(TextUtils.isEmpty(errorMessage) ? "标记操作失败，请稍后重试" : errorMessage);
                    }
                });
    }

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
            // Pinning needs a marked user to pin under. Only one user is pinned, preferring userA.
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
     * Sends one request per user in sequence. Each success recurses with the next index. The first
     * failure stops the chain, and users already updated keep their new local pin state until
     * refresh reloads.
     */
    private void submitConversationPins(CustomerServiceRepository.AuditConversation conversation,
                                        List<String> targetUserIDs, boolean pinned, int index) {
        // The lock is taken only on the first step, so the recursive calls keep it held.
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
     * Creates a marked entry when the user has none. The id is removed before being re-added, so
     * it never appears twice and a re-pin moves it to the end.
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

    private String markedUserForPin(CustomerServiceRepository.AuditConversation conversation) {
        if (isOwnedMark(marks.get(conversation.userA))) {
            return conversation.userA;
        }
        if (isOwnedMark(marks.get(conversation.userB))) {
            return conversation.userB;
        }
        // When shared marks can be read, the mark map is authoritative, so profile flags are not
        // used as a fallback.
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        boolean authoritative = capabilities != null && capabilities.canReadSharedAuditMarks();
        if (!authoritative && profile(conversation.userA).marked) {
            return conversation.userA;
        }
        if (!authoritative && profile(conversation.userB).marked) {
            return conversation.userB;
        }
        // An empty string means neither user qualifies, and the caller refuses to pin.
        return "";
    }

    private boolean isOwnedMark(CustomerServiceRepository.AuditMark mark) {
        if (mark == null) {
            return false;
        }
        CustomerServiceRepository.Capabilities capabilities = repository.capabilities.val();
        // With shared marks readable, only marks made by this user count. Otherwise any mark
        // counts.
        return capabilities != null && capabilities.canReadSharedAuditMarks()
                ? mark.markedByMe : mark.marked;
    }

    private boolean isPinned(CustomerServiceRepository.AuditConversation conversation) {
        // A conversation counts as pinned if it is pinned for at least one user.
        return conversation.pinnedForUserIDs != null && !conversation.pinnedForUserIDs.isEmpty();
    }
}
