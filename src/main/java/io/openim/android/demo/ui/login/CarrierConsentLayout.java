/*
 * Restructures a privacy consent panel that another SDK builds, once its views exist. It enlarges
 * text, gives the title and close button 48dp touch targets, pads body and footer, then moves the
 * title and body into a ScrollView above the footer so long text scrolls while the action button
 * stays below it. fit() returns without changes unless it finds the exact expected tree, so an
 * unexpected layout is left as it was. resize() then limits the panel to 360dp wide inside the
 * window margins and the system bar and cutout insets, and a layout listener on the window runs it
 * again whenever the window's layout changes.
 */
package io.openim.android.demo.ui.login;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.mobile.auth.R;

final class CarrierConsentLayout {
  private CarrierConsentLayout() {}

  /**
   * Returns without changes when the activity is closing or any expected view is missing.
   */
  static void fit(Activity activity) {
    if (activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    RelativeLayout title = activity.findViewById(R.id.authsdk_privacy_title_view);
    RelativeLayout body = activity.findViewById(R.id.authsdk_privacy_body_view);
    RelativeLayout protocol = activity.findViewById(R.id.authsdk_privacy_protocol_view);
    if (title == null
        || body == null
        || protocol == null
        || !(title.getParent() instanceof RelativeLayout)) {
      return;
    }

    RelativeLayout parent = (RelativeLayout) title.getParent();
    // Requires exactly title, body and a RelativeLayout footer in that order, and margin layout
    // params, because resize() casts the panel's params to MarginLayoutParams.
    if (parent.getChildCount() != 3
        || parent.getChildAt(0) != title
        || parent.getChildAt(1) != body
        || !(parent.getChildAt(2) instanceof RelativeLayout)
        || !(parent.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) {
      return;
    }
    RelativeLayout footer = (RelativeLayout) parent.getChildAt(2);
    // Only direct children are searched, and the first one of the requested type is used.
    TextView titleText = child(title, TextView.class);
    ImageButton close = child(title, ImageButton.class);
    TextView policy = child(protocol, TextView.class);
    TextView action = child(footer, TextView.class);
    if (titleText == null || close == null || policy == null || action == null) {
      return;
    }

    // The 48dp value also sets the title margins on both sides, so the centred title text never
    // sits under the close button.
    int touchTarget = dp(activity, 48);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
    policy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
    action.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);

    RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    titleLayout.setMarginStart(touchTarget);
    titleLayout.setMarginEnd(touchTarget);
    titleLayout.addRule(RelativeLayout.CENTER_VERTICAL);
    titleText.setLayoutParams(titleLayout);
    titleText.setPadding(0, dp(activity, 12), 0, dp(activity, 8));
    titleText.setGravity(Gravity.CENTER);
    title.setMinimumHeight(touchTarget);

    RelativeLayout.LayoutParams closeLayout =
        new RelativeLayout.LayoutParams(touchTarget, touchTarget);
    closeLayout.addRule(RelativeLayout.ALIGN_PARENT_END);
    close.setLayoutParams(closeLayout);
    int iconPadding = dp(activity, 14);
    close.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
    close.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // An existing description is kept, and the platform's cancel string is used only as a
    // fallback.
    if (close.getContentDescription() == null) {
      close.setContentDescription(activity.getString(android.R.string.cancel));
    }

    int horizontal = dp(activity, 20);
    body.setPadding(horizontal, dp(activity, 4), horizontal, dp(activity, 8));
    protocol.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    policy.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    footer.setPadding(horizontal, dp(activity, 8), horizontal, dp(activity, 16));
    action.setLayoutParams(new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    action.setMinHeight(touchTarget);
    action.setGravity(Gravity.CENTER);
    action.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8));

    LinearLayout contentHost = new LinearLayout(activity);
    contentHost.setOrientation(LinearLayout.VERTICAL);
    LinearLayout scrollContent = new LinearLayout(activity);
    scrollContent.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(scrollContent);
    // Each view can have only one parent, so it must be removed before it is added to the new
    // hosts.
    parent.removeView(title);
    parent.removeView(body);
    parent.removeView(footer);
    scrollContent.addView(title, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    scrollContent.addView(body, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    // Weight 1 lets the scroll area give up height first when the panel is limited, leaving the
    // footer at its own height.
    contentHost.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    contentHost.addView(footer, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    parent.addView(contentHost, ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);

    // The panel's parent is treated as the window container whose size drives resize().
    ViewGroup window = (ViewGroup) parent.getParent();
    window.addOnLayoutChangeListener(
        (v, l, t, r, b, ol, ot, or, ob) -> resize(parent, window));
    // This first call sizes the panel at once; it returns early if the window has not been
    // measured yet.
    resize(parent, window);
  }

  private static void resize(RelativeLayout panel, ViewGroup window) {
    // Width is 0 before the first layout pass; the layout listener calls this again once the size
    // is known.
    if (window.getWidth() == 0) {
      return;
    }
    android.content.Context context = panel.getContext();
    WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(window);
    Insets systemBars = insets == null
        ? Insets.NONE
        : insets.getInsets(WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout());
    int margin = dp(context, 16);
    // Using the larger side inset on both sides keeps the panel centred when insets differ.
    int horizontalInsets = Math.max(systemBars.left, systemBars.right);
    // Window 1080px at density 3 with no insets: 1080 - 96 = 984, and 360dp is 1080, so the width
    // is 984. With a 100px left inset it is 1080 - 96 - 200 = 784.
    int width = Math.min(dp(context, 360), window.getWidth() - margin * 2 - horizontalInsets * 2);
    // The width is clamped to at least 1px, so a tiny window never produces a zero or negative
    // width.
    width = Math.max(1, width);
    ViewGroup.MarginLayoutParams layout =
            (ViewGroup.MarginLayoutParams) panel.getLayoutParams();
    // Params are set only on a change, because setLayoutParams requests a layout that fires the
    // window listener again.
    if (layout.width != width
        || layout.height != ViewGroup.LayoutParams.WRAP_CONTENT
        || layout.topMargin != margin + systemBars.top
        || layout.bottomMargin != margin + systemBars.bottom) {
      layout.width = width;
      layout.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      layout.topMargin = margin + systemBars.top;
      layout.bottomMargin = margin + systemBars.bottom;
      panel.setLayoutParams(layout);
    }
  }

  private static int dp(android.content.Context context, int dp) {
    return Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  /**
   * Returns null when no direct child has the type, which fit() treats as a layout it should leave
   * alone.
   */
  private static <T extends View> T child(ViewGroup parent, Class<T> type) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      View child = parent.getChildAt(i);
      if (type.isInstance(child)) {
        return type.cast(child);
      }
    }
    return null;
  }
}
