package io.openim.android.ouicore.widget;

/** A page whose call capsule always sits in a wrapper above its content. */
public interface OngoingCallCapsuleEmbeddedOnly {
}
