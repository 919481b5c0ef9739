package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

/** The bubble of a voice message; its row fills it with the play action and duration. */
public class VoiceMessageBubbleView extends LinearLayout {
    public VoiceMessageBubbleView(Context context) {
        this(context, null);
    }

    public VoiceMessageBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }
}
