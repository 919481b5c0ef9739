package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** The frame of an attachment card in a message (a file, a location); callers add its content. */
public class AttachmentCardView extends LinearLayout {
    public AttachmentCardView(Context context) {
        this(context, null);
    }

    public AttachmentCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }
}
