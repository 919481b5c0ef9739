/*
 * Lets the user set a new password. Both fields share one watcher that clears errors and enables
 * submit only when neither field is empty. Submit checks the format and the match locally before
 * calling vm.resetPassword. The view model answers through err and succ; on success the screen
 * finishes and opens LoginActivity with the skip_auto_one_click extra set to true.
 */
package io.openim.android.demo.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;

import io.openim.android.demo.databinding.ActivityResetPasswordBinding;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.RegexValid;

public class ResetPasswordActivity  extends BaseActivity<LoginVM, ActivityResetPasswordBinding> implements LoginVM.ViewAction{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses a cached LoginVM when one exists and binds a new one only when none is found.
        bindVMByCache(LoginVM.class);
        if (vm == null) bindVM(LoginVM.class);
        bindViewDataBinding(ActivityResetPasswordBinding.inflate(getLayoutInflater()));
        sink();
        listener();
    }

    private void listener(){
        TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to either field clears both error messages.
                view.newPasswordContainer.setError(null);
                view.confirmPasswordContainer.setError(null);
                submitEnabled();
            }
        };
        view.edt2.addTextChangedListener(passwordWatcher);
        view.edt3.addTextChangedListener(passwordWatcher);
        view.submit.setOnClickListener(v -> submitPassword());
    }

    private void submitEnabled() {
        String password = view.edt2.getText().toString();
        String confirmation = view.edt3.getText().toString();
        // Only emptiness is checked here; the format and match checks wait for submit.
        view.submit.setEnabled(!password.isEmpty() && !confirmation.isEmpty());
    }

    private void submitPassword() {
        String password = view.edt2.getText().toString();
        String confirmation = view.edt3.getText().toString();
        // The format is checked before equality, so only the first failure is shown. Focus moves
        // to the field at fault, and the view model is not called.
        if (!RegexValid.isValidPassword(password)) {
            view.newPasswordContainer.setError(BaseApp.inst().getString(io
                    .openim.android.ouicore.R.string.invalid_password));
            view.edt2.requestFocus();
            return;
        }
        if (!password.equals(confirmation)) {
            view.confirmPasswordContainer.setError(BaseApp.inst().getString(io.openim.android.ouicore.R
                    .string.password_valid_tips2));
            view.edt3.requestFocus();
            return;
        }
        vm.resetPassword(password);
    }

    @Override
    public void initDate() {

    }

    @Override
    public void err(String msg) {
        toast(msg);
    }

    @Override
    public void succ(Object o) {
        // Shows the success text, then finishes this screen before starting LoginActivity, so this
        // screen is not left in the back stack.
        toast(getString(R.string.set_succ));
        finish();
        openPasswordLogin();
    }

    private void openPasswordLogin() {
        startActivity(new Intent(this, LoginActivity.class)
                .putExtra("skip_auto_one_click", true));
    }

    @Override
    public void jump() {

    }
}
