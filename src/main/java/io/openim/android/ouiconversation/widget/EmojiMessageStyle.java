package io.openim.android.ouiconversation.widget;

import android.text.Layout;
import android.util.TypedValue;

import com.vanniktech.emoji.EmojiTextView;

/** Text metrics of emoji-only messages drawn without a bubble. */
public final class EmojiMessageStyle {
    private EmojiMessageStyle() {
    }

    /** The emoji size for a message of that many emoji: one is largest, three or more smallest. */
    static float emojiSizeSp(int emojiCount) {
        if (emojiCount <= 1) return 48f;
        return emojiCount == 2 ? 40f : 34f;
    }

    /**
     * Sizes the emoji by count and drops the text bubble's font padding and line spacing; only
     * what a row's reset restores is changed.
     */
    public static void applyStandalone(EmojiTextView content, int emojiCount) {
        float sizeSp = emojiSizeSp(emojiCount);
        int sizePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                content.getResources().getDisplayMetrics()));
        content.setIncludeFontPadding(false);
        content.setLineSpacing(0f, 1f);
        content.setPadding(0, 0, 0, 0);
        content.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        content.setMinHeight(sizePx);
        content.setEmojiSize(sizePx, false);
    }
}
