package io.openim.android.ouiconversation.utils;

import com.vanniktech.emoji.Emojis;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** How a text message is laid out: as a normal bubble, or as large stand-alone emoji. */
public final class MessageTextLayoutPolicy {
    /** Up to this many emoji, and nothing else, are drawn large without a bubble. */
    public static final int MAX_STANDALONE_EMOJI = 3;
    /** The app's bundled emoji are tokens such as "[聊往表情12]", drawn as images. */
    private static final Pattern BUNDLED_TOKEN = Pattern.compile("\\[(?:聊往|微信|爱语)表情\\d+]");

    private MessageTextLayoutPolicy() {
    }

    /**
     * The number of emoji when the text holds only emoji (bundled tokens or Unicode emoji, with
     * white space between them) and no more than {@link #MAX_STANDALONE_EMOJI}; otherwise -1.
     */
    public static int countEmojiOnly(String text) {
        if (text == null || text.trim().isEmpty()) return -1;
        Matcher tokens = BUNDLED_TOKEN.matcher(text);
        int count = 0;
        while (tokens.find()) count++;
        String rest = tokens.replaceAll("").replaceAll("\\s+", "");
        if (!rest.isEmpty()) {
            // Needs the emoji provider the application installs (EmojiManager.install).
            if (!Emojis.isOnlyEmojis(rest)) return -1;
            count += Emojis.emojisCount(rest);
        }
        return count > 0 && count <= MAX_STANDALONE_EMOJI ? count : -1;
    }
}
