package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A message's time and delivery marks. As a capsule it sits over the end of an emoji-only
 * message, whose text keeps room for it ({@link #reserveInlineMetaSpace}).
 */
public class MessageMetaView extends AppCompatTextView {
    /** Status of a sent message whose peer has read it. */
    public static final int STATUS_READ = 3;
    private static final int CAPSULE_COLOR = 0x66000000;
    private static final int READ_COLOR = 0xFF8FD3FF;

    public MessageMetaView(Context context) {
        this(context, null);
    }

    public MessageMetaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextSize(10);
        setSingleLine();
        setGravity(Gravity.CENTER_VERTICAL);
        setVisibility(View.GONE);
    }

    /** Empties and hides the capsule. */
    public void clear() {
        setText("");
        setBackground(null);
        setContentDescription(null);
        setVisibility(View.GONE);
    }

    /**
     * Shows "HH:mm" on a dark capsule; while showStatus it adds ✓ (sent) or ✓✓ (delivered). The
     * read status tints the time.
     */
    public void bindEmojiCapsule(long timeMs, boolean showStatus, boolean delivered, int status) {
        String time = timeMs > 0 ? new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timeMs)) : "";
        String marks = showStatus ? (delivered ? " ✓✓" : " ✓") : "";
        setText(time + marks);
        setTextColor(status == STATUS_READ ? READ_COLOR : 0xFFFFFFFF);
        GradientDrawable capsule = new GradientDrawable();
        capsule.setColor(CAPSULE_COLOR);
        capsule.setCornerRadius(dp(9));
        setBackground(capsule);
        setPadding(dp(6), dp(1), dp(6), dp(1));
        setVisibility(View.VISIBLE);
    }

    /** Keeps room at the end of the text for the capsule laid over it. */
    public static void reserveInlineMetaSpace(TextView content, MessageMetaView meta) {
        meta.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        content.setPaddingRelative(content.getPaddingStart(), content.getPaddingTop(),
                meta.getMeasuredWidth() + meta.dp(4), meta.getMeasuredHeight());
    }

    /** Gives the end and bottom room back to the text. */
    public static void clearInlineMetaSpace(TextView content) {
        content.setPaddingRelative(content.getPaddingStart(), content.getPaddingTop(), 0, 0);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
