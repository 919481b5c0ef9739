package io.openim.android.ouicore.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import io.openim.android.ouicore.R;

/**
 * A search field: a leading search icon, the text, and a clear button ({@code R.id.clearIv}) that
 * empties it. The row is the first child and the icon its first child, so a screen can size them.
 */
public class SearchInputView extends FrameLayout {
    private final EditText editText;

    public SearchInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setGravity(Gravity.CENTER_VERTICAL);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int icon = Math.round(18 * getResources().getDisplayMetrics().density);
        ImageView leading = new ImageView(context);
        leading.setImageResource(android.R.drawable.ic_menu_search);
        content.addView(leading, new LinearLayout.LayoutParams(icon, icon));
        editText = new EditText(context);
        editText.setBackground(null);
        content.addView(editText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView clear = new ImageView(context);
        clear.setId(R.id.clearIv);
        clear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        clear.setContentDescription(context.getString(android.R.string.cancel));
        clear.setOnClickListener(v -> editText.setText(""));
        content.addView(clear, new LinearLayout.LayoutParams(icon, icon));
    }

    public EditText getEditText() {
        return editText;
    }
}
