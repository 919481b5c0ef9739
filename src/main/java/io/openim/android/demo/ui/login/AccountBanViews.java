/*
 * Static helpers that build the ban screen's styled views in code, with a shared palette and dp
 * conversion. text() is the base for symbol(), row() and action(), while column() and background()
 * give the padded, rounded containers used by card(). Every size argument is in dp or sp and is
 * converted with the current display density.
 */
package io.openim.android.demo.ui.login;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AccountBanViews {
    static final int SURFACE = 0xfff5f6f8;
    static final int INK = 0xff111827;
    static final int MUTED = 0xff7c8498;
    static final int BORDER = 0xffe9ecf1;
    static final int BLUE = 0xff1677ff;
    static final int RED = 0xffff424f;
    private AccountBanViews() { }
    /**
     * Rounds to the nearest pixel; 24dp at density 2.75 is 66px.
     */
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }
    static GradientDrawable background(Context context, int color, int radius, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(context, radius));
        // The optional stroke is 1dp in BORDER colour.
        if(stroke) drawable.setStroke(dp(context, 1), BORDER); return drawable;
    }
    static LinearLayout column(Context context, int padding) {
        LinearLayout layout = new LinearLayout(context); layout.setOrientation(LinearLayout.VERTICAL);
        int p = dp(context, padding); layout.setPadding(p, p, p, p); return layout;
    }
    static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(context); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
        // Adds 3dp of extra line spacing on top of normal spacing.
        view.setLineSpacing(dp(context, 3), 1f); if(bold) view.setTypeface(null, android.graphics.Typeface.BOLD); return view;
    }
    /**
     * A 1px-wide empty view whose height gives vertical spacing in a column.
     */
    static void gap(LinearLayout layout, int dp) { layout.addView(new View(layout.getContext()), new LinearLayout.LayoutParams(1, dp(layout.getContext(), dp))); }
    static LinearLayout card(Context context, boolean muted) {
        // A muted card has a SURFACE fill and no border; otherwise it is white with a border.
        LinearLayout card = column(context, 14); card.setBackground(background(context, muted ? SURFACE : Color.WHITE, 14, !muted)); return card;
    }
    static TextView symbol(Context context, int dp) {
        // Text size is half the badge size, so 72 gives 36sp text and a stroke of 72/8 = 9dp.
        TextView symbol = text(context, "!", dp / 2, Color.WHITE, true); symbol.setGravity(Gravity.CENTER);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xffff8075, 0xffff424f});
        drawable.setShape(GradientDrawable.OVAL); drawable.setStroke(dp(context, dp / 8f), 0xffffe3e5); symbol.setBackground(drawable);
        symbol.setContentDescription("账号封禁"); return symbol;
    }
    /**
     * The label keeps its natural width and the value takes the remaining weight, right-aligned
     * and selectable; divider adds a 1dp line under the row.
     */
    static void row(LinearLayout layout, String label, String value, int valueColor, boolean divider) {
        Context context = layout.getContext(); LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(context, 13), 0, dp(context, 13)); row.addView(text(context, label, 14, INK, false));
        TextView valueView = text(context, value, 14, valueColor, false); valueView.setGravity(Gravity.END); valueView.setTextIsSelectable(true);
        valueView.setPadding(dp(context, 16), 0, 0, 0); row.addView(valueView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layout.addView(row); if(divider) { View line = new View(context); line.setBackgroundColor(BORDER); layout.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 1))); }
    }
    /**
     * A TextView styled as a button. A null listener leaves it disabled, unfocusable and at 40%
     * opacity, and accessibility services are told it is a Button.
     */
    static TextView action(Context context, String label, boolean primary, android.view.View.OnClickListener listener) {
        TextView action = text(context, label, 16, primary ? Color.WHITE : INK, true); action.setGravity(Gravity.CENTER);
        action.setMinHeight(dp(context, 50)); action.setPadding(dp(context, 10), dp(context, 12), dp(context, 10), dp(context, 12));
        action.setBackground(background(context, primary ? BLUE : SURFACE, 12, false)); action.setOnClickListener(listener);
        action.setEnabled(listener != null); action.setFocusable(listener != null); action.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(android.view.View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); }
        }); if(listener == null) action.setAlpha(0.4f); return action;
    }
    /**
     * Null or blank values show a placeholder; any other value is prefixed with an ID label.
     */
    static String account(String value) { return value == null || value.trim().isEmpty() ? "暂未获取" : "ID：" + value; }
}
