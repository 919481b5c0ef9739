package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

/**
 * Binds R.layout.activity_agreement_web.
 */
public final class ActivityAgreementWebBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View back;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView title;

  @NonNull
  public final WebView webView;

  private ActivityAgreementWebBinding(@NonNull LinearLayout rootView, @NonNull View back,
      @NonNull ProgressBar progress, @NonNull TextView title, @NonNull WebView webView) {
    this.rootView = rootView;
    this.back = back;
    this.progress = progress;
    this.title = title;
    this.webView = webView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAgreementWebBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_agreement_web, null, false);
    return new ActivityAgreementWebBinding((LinearLayout) root,
        ViewBindings.findChildViewById(root, R.id.back),
        ViewBindings.findChildViewById(root, R.id.progress),
        ViewBindings.findChildViewById(root, R.id.title),
        ViewBindings.findChildViewById(root, R.id.webView));
  }
}
