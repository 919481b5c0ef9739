package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The click that ends a long press is not taken as a tap. */
public class StructuredTextGestureGuardTest {
    @Test
    public void clickAfterLongPressIsSuppressedUntilTheNextTouch() {
        StructuredTextGestureGuard guard = new StructuredTextGestureGuard();
        guard.onTouchDown();
        assertFalse(guard.shouldSuppressClick());
        guard.onLongPress();
        assertTrue(guard.shouldSuppressClick());
        guard.onTouchDown();
        assertFalse(guard.shouldSuppressClick());
    }
}
