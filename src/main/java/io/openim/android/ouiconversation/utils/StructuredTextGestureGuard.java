package io.openim.android.ouiconversation.utils;

/**
 * Suppresses click handling after a long press until the next touch begins
 * or the current gesture finishes.
 */
public final class StructuredTextGestureGuard {
    /**
     * Set only by a long press and cleared when any touch starts or ends.
     */
    private boolean suppressClicks;

    public void onLongPress() {
        suppressClicks = true;
    }

    public void onTouchDown() {
        suppressClicks = false;
    }

    public void onTouchFinished() {
        suppressClicks = false;
    }

    public boolean shouldSuppressClick() {
        return suppressClicks;
    }
}
