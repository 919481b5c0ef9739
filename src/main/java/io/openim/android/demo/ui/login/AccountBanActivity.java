/*
 * Shows a blocked-account notice and lets the user open or resume an appeal session, then hands
 * off to the appeal screen. onCreate reads a user ID and a JSON selector from the intent, and if
 * the selector is non-empty it calls open() at once; otherwise render() shows an input whose text
 * open() turns into a selector. open() runs api.openOrResume and stores either the session or an
 * error message, and each change is shown by render(), which rebuilds the whole view tree from the
 * fields busy, confirmed, session, error and renew. Every callback first checks current(), so
 * stale results are dropped once the account generation changes, the screen closes or a login
 * certificate appears.
 */
package io.openim.android.demo.ui.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.appeal.AccountAppeals;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.reactivex.disposables.CompositeDisposable;

public class AccountBanActivity extends AppCompatActivity {
    /**
     * A non-empty value sets confirmed and replaces any selector passed in the intent.
     */
    public static final String EXTRA_USER_ID = "blocked_session_user_id";
    /**
     * When true, open() asks openOrResume to renew even if the renew field is still false.
     */
    public static final String EXTRA_RENEW = "renew_appeal_receipt";

    /**
     * Holds the openOrResume subscription so onDestroy can dispose it.
     */
    private final CompositeDisposable requests = new CompositeDisposable();
    /**
     * Account generation captured when the activity is constructed; current() compares it with the
     * live value.
     */
    private final long epoch = AppEndpoints.accountGeneration();

    private AccountAppeals api;
    private AccountAppeals.Session session;
    /**
     * An empty selector means the user must type an identifier first.
     */
    private JSONObject selector;
    private EditText identity;
    private String userID = "";
    private String error = "";
    /**
     * Keeps typed text across render() calls, because each call creates a new EditText.
     */
    private String draft = "";
    private boolean busy;
    private boolean confirmed;
    /**
     * Set after a failure with code 1002, 1501 or 1503; it changes the primary label and requests
     * renewal on the next open().
     */
    private boolean renew;

    /** Creates the appeal client; subclasses may supply their own. */
    protected AccountAppeals createApi() {
        return new AccountAppeals();
    }

    /**
     * False once the account generation has moved on, the activity is finishing or destroyed, or a
     * login certificate exists.
     */
    private boolean current() { return epoch == AppEndpoints.accountGeneration() && !isFinishing() && !isDestroyed() && BaseApp.inst().loginCertificate == null; }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes before api is created, which is why onDestroy checks api for null.
        if (!current()) { finish(); return; }
        api = createApi();
        userID = getIntent().getStringExtra(EXTRA_USER_ID);
        // confirmed is true only when a non-empty ID was passed, so the title then comes from the
        // notice.
        if(userID == null) userID = ""; confirmed = !userID.isEmpty();
        String raw = getIntent().getStringExtra("account_appeal_selector");
        // With no selector extra an empty object is used, which leads render() to show the
        // identifier input.
        selector = raw == null ? AccountAppeals.object() : JSON.parseObject(raw);
        // For example, an ID of "42" gives the selector {"userID":"42"} whatever the selector
        // extra held.
        if(!userID.isEmpty()) selector = AccountAppeals.object("userID", userID);
        setFinishOnTouchOutside(false);
        render();
        // Starts the lookup without a tap when the intent already identifies the account.
        if (!selector.isEmpty()) open();
    }

    /**
     * A login made while this screen was in the background closes it on return.
     */
    @Override protected void onResume() { super.onResume(); if(BaseApp.inst().loginCertificate != null) finish(); }

    /**
     * Disposing first stops subscription callbacks from running into a destroyed activity.
     */
    @Override protected void onDestroy() { requests.dispose(); if(api != null) api.close(); super.onDestroy(); }

    private void open() {
        // The busy flag blocks a second request from repeated taps while one is running.
        if(busy || !current()) return;
        // With no selector the typed text is used; blank input returns without a request or an
        // error.
        if (selector.isEmpty()) {
            draft = identity == null ? "" : identity.getText().toString().trim();
            if (draft.isEmpty()) return;
            selector = AccountAppeals.object("identifier", draft);
        }
        // Rendering with busy set shows the loading label and disables the primary action.
        busy = true; error = ""; render();
        requests.add(api.openOrResume(this, selector, renew || getIntent().getBooleanExtra(EXTRA_RENEW, false)).compose(N.IOMain()).subscribe(opened -> {
            if(!current()) return;
            // Taking userID from the session lets the account row show it even when the lookup was
            // by identifier.
            session = opened; userID = opened.userID; confirmed = true; busy = false; render();
        }, throwable -> {
            if(!current()) return;
            busy = false; renew = throwable instanceof AccountAppeals.Failure && (((AccountAppeals.Failure)throwable).code == 1002 || ((AccountAppeals.Failure)throwable).code == 1501 || ((AccountAppeals.Failure)throwable).code == 1503);
            // Failures that are not AccountAppeals.Failure get a fixed local message instead of
            // their own text.
            error = throwable instanceof AccountAppeals.Failure ? throwable.getMessage() : "本机申诉记录暂时无法读取，请重试";
            render();
        }));
    }

    /**
     * Colours the first occurrence of emphasis red; for source "reason: spam" and emphasis "spam",
     * start is 8 and the span covers 8 to 12. If emphasis is not found, the text stays plain
     * muted.
     */
    private TextView highlighted(String source, String emphasis) {
        TextView view = AccountBanViews.text(this, source, 15, AccountBanViews.MUTED, false);
        int start = source.indexOf(emphasis);
        if (start >= 0) {
            SpannableString spannable = new SpannableString(source);
            spannable.setSpan(new ForegroundColorSpan(AccountBanViews.RED), start, start + emphasis.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannable);
        }
        return view;
    }

    private void render() {
        // Until a session exists, labels and texts come from AccountAppeals.defaultNotice().
        JSONObject notice = session == null ? AccountAppeals.defaultNotice() : session.notice;
        ScrollView scroll = new ScrollView(this);
        LinearLayout layout = AccountBanViews.column(this, 24);
        layout.setBackground(AccountBanViews.background(this, Color.WHITE, 24, false));
        LinearLayout.LayoutParams symbolLayout = new LinearLayout.LayoutParams(AccountBanViews.dp(this, 72), AccountBanViews.dp(this, 72));
        symbolLayout.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(AccountBanViews.symbol(this, 72), symbolLayout);
        AccountBanViews.gap(layout, 22);

        TextView title = AccountBanViews.text(this, confirmed ? notice.getString("title") : "账号申诉", 25, AccountBanViews.INK, true);
        title.setGravity(Gravity.CENTER);
        layout.addView(title);
        AccountBanViews.gap(layout, 24);

        // Three states: a confirmed account shows the notice, an empty selector shows the input,
        // and anything else shows a querying message.
        if (confirmed) {
            layout.addView(highlighted(notice.getString("description"), notice.getString("reason")));
            AccountBanViews.gap(layout, 14);
            layout.addView(highlighted(notice.getString("decisionDescription"), notice.getString("result")));
            AccountBanViews.gap(layout, 18);
            LinearLayout card = AccountBanViews.card(this, true);
            AccountBanViews.row(card, notice.getString("accountLabel"), AccountBanViews.account(userID), AccountBanViews.MUTED, true);
            AccountBanViews.row(card, notice.getString("reasonLabel"), notice.getString("reason"), AccountBanViews.MUTED, true);
            AccountBanViews.row(card, notice.getString("resultLabel"), notice.getString("result"), AccountBanViews.RED, false);
            layout.addView(card);
            AccountBanViews.gap(layout, 20);
            layout.addView(AccountBanViews.text(this, notice.getString("appealDescription"), 15, AccountBanViews.MUTED, false));
        } else if (selector.isEmpty()) {
            layout.addView(AccountBanViews.text(this, "填写需要申诉的账号 ID 或手机号。", 15, AccountBanViews.MUTED, false));
            identity = new EditText(this); identity.setHint("账号 ID / 手机号");
            identity.setSingleLine(true); identity.setText(draft);
            layout.addView(identity);
        } else {
            layout.addView(AccountBanViews.text(this, "正在查询账号申诉入口。", 15, AccountBanViews.MUTED, false));
        }

        if (!error.isEmpty()) { AccountBanViews.gap(layout, 14); layout.addView(AccountBanViews.text(this, error, 14, AccountBanViews.RED, false)); }
        AccountBanViews.gap(layout, 22);
        LinearLayout actions = new LinearLayout(this);
        actions.addView(AccountBanViews.action(this, notice.getString("dismissText"), false, v -> finish()), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams primaryLayout = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        primaryLayout.setMarginStart(AccountBanViews.dp(this, 12));
        // Label priority: busy, then no session (reopen if renew is set, otherwise open), then the
        // notice's appealText. A null listener while busy makes the action disabled.
        actions.addView(AccountBanViews.action(this, busy ? "正在加载…" : session == null ? (renew ? "重新打开申诉" : "打开申诉") : notice.getString("appealText"), true, busy ? null : v -> {
            if(session == null) { open(); return; }
            // Passes the value from AccountAppeals.hold(session) together with the session user ID
            // to the appeal screen.
            startActivity(new Intent(this, AccountAppealActivity.class).putExtra(AccountAppealActivity.EXTRA_SESSION_HANDLE, AccountAppeals.hold(session)).putExtra(EXTRA_USER_ID, session.userID));
            // Finishing keeps Back from returning to this notice.
            finish();
        }), primaryLayout);
        layout.addView(actions);
        scroll.addView(layout);
        setContentView(scroll);
        // Width is the smaller of screen width minus 32dp and 440dp; on a 1080px screen at density
        // 3 that is min(984, 1320) = 984px.
        getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - AccountBanViews.dp(this, 32), AccountBanViews.dp(this, 440)), ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
