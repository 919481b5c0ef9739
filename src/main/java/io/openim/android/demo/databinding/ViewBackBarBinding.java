package io.openim.android.demo.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

/**
 * Binds R.layout.view_back_bar.
 */
public final class ViewBackBarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView back;

  private ViewBackBarBinding(@NonNull FrameLayout rootView, @NonNull ImageView back) {
    this.rootView = rootView;
    this.back = back;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBackBarBinding bind(@NonNull View rootView) {
    return new ViewBackBarBinding((FrameLayout) rootView,
        ViewBindings.findChildViewById(rootView, R.id.back));
  }
}
