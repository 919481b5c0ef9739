package io.openim.android.ouiconversation.utils;

/** Widths of message bubbles in a conversation row. */
public final class MessageBubbleLayoutPolicy {
    /** The peer's rows keep room for the 36dp avatar and its gaps; the user's own rows less. */
    private static final float PEER_RESERVED_DP = 104f;
    private static final float MINE_RESERVED_DP = 72f;
    /** A bubble never takes more than this share of the screen. */
    private static final float MAX_SHARE = 0.78f;

    private MessageBubbleLayoutPolicy() {
    }

    /** The widest a bubble may be, in pixels, on a screen of that width; at least 1. */
    public static int resolveMaxWidthPx(int screenWidthPx, float density, boolean mine) {
        int reserved = Math.round((mine ? MINE_RESERVED_DP : PEER_RESERVED_DP) * density);
        int byShare = Math.round(screenWidthPx * MAX_SHARE);
        return Math.max(1, Math.min(byShare, screenWidthPx - reserved));
    }
}
