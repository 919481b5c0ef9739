/*
 * Converts emoji tokens in message text for display and for accessibility. normalizeForDisplay
 * rewrites tokens with either legacy prefix to the current prefix and keeps the captured digits.
 * accessibilityDescription replaces tokens of all three prefixes with one fixed bracketed label.
 */
package io.openim.android.ouicore.im;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites legacy bundled-emoji tokens to the current token form for display.
 */
public final class BundledEmojiText {

    private static final Pattern LEGACY_TOKEN =
            Pattern.compile("\\[(?:微信|爱语)表情(\\d+)]");
    private static final Pattern ANY_TOKEN =
            Pattern.compile("\\[(?:聊往|微信|爱语)表情\\d+]");

    private BundledEmojiText() {
    }

    public static CharSequence normalizeForDisplay(CharSequence text) {
        if (text == null) {
            return "";
        }
        String value = text.toString();
        Matcher matcher = LEGACY_TOKEN.matcher(value);
        // With no legacy token the original CharSequence is returned as is, so any spans survive;
        // once a rewrite happens the result is a plain String.
        if (!matcher.find()) {
            return text;
        }
        StringBuffer out = new StringBuffer(value.length());
        do {
            matcher.appendReplacement(out, Matcher.quoteReplacement(
                    "[聊往表情" + matcher.group(1) + "]"));
        } while (matcher.find());
        matcher.appendTail(out);
        return out.toString();
    }

    public static String accessibilityDescription(CharSequence text) {
        if (text == null) {
            return "";
        }
        return ANY_TOKEN.matcher(text.toString()).replaceAll("[表情]");
    }
}
