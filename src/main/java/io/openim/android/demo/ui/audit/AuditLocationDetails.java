package io.openim.android.demo.ui.audit;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.repository.AuditAttachmentContent;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.widget.AvatarImage;

import java.util.Map;

/** Renders the live-location card and its sharing-record sheet. */
final class AuditLocationDetails {

    interface MapAction {
        void open(CustomerServiceRepository.AuditLocationParticipant participant, String name);
    }

    /**
     * Clears the card first so rebinding does not stack views. profiles must be non-null. A
     * missing profile or blank nickname falls back to the userID.
     */
    static void bindCard(
        AttachmentCardView card, CustomerServiceRepository.AuditLiveLocation location,
        Map<String, CustomerServiceRepository.AuditProfile> profiles) {
        card.removeAllViews();
        Context context = card.getContext();
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(12), dp(12), dp(12));
        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.surface_card));
        background.setCornerRadius(dp(14));
        background.setStroke(1, ContextCompat.getColor(context, R.color.surface_outline));
        content.setBackground(background);
        content.addView(text(context, "实时位置 · " + AuditAttachmentContent.state(location.state), 15, true));
        // A null participant list and null entries are skipped.
        if (location.participants != null) {
            for (CustomerServiceRepository.AuditLocationParticipant participant : location.participants) {
                if (participant == null) continue;
                CustomerServiceRepository.AuditProfile profile = profiles.get(participant.userID);
                String name = profile == null || AuditAttachmentContent.text(profile.nickname).isEmpty()
                    ? participant.userID : profile.nickname;
                LinearLayout row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(8), 0, 0);
                AvatarImage avatar = new AvatarImage(context);
                // With no profile, the avatar gets an empty URL and is drawn from the name.
                avatar.load(profile == null ? "" : profile.faceURL, name);
                row.addView(avatar, new LinearLayout.LayoutParams(dp(26), dp(26)));
                TextView nickname = text(context, name, 13, false);
                nickname.setSingleLine();
                nickname.setEllipsize(TextUtils.TruncateAt.END);
                nickname.setPadding(dp(7), 0, dp(5), 0);
                // Zero width with weight 1 gives the nickname the remaining space, so the state
                // text keeps its width and a long name is ellipsized.
                row.addView(nickname, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(text(context, AuditAttachmentContent.state(participant.state), 11, false));
                content.addView(row);
            }
        }
        TextView action = text(context, "查看共享记录 ›", 12, false);
        action.setPadding(0, dp(8), 0, 0);
        content.addView(action);
        card.addView(content, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Bottom sheet with one row per participant, showing the address and a map action.
     */
    static void show(
        Activity activity,
        CustomerServiceRepository.AuditLiveLocation location,
        Map<String, CustomerServiceRepository.AuditProfile> profiles,
        MapAction openMap) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(20), dp(20), dp(20), dp(24));
        page.addView(text(activity, "实时位置共享记录 · " + AuditAttachmentContent.state(location.state), 18, true));
        page.addView(text(activity, "查看各方最后上报的位置", 12, false));
        if (location.participants != null) {
            for (CustomerServiceRepository.AuditLocationParticipant participant : location.participants) {
                if (participant == null) continue;
                CustomerServiceRepository.AuditProfile profile = profiles.get(participant.userID);
                String name = profile == null || AuditAttachmentContent.text(profile.nickname).isEmpty()
                    ? participant.userID : profile.nickname;
                LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, dp(18), 0, dp(6));
                AvatarImage avatar = new AvatarImage(activity);
                avatar.load(profile == null ? "" : profile.faceURL, name);
                row.addView(avatar, new LinearLayout.LayoutParams(dp(36), dp(36)));
                TextView nickname = text(activity, name, 15, true);
                nickname.setMaxLines(2);
                nickname.setPadding(dp(10), 0, dp(8), 0);
                row.addView(nickname, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(text(activity, AuditAttachmentContent.state(participant.state), 12, false));
                page.addView(row);
                // The second label is used as the full address. When it is empty, a placeholder is
                // shown with no copy action.
                String fullAddress = AuditAttachmentContent.labels("", participant.address)[1];
                TextView address = text(activity, fullAddress.isEmpty() ? "详细地址暂无" : fullAddress, 14, false);
                address.setPadding(0, dp(8), 0, dp(8));
                page.addView(address);
                if (!fullAddress.isEmpty()) {
                    address.setOnClickListener(ignored -> {
                        ClipboardManager manager = (ClipboardManager) activity.getSystemService(
                            Activity.CLIPBOARD_SERVICE);
                        if (manager != null) {
                            manager.setPrimaryClip(ClipData.newPlainText("地址", fullAddress));
                            Toast.makeText(activity, "地址已复制", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                // The map action is active only when coordinate() accepts the pair. Otherwise a
                // non-clickable notice is shown.
                boolean hasCoordinate = AuditAttachmentContent.coordinate(
                    participant.latitude, participant.longitude);
                TextView map = text(activity, hasCoordinate ? "查看位置 ›" : "暂无有效坐标", 14, false);
                map.setPadding(0, dp(12), 0, dp(12));
                map.setGravity(Gravity.END);
                if (hasCoordinate) {
                    map.setTextColor(0xFF0070F8);
                    map.setOnClickListener(ignored -> openMap.open(participant, name));
                }
                page.addView(map);
            }
        }
        // A placeholder appears for a null or empty participant list.
        if (location.participants == null || location.participants.isEmpty()) {
            page.addView(text(activity, "暂无参与者位置记录", 14, false));
        }

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(page);
        dialog.setContentView(scrollView);
        dialog.show();
        // Measured after show(), when the scroll view is attached, using at most the screen width
        // and unbounded height.
        page.measure(View.MeasureSpec.makeMeasureSpec(
            activity.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Scroll height is capped at 70% of the screen. For example, 2400px gives 1680px, and a
        // shorter page keeps its own height.
        int maximumTouchHeight = (int) (
            activity.getResources().getDisplayMetrics().heightPixels * 0.7);
        scrollView.getLayoutParams().height = Math.min(page.getMeasuredHeight(), maximumTouchHeight);
        scrollView.requestLayout();
    }

    /**
     * The size is in sp, the default unit of setTextSize.
     */
    private static TextView text(Context context, String value, int size, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(ContextCompat.getColor(context, R.color.txt_black));
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        return view;
    }

    private static int dp(int value) { return Common.dp2px(value); }
}
