package io.openim.android.ouicore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The capsule that shows an ongoing call on a page; hidden while there is none. */
public class OngoingCallCapsuleView extends FrameLayout {
    public OngoingCallCapsuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
