package io.openim.android.ouicore.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binds R.layout.view_badge, whose root is the badge TextView itself.
 */
public final class ViewBadgeBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private ViewBadgeBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBadgeBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    return new ViewBadgeBinding((TextView) rootView);
  }
}
