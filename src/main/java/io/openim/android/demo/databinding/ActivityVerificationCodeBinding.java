package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.widget.CodeEditText;

/**
 * Binds R.layout.activity_verification_code, whose variable LoginVM fills the code hint (the
 * account) and the resend label (the countdown).
 */
public abstract class ActivityVerificationCodeBinding extends ViewDataBinding {
  @NonNull
  public final CodeEditText codeEditText;

  @NonNull
  public final TextView resend;

  @NonNull
  public final Button submit;

  @NonNull
  public final TextView tip;

  @Bindable
  protected LoginVM mLoginVM;

  protected ActivityVerificationCodeBinding(Object _bindingComponent, View _root,
      int _localFieldCount, CodeEditText codeEditText, TextView resend, Button submit,
      TextView tip) {
    super(_bindingComponent, _root, _localFieldCount);
    this.codeEditText = codeEditText;
    this.resend = resend;
    this.submit = submit;
    this.tip = tip;
  }

  public abstract void setLoginVM(@Nullable LoginVM loginVM);

  @Nullable
  public LoginVM getLoginVM() {
    return mLoginVM;
  }

  @NonNull
  public static ActivityVerificationCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return ViewDataBinding.<ActivityVerificationCodeBinding>inflateInternal(inflater,
        R.layout.activity_verification_code, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVerificationCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return ViewDataBinding.<ActivityVerificationCodeBinding>inflateInternal(inflater,
        R.layout.activity_verification_code, null, false, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivityVerificationCodeBinding bind(@NonNull View view) {
    return (ActivityVerificationCodeBinding) bind(DataBindingUtil.getDefaultComponent(), view,
        R.layout.activity_verification_code);
  }
}
