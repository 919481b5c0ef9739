package io.openim.android.ouicore.widget;

/** A page that never shows the call capsule (the call screen itself, for one). */
public interface OngoingCallCapsuleExcluded {
}
