package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import io.openim.android.demo.R;

/**
 * Binds R.layout.activity_reset_password.
 */
public final class ActivityResetPasswordBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputLayout confirmPasswordContainer;

  @NonNull
  public final TextInputEditText edt2;

  @NonNull
  public final TextInputEditText edt3;

  @NonNull
  public final TextInputLayout newPasswordContainer;

  @NonNull
  public final Button submit;

  private ActivityResetPasswordBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputLayout confirmPasswordContainer, @NonNull TextInputEditText edt2,
      @NonNull TextInputEditText edt3, @NonNull TextInputLayout newPasswordContainer,
      @NonNull Button submit) {
    this.rootView = rootView;
    this.confirmPasswordContainer = confirmPasswordContainer;
    this.edt2 = edt2;
    this.edt3 = edt3;
    this.newPasswordContainer = newPasswordContainer;
    this.submit = submit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_reset_password, null, false);
    return new ActivityResetPasswordBinding((LinearLayout) root,
        ViewBindings.findChildViewById(root, R.id.confirmPasswordContainer),
        ViewBindings.findChildViewById(root, R.id.edt2),
        ViewBindings.findChildViewById(root, R.id.edt3),
        ViewBindings.findChildViewById(root, R.id.newPasswordContainer),
        ViewBindings.findChildViewById(root, R.id.submit));
  }
}
