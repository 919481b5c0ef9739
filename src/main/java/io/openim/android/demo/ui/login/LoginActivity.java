package io.openim.android.demo.ui.login;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.viewbinding.ViewBinding;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;

import io.openim.android.demo.R;
import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.vm.LoginVM;
import io.openim.android.ouicore.base.BaseActivity;

/**
 * Account and password login, behind the user agreement; also the carrier's one-click login (started
 * on its own when the carrier offers it, unless the "skip_auto_one_click" extra is set), the
 * "forgot password" entry to the password reset, and the ban notice for a banned account.
 */
public class LoginActivity extends BaseActivity<LoginVM, ViewBinding> implements LoginVM.ViewAction {
    private static final String PREFS = "login_agreement";
    private static final String ACCEPTED = "accepted";
    private static final int CARRIER_TIMEOUT = 5000;

    private LoginAgreementConsent consent;
    private EditText account;
    private EditText password;
    private View submit;
    private PhoneNumberAuthHelper carrier;

    /** Fits the carrier SDK's privacy dialog to the screen when it shows. */
    private final Application.ActivityLifecycleCallbacks carrierDialog = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityStarted(Activity activity) {
            if (activity != LoginActivity.this) CarrierConsentLayout.fit(activity);
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Shared, so the password reset screens work on the account entered here.
        bindVM(LoginVM.class, true);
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
        findViewById(R.id.forgotPassword).setOnClickListener(v -> forgotPassword());
        vm.bannedAccount.observe(this, banned -> {
            if (banned == null) return;
            vm.bannedAccount.setValue(null);
            Intent notice = new Intent(this, AccountBanActivity.class);
            if (!banned.isEmpty()) {
                notice.putExtra("account_appeal_selector", AccountAppeals.object("identifier", banned).toJSONString());
            }
            startActivity(notice);
        });

        carrier = PhoneNumberAuthHelper.getInstance(this, new TokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                JSONObject result = JSON.parseObject(ret);
                if (!PhoneNumberAuthHelper.CODE_SUCCESS.equals(result.getString("code"))) return;
                submit.setEnabled(false);
                vm.oneClickLogin(result.getString("token"));
            }

            @Override
            public void onTokenFailed(String ret) {
                JSONObject result = JSON.parseObject(ret);
                if (!PhoneNumberAuthHelper.CODE_CANCELLED.equals(result.getString("code"))) toast(result.getString("msg"));
            }
        });
        getApplication().registerActivityLifecycleCallbacks(carrierDialog);
        View oneClick = findViewById(R.id.oneClickLogin);
        boolean carrierAvailable = carrier.checkEnvAvailable();
        oneClick.setVisibility(carrierAvailable ? View.VISIBLE : View.GONE);
        oneClick.setOnClickListener(v -> oneClickLogin());
        // After a password reset the user signs in with the new password, so one-click stays shut.
        if (carrierAvailable && !getIntent().getBooleanExtra("skip_auto_one_click", false)
                && preferences.getBoolean(ACCEPTED, false)) {
            oneClickLogin();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reset screens take the shared model over while they are open.
        vm.setContext(this);
        vm.setIView(this);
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

    private void oneClickLogin() {
        if (!consent.ensureAccepted(this::oneClickLogin)) return;
        carrier.getLoginToken(this, CARRIER_TIMEOUT);
    }

    /** Sends a reset code for the account entered; the code screen opens once it is sent. */
    private void forgotPassword() {
        String name = account.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            toast(getString(R.string.forgot_password_account_required));
            return;
        }
        vm.account.setValue(name);
        vm.getVerificationCode(2);
    }

    @Override
    public void initDate() {
    }

    @Override
    public void succ(Object o) {
        if ("getVerificationCode".equals(o)) {
            vm.countdown.setValue(60);
            startActivity(new Intent(this, VerificationCodeActivity.class));
        }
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
        getApplication().unregisterActivityLifecycleCallbacks(carrierDialog);
        consent.close();
        removeCacheVM();
        super.onDestroy();
    }
}
