/*
 * Handles the verification-code step of password reset. It starts a countdown on entry, allows
 * resending only when the countdown reaches zero, and checks the entered code with type 2 both
 * when input finishes and when submit is pressed. A success tagged "checkVerificationCode" opens
 * ResetPasswordActivity, and errors appear as short notices.
 */
package io.openim.android.demo.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ActivityVerificationCodeBinding;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.utils.OnDedrepClickListener;
import io.openim.android.ouicore.widget.AppNotice;

import java.util.Objects;

public class VerificationCodeActivity extends BaseActivity<LoginVM, ActivityVerificationCodeBinding> implements LoginVM.ViewAction {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindVMByCache(LoginVM.class);
        if (vm == null) bindVM(LoginVM.class);
        bindViewDataBinding(ActivityVerificationCodeBinding.inflate(getLayoutInflater()));
        sink();
        view.setLoginVM(vm);
        vm.countdown();
        initView();
    }

    private void initView() {
        // The resend label switches to the link colour only when the countdown reads 0.
        vm.countdown.observe(this, integer -> view.resend.setTextColor(ContextCompat.getColor(
                this,
                integer == 0 ? R.color.brand_link : R.color.brand_secondary_text)));
        view.resend.setOnClickListener(view -> {
            // Taps are ignored until the countdown is 0; it is then reset to 60 and restarted
            // before a new code is requested with type 2.
            if (vm.countdown.getValue() != 0) return;
            vm.countdown.setValue(60);
            vm.countdown();
            vm.getVerificationCode(2);
        });

        view.codeEditText.setOnTextFinishListener((str, length) -> {
            // The check is sent every time the listener fires, while submit is enabled only for a
            // 6-character entry.
            vm.checkVerificationCode(str.toString(), 2);
            view.submit.setEnabled(length == 6);
        });

        view.submit.setOnClickListener(new OnDedrepClickListener() {
            @Override
            public void click(View v) {
                vm.checkVerificationCode(Objects.requireNonNull(view.codeEditText.getText()).toString(), 2);
            }
        });
    }

    @Override
    public void initDate() {

    }


    @Override
    public void err(String msg) {
        AppNotice.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void succ(Object o) {
        // Other success tags are ignored, and this screen stays open beneath
        // ResetPasswordActivity.
        if (o.equals("checkVerificationCode")) {
            startActivity(new Intent(this, ResetPasswordActivity.class));
        }
    }

    /**
     * Back button handler; closes this screen.
     */
    public void back(View view) {
        finish();
    }

    @Override
    public void jump() {

    }

}
