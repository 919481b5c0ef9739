/*
 * Lets the message list scroll beneath a top call-overlay strip and a bottom composer. It does
 * this by padding the list with their measured heights plus the navigation inset. When the reader
 * is away from the latest messages, onMeasure also pins the first visible item, so padding or
 * height changes do not shift it. visibleMessageBounds reports the on-screen part of the list that
 * neither the overlay nor the composer covers, using the views found in onFinishInflate.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;

import java.util.function.BooleanSupplier;

public final class AuditFloatingComposerLayout extends FrameLayout {
  private RecyclerView messages;
  private View composer;
  private View callOverlays;
  private int baseTopPadding;
  private int baseBottomPadding;
  private int navigationInset;
  private BooleanSupplier followLatest;

  public AuditFloatingComposerLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setNavigationInset(int navigationInset) {
    // Negative insets clamp to 0. The bottom margin lifts the composer above the navigation area,
    // and the list padding picks up the inset on the next measure.
    int inset = Math.max(0, navigationInset);
    if (this.navigationInset == inset) return;
    this.navigationInset = inset;
    if (composer != null) {
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) composer.getLayoutParams();
      params.bottomMargin = inset;
      composer.setLayoutParams(params);
    }
    requestLayout();
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();
    messages = findViewById(R.id.messages);
    composer = findViewById(R.id.proxyComposer);
    callOverlays = findViewById(R.id.auditCallOverlays);
    // Base paddings are captured once, so each measure adds heights to the inflated values rather
    // than to padding it set earlier.
    baseTopPadding = messages.getPaddingTop();
    baseBottomPadding = messages.getPaddingBottom();
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    LinearLayoutManager layout = messages != null
        && messages.getLayoutManager() instanceof LinearLayoutManager
        ? (LinearLayoutManager) messages.getLayoutManager() : null;
    int anchor = RecyclerView.NO_POSITION;
    if (layout != null && messages.getChildCount() > 0) {
      // Without a policy, the list counts as reading history while it can still scroll down.
      boolean readingHistory = followLatest != null
          ? !followLatest.getAsBoolean() : messages.canScrollVertically(1);
      if (readingHistory) anchor = layout.findFirstVisibleItemPosition();
    }
    View anchorView = anchor == RecyclerView.NO_POSITION ? null : layout.findViewByPosition(anchor);
    int anchorOffset = anchorView == null ? 0 : layout.getDecoratedTop(anchorView) - messages.getPaddingTop();
    // This is the height before this pass. It is 0 on the first measure, which skips the anchor
    // restore below.
    int height = getMeasuredHeight();
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (messages == null || composer == null) return;
    int composerHeight = composer.getVisibility() == GONE ? 0 : composer.getMeasuredHeight();
    int topPadding = baseTopPadding + callOverlays.getMeasuredHeight();
    int bottomPadding = baseBottomPadding + composerHeight + navigationInset;
    boolean changed = messages.getPaddingTop() != topPadding || messages.getPaddingBottom() != bottomPadding;
    if (changed) {
      messages.setPadding(messages.getPaddingLeft(), topPadding, messages.getPaddingRight(), bottomPadding);
    }
    if (anchorView != null && (changed || (height > 0 && height != getMeasuredHeight()))) {
      layout.scrollToPositionWithOffset(anchor, anchorOffset);
    }
    // A second measure lets the children lay out against the new padding.
    if (changed) super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  public boolean visibleMessageBounds(Rect outBounds) {
    if (!messages.getGlobalVisibleRect(outBounds)) return false;
    if (callOverlays.getHeight() > 0) {
      int[] location = new int[2];
      callOverlays.getLocationOnScreen(location);
      outBounds.top = Math.max(outBounds.top, location[1] + callOverlays.getHeight());
    }
    // For example, with the list at 100..900 on screen, the overlay bottom at 300, an inset of 50
    // and the composer top at 700, the result is 300..700. Math.max keeps bottom at least top, so
    // a fully covered list returns false.
    outBounds.bottom = Math.max(outBounds.top, outBounds.bottom - navigationInset);
    if (composer.getVisibility() == VISIBLE && composer.getHeight() > 0) {
      int[] composerLocation = new int[2];
      composer.getLocationOnScreen(composerLocation);
      outBounds.bottom = Math.max(outBounds.top, Math.min(outBounds.bottom, composerLocation[1]));
    }
    return !outBounds.isEmpty();
  }

  public void setFollowLatestPolicy(BooleanSupplier policy) {
    followLatest = policy;
  }
}
