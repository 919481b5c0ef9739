package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The text part of a message bubble: the text view, with the other children (the meta capsule)
 * laid over its bottom end, where the text keeps room for them.
 */
public class MessageTextBubbleLayout extends FrameLayout {
    private int textContentViewId = View.NO_ID;

    public MessageTextBubbleLayout(Context context) {
        super(context);
    }

    public MessageTextBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Names the text child; every other child is placed at the bottom end. */
    public void setTextContentViewId(int id) {
        textContentViewId = id;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            params.gravity = child.getId() == id ? Gravity.START | Gravity.TOP : Gravity.BOTTOM | Gravity.END;
            child.setLayoutParams(params);
        }
    }

    public int getTextContentViewId() {
        return textContentViewId;
    }
}
