package io.openim.android.demo.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.viewbinding.ViewBinding;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.base.BaseActivity;

/** Account and password login, behind the user agreement. */
public class LoginActivity extends BaseActivity<LoginVM, ViewBinding> implements LoginVM.ViewAction {
    private static final String PREFS = "login_agreement";
    private static final String ACCEPTED = "accepted";

    private LoginAgreementConsent consent;
    private EditText account;
    private EditText password;
    private View submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(LoginVM.class);
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_login, null);
        bindViewDataBinding(() -> root);
        root.setBackground(LoginBubbleDrawable.create(this));
        account = findViewById(R.id.account);
        password = findViewById(R.id.password);
        submit = findViewById(R.id.submit);
        SharedPreferences preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        consent = new LoginAgreementConsent(this,
                () -> preferences.getBoolean(ACCEPTED, false),
                () -> preferences.edit().putBoolean(ACCEPTED, true).apply(),
                url -> startActivity(AgreementWebActivity.createIntent(this,
                        getString(url.endsWith("privacy_policy.html")
                                ? R.string.privacy_policy_label : R.string.user_agreement_label), url)));
        submit.setOnClickListener(v -> login());
    }

    private void login() {
        String name = account.getText().toString().trim();
        String secret = password.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(secret)) {
            toast(getString(R.string.login_fields_required));
            return;
        }
        if (!consent.ensureAccepted(this::login)) return;
        submit.setEnabled(false);
        vm.login(name, secret);
    }

    @Override
    public void err(String msg) {
        submit.setEnabled(true);
        toast(msg);
    }

    @Override
    public void jump() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onDestroy() {
        consent.close();
        super.onDestroy();
    }
}
