package io.openim.android.ouicore.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A confirmation dialog: a message with cancel and confirm actions. */
public class CommonDialog extends Dialog {
    private final MainView mainView;

    /** The dialog's views; callers set the texts and click listeners. */
    public static final class MainView {
        public final TextView tips;
        public final TextView cancel;
        public final TextView confirm;

        MainView(TextView tips, TextView cancel, TextView confirm) {
            this.tips = tips;
            this.cancel = cancel;
            this.confirm = confirm;
        }
    }

    public CommonDialog(Context context) {
        super(context);
        int padding = dp(context, 20);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(padding, padding, padding, padding / 2);
        TextView tips = new TextView(context);
        tips.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        root.addView(tips);
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        TextView cancel = action(context, "取消");
        TextView confirm = action(context, "确定");
        actions.addView(cancel);
        actions.addView(confirm);
        root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        if (getWindow() != null) getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mainView = new MainView(tips, cancel, confirm);
    }

    /** Shows the dialog and returns it, for chained set-up. */
    public CommonDialog atShow() {
        show();
        return this;
    }

    public MainView getMainView() {
        return mainView;
    }

    private static TextView action(Context context, String text) {
        TextView view = new TextView(context);
        int padding = dp(context, 12);
        view.setPadding(padding, padding, padding, padding);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        return view;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
