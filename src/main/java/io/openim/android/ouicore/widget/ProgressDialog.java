package io.openim.android.ouicore.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small modal spinner with one line of text. */
public class ProgressDialog extends Dialog {
    private final TextView info;

    public ProgressDialog(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = Math.round(20 * density);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(12 * density);
        content.setBackground(background);
        content.addView(new ProgressBar(context));
        info = new TextView(context);
        info.setTextColor(Color.WHITE);
        info.setPadding(0, Math.round(10 * density), 0, 0);
        content.addView(info);
        setContentView(content);
        if (getWindow() != null) getWindow().setBackgroundDrawable(null);
    }

    public void setInfo(String text) {
        info.setText(text);
    }

    public CharSequence getInfo() {
        return info.getText();
    }
}
