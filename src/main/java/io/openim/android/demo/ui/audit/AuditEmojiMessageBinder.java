/*
 * Switches a chat row between the normal text bubble and a standalone emoji-only look, choosing
 * left or right view IDs from mine. bind restyles the row only for text messages that
 * countEmojiOnly accepts: it strips the bubble background and padding and swaps the plain meta
 * line for a capsule. reset puts back padding, meta visibility, text metrics and width, so a
 * recycled row is reset before bind decides again.
 */
package io.openim.android.demo.ui.audit;

import android.text.Layout;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.utils.MessageBubbleLayoutPolicy;
import io.openim.android.ouiconversation.utils.MessageTextLayoutPolicy;
import io.openim.android.ouiconversation.widget.EmojiMessageStyle;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.MessageTextBubbleLayout;

final class AuditEmojiMessageBinder {
  private AuditEmojiMessageBinder() {
  }

  static void reset(View row, boolean mine) {
    EmojiTextView content = row.findViewById(mine ? R.id.rightContent : R.id.leftContent);
    MessageMetaView capsule = row.findViewById(mine ? R.id.rightEmojiMeta : R.id.leftEmojiMeta);
    MessageTextBubbleLayout bubbleLayout = row.findViewById(
        mine ? R.id.rightTextBubble : R.id.leftTextBubble);
    bubbleLayout.setTextContentViewId(content.getId());
    capsule.clear();
    row.findViewById(mine ? R.id.rightMeta : R.id.leftMeta).setVisibility(View.VISIBLE);
    MessageMetaView.clearInlineMetaSpace(content);
    content.setMinHeight(dp(row, 20));
    content.setIncludeFontPadding(true);
    content.setLineSpacing(0f, 1f);
    content.setPadding(0, 0, 0, 0);
    content.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    // Emoji glyphs return to 23sp in pixels; at a scaled density of 2 that is 46px.
    content.setEmojiSize(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 23f,
        row.getResources().getDisplayMetrics())), false);
    int max = MessageBubbleLayoutPolicy.resolveMaxWidthPx(
        row.getResources().getDisplayMetrics().widthPixels,
        row.getResources().getDisplayMetrics().density, mine);
    // The 28dp matches the 14dp left and right bubble padding set next, and the result is floored
    // at 1px. For example, a 300px policy width at density 2 leaves 244px.
    content.setMaxWidth(Math.max(1, max - dp(row, 28)));
    row.findViewById(mine ? R.id.rightBubble : R.id.leftBubble)
        .setPadding(dp(row, 14), dp(row, 10), dp(row, 14), dp(row, 10));
  }

  static boolean bind(View row, boolean mine, String type, String text, long timeMs,
      boolean delivered, boolean read) {
    // Non-text types are forced to -1, and any negative count returns false with the row
    // unchanged.
    int emojiCount = "text".equalsIgnoreCase(type)
        ? MessageTextLayoutPolicy.countEmojiOnly(text) : -1;
    if (emojiCount < 0) return false;
    EmojiTextView content = row.findViewById(mine ? R.id.rightContent : R.id.leftContent);
    View bubble = row.findViewById(mine ? R.id.rightBubble : R.id.leftBubble);
    TextView fallbackMeta = row.findViewById(mine ? R.id.rightMeta : R.id.leftMeta);
    MessageMetaView capsule = row.findViewById(mine ? R.id.rightEmojiMeta : R.id.leftEmojiMeta);
    bubble.setBackground(null);
    bubble.setPadding(0, 0, 0, 0);
    EmojiMessageStyle.applyStandalone(content, emojiCount);
    content.setText(text);
    // The second flag is true only for the user's own unread messages, and the third only when
    // delivered but unread. The last argument is 3 when read, otherwise 2.
    capsule.bindEmojiCapsule(timeMs, mine && !read, delivered && !read,
        read ? 3 : 2);
    // The fallback meta text is copied before that view is hidden, so accessibility services can
    // still read it from the capsule.
    capsule.setContentDescription(fallbackMeta.getText());
    fallbackMeta.setVisibility(View.GONE);
    MessageMetaView.reserveInlineMetaSpace(content, capsule);
    return true;
  }

  private static int dp(View view, int value) {
    return Math.round(value * view.getResources().getDisplayMetrics().density);
  }
}
