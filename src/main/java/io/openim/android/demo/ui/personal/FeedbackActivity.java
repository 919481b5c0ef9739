package io.openim.android.demo.ui.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.viewbinding.ViewBinding;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.feedback.FeedbackEvidence;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.UserErrorMessage;

/**
 * The profile's "feedback" row: the user's text, sent with the crash, exit and trace evidence of
 * the last day that FeedbackEvidence gathers for the signed-in user.
 */
public class FeedbackActivity extends BaseActivity<BaseViewModel, ViewBinding> {
    private EditText content;
    private View submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_feedback, null);
        bindViewDataBinding(() -> root);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        content = findViewById(R.id.feedbackContent);
        submit = findViewById(R.id.submit);
        submit.setOnClickListener(v -> send());
    }

    private void send() {
        String text = content.getText().toString().trim();
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (text.isEmpty() || certificate == null) return;
        JSONObject evidence = FeedbackEvidence.capture(this, certificate.userID);
        submit.setEnabled(false);
        N.APIWithoutReplay(BusinessService.class).submitFeedback(new Parameter()
                .add("content", text)
                .add("evidence", evidence)
                .buildJsonBody())
            .map(BusinessService.turnData())
            .compose(N.IOMain())
            .subscribe(new NetObserver<Object>(this) {
                @Override
                public void onSuccess(Object value) {
                    toast(getString(R.string.feedback_sent));
                    finish();
                }

                @Override
                protected void onFailure(Throwable e) {
                    submit.setEnabled(true);
                    toast(UserErrorMessage.fromThrowable(e));
                }
            });
    }
}
