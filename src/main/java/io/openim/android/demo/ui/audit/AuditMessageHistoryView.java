/*
 * Fills a container with a message's revision history. It shows a status line saying the message
 * was revoked and/or edited. When the original content is available, it adds a selectable summary
 * of it followed by its image attachments loaded with Glide. bind rebuilds the container from
 * scratch on each call and hides it when the message is neither revoked nor edited. summary picks
 * the text for the original content, while label and dp are small view helpers.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.AuditAttachmentContent;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;

final class AuditMessageHistoryView {
    static void bind(LinearLayout container, CustomerServiceRepository.AuditMessage message) {
        // Clears Glide requests still bound to the old image views before removeAllViews drops
        // them.
        for (int index = 0; index < container.getChildCount(); index++) {
            if (container.getChildAt(index) instanceof ImageView) {
                Glide.with(container).clear(container.getChildAt(index));
            }
        }
        container.removeAllViews();
        container.setOrientation(LinearLayout.VERTICAL);
        // Boolean.TRUE.equals reads null flags as false.
        boolean revoked = Boolean.TRUE.equals(message.revoked);
        boolean edited = Boolean.TRUE.equals(message.edited);
        container.setVisibility(revoked || edited ? View.VISIBLE : View.GONE);
        if (!revoked && !edited) {
            return;
        }

        Context context = container.getContext();
        StringBuilder state = new StringBuilder();
        if (revoked) {
            state.append("已撤回");
        }
        if (edited) {
            if (revoked) {
                state.append(" · ");
            }
            state.append("已编辑");
        }
        container.addView(label(context, state.toString(), 11, R.color.audit_readable_secondary),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The original section needs both the availability flag and non-null content. Otherwise
        // only the status line is shown.
        if (!Boolean.TRUE.equals(message.originalContentAvailable) || message.originalContent == null) {
            return;
        }
        CustomerServiceRepository.AuditContent content = message.originalContent;
        TextView summary = label(context, "原消息：" + summary(content), 13, R.color.customer_scene_accent);
        summary.setTextIsSelectable(true);
        summary.setLineSpacing(dp(context, 2), 1f);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        summaryParams.topMargin = dp(context, 3);
        summaryParams.bottomMargin = dp(context, 4);
        container.addView(summary, summaryParams);

        // Only attachments typed image or picture (ignoring case) become image views. Other kinds
        // appear only through the summary text.
        for (CustomerServiceRepository.AuditMedia media : AuditAttachmentContent.media(content)) {
            if (!"image".equalsIgnoreCase(media.type) && !"picture".equalsIgnoreCase(media.type)) {
                continue;
            }
            ImageView image = new ImageView(context);
            image.setAdjustViewBounds(true);
            image.setMaxHeight(dp(context, 180));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("原消息图片");
            int widthLimit = dp(context, 220);
            // The width is the smaller of 220dp and the screen width minus 92dp. Example at
            // density 2 on a 720px screen: 440 versus 536 gives 440px.
            int screenLimit = context.getResources().getDisplayMetrics().widthPixels - dp(context, 92);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    Math.min(widthLimit, screenLimit), ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.bottomMargin = dp(context, 6);
            container.addView(image, imageParams);
            Glide.with(image)
                    .load(Constants.resolveAssetUrl(media.url))
                    .signature(new ObjectKey("audit-original:" + message.messageID + ":"
                            + message.editCount + ":" + media.url))
                    .error(android.R.drawable.ic_menu_gallery)
                    .into(image);
        }
    }

    /**
     * Tries text first, then file name, then address, then a label for the kind. Kind is matched
     * exactly and case-sensitively, and a null or unknown kind gives the generic label.
     */
    private static String summary(CustomerServiceRepository.AuditContent content) {
        if (!TextUtils.isEmpty(content.text)) {
            return content.text;
        }
        if (!TextUtils.isEmpty(content.fileName)) {
            return content.fileName;
        }
        if (!TextUtils.isEmpty(content.address)) {
            return content.address;
        }
        String kind = content.kind == null ? "" : content.kind;
        switch (kind) {
            case "image":
            case "picture":
                return "图片";
            case "video":
                return "视频";
            case "audio":
            case "voice":
                return "语音";
            case "file":
                return "文件";
            case "location":
                return "位置";
            case "card":
                return "用户名片";
            default:
                return "消息内容";
        }
    }

    private static TextView label(Context context, String text, int textSizeSp, int colorRes) {
        TextView view = new TextView(context);
        view.setText(text);
        // setTextSize with a single argument reads the value in sp.
        view.setTextSize(textSizeSp);
        view.setTextColor(ContextCompat.getColor(context, colorRes));
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * Rounds to the nearest whole pixel.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
