package io.openim.android.ouicore.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A field for a numeric verification code of {@link #LENGTH} digits; it tells its listener when the
 * code is complete.
 */
public class CodeEditText extends AppCompatEditText {
    public static final int LENGTH = 6;

    public interface OnTextFinishListener {
        void onTextFinish(CharSequence text, int length);
    }

    private OnTextFinishListener listener;

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null && s.length() == LENGTH) listener.onTextFinish(s, s.length());
            }
        });
    }

    public void setOnTextFinishListener(OnTextFinishListener listener) {
        this.listener = listener;
    }
}
