package io.openim.android.ouiconversation.utils;

import com.vanniktech.emoji.Emojis;

import io.openim.android.ouicore.im.BundledEmojiText;

/** How a text message is laid out: as a normal bubble, or as large stand-alone emoji. */
public final class MessageTextLayoutPolicy {
    /** Up to this many emoji, and nothing else, are drawn large without a bubble. */
    public static final int MAX_STANDALONE_EMOJI = 3;

    private MessageTextLayoutPolicy() {
    }

    /**
     * The number of emoji when the text holds only emoji of the installed emoji provider (legacy
     * bundled tokens count as their current form; white space between them is ignored) and no
     * more than {@link #MAX_STANDALONE_EMOJI}; otherwise -1.
     */
    public static int countEmojiOnly(String text) {
        if (text == null) return -1;
        String emoji = BundledEmojiText.normalizeForDisplay(text).toString().replaceAll("\\s+", "");
        if (emoji.isEmpty() || !Emojis.isOnlyEmojis(emoji)) return -1;
        int count = Emojis.emojisCount(emoji);
        return count > 0 && count <= MAX_STANDALONE_EMOJI ? count : -1;
    }
}
