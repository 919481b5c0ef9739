package io.openim.android.demo.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.reactivex.disposables.CompositeDisposable;

/**
 * Files the appeal of a banned account, in the appeal session AccountBanActivity opened (extra
 * "account_appeal_session_handle"), or shows the appeal already filed. Runs while signed out.
 */
public class AccountAppealActivity extends AppCompatActivity {
    public static final String EXTRA_SESSION_HANDLE = "account_appeal_session_handle";

    private final CompositeDisposable requests = new CompositeDisposable();
    private final AccountAppeals api = new AccountAppeals();
    private AccountAppeals.Session session;
    private EditText content;
    private String draft = "";
    private String error = "";
    private boolean busy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (BaseApp.inst().loginCertificate != null) {
            finish();
            return;
        }
        session = AccountAppeals.held(getIntent().getStringExtra(EXTRA_SESSION_HANDLE));
        if (session == null) {
            // The session lived in a process that is gone: the ban screen opens it again.
            String userID = getIntent().getStringExtra(AccountBanActivity.EXTRA_USER_ID);
            if (!TextUtils.isEmpty(userID)) {
                startActivity(new Intent(this, AccountBanActivity.class)
                    .putExtra(AccountBanActivity.EXTRA_USER_ID, userID));
            }
            finish();
            return;
        }
        render();
    }

    @Override
    protected void onDestroy() {
        requests.dispose();
        api.close();
        super.onDestroy();
    }

    private void submit() {
        draft = content.getText().toString().trim();
        if (busy || draft.isEmpty()) return;
        busy = true;
        error = "";
        render();
        requests.add(api.submit(session, draft).compose(N.IOMain()).subscribe(appeal -> {
            busy = false;
            session.appeal = appeal;
            render();
        }, throwable -> {
            busy = false;
            error = throwable instanceof AccountAppeals.Failure ? throwable.getMessage()
                : getString(R.string.appeal_failed);
            render();
        }));
    }

    private void render() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = AccountBanViews.column(this, 24);
        layout.setBackground(AccountBanViews.background(this, Color.WHITE, 24, false));
        TextView title = AccountBanViews.text(this, getString(R.string.appeal_title), 22, AccountBanViews.INK, true);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        AccountBanViews.gap(layout, 18);
        LinearLayout card = AccountBanViews.card(this, true);
        AccountBanViews.row(card, session.notice.getString("accountLabel"), AccountBanViews.account(session.userID),
            AccountBanViews.MUTED, true);
        AccountBanViews.row(card, session.notice.getString("reasonLabel"), session.notice.getString("reason"),
            AccountBanViews.RED, false);
        layout.addView(card);
        AccountBanViews.gap(layout, 18);

        JSONObject appeal = session.appeal;
        if (appeal != null) {
            layout.addView(AccountBanViews.text(this, getString(R.string.appeal_status, appeal.getString("status")),
                15, AccountBanViews.INK, true));
            AccountBanViews.gap(layout, 8);
            layout.addView(AccountBanViews.text(this, appeal.getString("content"), 15, AccountBanViews.MUTED, false));
        } else {
            layout.addView(AccountBanViews.text(this, getString(R.string.appeal_prompt), 15, AccountBanViews.MUTED, false));
            content = new EditText(this);
            content.setId(R.id.appealContent);
            content.setHint(R.string.appeal_hint);
            content.setMinLines(3);
            content.setGravity(Gravity.TOP);
            content.setText(draft);
            layout.addView(content);
        }
        if (!error.isEmpty()) {
            AccountBanViews.gap(layout, 12);
            layout.addView(AccountBanViews.text(this, error, 14, AccountBanViews.RED, false));
        }
        AccountBanViews.gap(layout, 22);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(AccountBanViews.action(this, session.notice.getString("dismissText"), false, v -> finish()),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (appeal == null) {
            LinearLayout.LayoutParams primary = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            primary.setMarginStart(AccountBanViews.dp(this, 12));
            TextView send = AccountBanViews.action(this, getString(busy ? R.string.appeal_submitting : R.string.appeal_submit),
                true, busy ? null : v -> submit());
            send.setId(R.id.appealSubmit);
            actions.addView(send, primary);
        }
        layout.addView(actions);
        scroll.addView(layout);
        setContentView(scroll);
    }
}
