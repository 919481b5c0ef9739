/*
 * Builds the announcement modal in code: title, a scrollable body, an optional website button and
 * a close row. Touching outside never closes it. The back key and the close row run the dismiss
 * action only when the session allows closing. The controller calls update on every tick, so the
 * countdown text follows the accumulated read time. The window width is fixed when the dialog is
 * shown.
 */
package io.openim.android.demo.announcement;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.openim.android.demo.R;

final class AnnouncementDialog extends Dialog {
    final TextView action;
    final TextView close;
    private final AnnouncementSession session;
    private final Runnable dismissAction;

    AnnouncementDialog(Activity activity, AnnouncementSession session, Runnable dismissAction, Runnable openWebsite) {
        super(activity);
        this.session = session;
        this.dismissAction = dismissAction;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back-key cancel is disabled here; onBackPressed handles the back key instead.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(18));
        root.setBackgroundResource(R.drawable.bg_mandatory_update_card);

        TextView title = text(session.notice.title, 21);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        TextView body = text(session.notice.body, 16);
        body.setPadding(0, dp(16), 0, dp(20));
        body.setLineSpacing(dp(5), 1f);
        scroll.addView(body);
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        // Example: with a 2400 px screen at density 3, the values are 900, 300 and 800, giving
        // 800. A 600 px screen gives 200, which is raised to 300.
        int maxHeight = Math.min(dp(300), Math.max(dp(100), screenHeight / 3));
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));

        action = text(session.notice.buttonText, 16);
        action.setGravity(Gravity.CENTER);
        action.setTypeface(null, Typeface.BOLD);
        action.setTextColor(Color.WHITE);
        action.setBackgroundResource(R.drawable.bg_app_update_action);
        action.setTag("announcement_website");
        action.setOnClickListener(view -> openWebsite.run());
        root.addView(action, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(50)));
        // The button is always created but hidden when there is no URL; matches guarantees the
        // button text is empty in that case too.
        if (session.notice.websiteUrl.isEmpty()) {
            action.setVisibility(View.GONE);
        }

        close = text("", 15);
        close.setGravity(Gravity.CENTER);
        close.setTag("announcement_close");
        // Clicks are checked again, so nothing happens before the countdown ends.
        close.setOnClickListener(view -> {
            if (session.canClose()) {
                dismissAction.run();
            }
        });
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(48));
        closeParams.topMargin = dp(8);
        root.addView(close, closeParams);

        setContentView(root);
        // Running update before show makes the close row start with the right text and state.
        update();
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.4f);
        }
        setOnShowListener(dialog -> {
            if (getWindow() != null) {
                // Example: at 1080 px wide and density 2.75, dp(420) is 1155 and 1080 − 110 is
                // 970, so the width is 970.
                int width = Math.min(dp(420), activity.getResources().getDisplayMetrics().widthPixels - dp(40));
                getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
    }

    void update() {
        // For blocking notices the row is hidden and canClose is always false, so back does
        // nothing and the user cannot dismiss the dialog.
        close.setVisibility(session.notice.blocking() ? View.GONE : View.VISIBLE);
        close.setEnabled(session.canClose());
        close.setAlpha(session.canClose() ? 1.0f : 0.65f);
        // While locked, the row shows the countdown string formatted with the rounded-up seconds
        // left.
        close.setText(session.canClose() ? getContext().getString(R.string.announcement_continue)
                : getContext().getString(R.string.announcement_countdown, session.secondsLeft()));
    }

    @Override
    public void onBackPressed() {
        if (session.canClose()) {
            dismissAction.run();
        }
    }

    private TextView text(String value, int sizeSp) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(getContext().getColor(R.color.app_update_text));
        return view;
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, so 24 at density 2.625 becomes 63.
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
