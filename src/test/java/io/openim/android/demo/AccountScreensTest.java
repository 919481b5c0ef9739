package io.openim.android.demo;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONObject;
import com.mobile.auth.gatewayauth.PrivacyDialogActivity;

import io.openim.android.demo.ui.login.AccountAppealActivity;
import io.openim.android.demo.ui.login.AccountBanActivity;
import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.login.ResetPasswordActivity;
import io.openim.android.demo.ui.login.VerificationCodeActivity;
import io.openim.android.demo.ui.main.ContactListFragment;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.demo.ui.personal.FeedbackActivity;
import io.openim.android.demo.ui.personal.LoginRecordsActivity;
import io.openim.android.demo.ui.personal.ReportListActivity;
import io.openim.android.demo.ui.search.AddConversActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.widget.SearchInputView;
import io.openim.android.sdk.OpenIMClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import standin.SharedStandIn;
import standin.StandIn;

/**
 * The account screens against the stand-in server: password reset, a banned account's notice and
 * appeal, carrier one-click login, the profile rows, and finding a user or group by ID.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private static StandIn server;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void pointAtServer() throws Exception {
        server = SharedStandIn.get();
    }

    @After
    public void closeScreens() {
        // A shared view model (the login screens') must not keep this test's screens as observers.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).pause().stop().destroy();
        OpenIMClient.getInstance().logout(null);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @Test
    public void aResetCodeIsCheckedAndTheNewPasswordSignsIn() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.account)).setText("erin");
        login.findViewById(R.id.forgotPassword).performClick();
        Intent next = started(login, VerificationCodeActivity.class);
        String code = null;
        for (JSONObject sms : server.state().objects("smsOutbox")) {
            if ("13800000041".equals(sms.getString("phoneNumber"))) code = sms.getString("code");
        }
        assertNotNull(code);

        VerificationCodeActivity verify = open(VerificationCodeActivity.class, next);
        assertTrue(((TextView) verify.findViewById(R.id.resend)).getText().toString().startsWith("Resend code ("));
        EditText field = verify.findViewById(R.id.codeEditText);
        String wrong = code.substring(0, 5) + (code.charAt(5) == '9' ? '0' : (char) (code.charAt(5) + 1));
        field.setText(wrong);
        awaitTicking(() -> "VerifyCodeNotMatch".equals(notice()));
        assertNull(shadowOf(verify).peekNextStartedActivity());
        field.setText(code);
        next = started(verify, ResetPasswordActivity.class);

        ResetPasswordActivity reset = open(ResetPasswordActivity.class, next);
        ((EditText) reset.findViewById(R.id.edt2)).setText("fresh2024");
        ((EditText) reset.findViewById(R.id.edt3)).setText("fresh2024");
        reset.findViewById(R.id.submit).performClick();
        next = started(reset, LoginActivity.class);
        assertTrue(next.getBooleanExtra("skip_auto_one_click", false));

        LoginActivity again = open(LoginActivity.class, next);
        ((EditText) again.findViewById(R.id.account)).setText("erin");
        ((EditText) again.findViewById(R.id.password)).setText("fresh2024");
        again.findViewById(R.id.submit).performClick();
        acceptAgreement();
        started(again, MainActivity.class);
    }

    @Test
    public void aBannedAccountSeesItsNoticeAndFilesAnAppeal() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.account)).setText("dora");
        ((EditText) login.findViewById(R.id.password)).setText("dora1234");
        login.findViewById(R.id.submit).performClick();
        acceptAgreement();
        Intent next = started(login, AccountBanActivity.class);

        AccountBanActivity ban = open(AccountBanActivity.class, next);
        View root = ban.findViewById(android.R.id.content);
        awaitTicking(() -> text(root, "Account suspended") != null);
        assertNotNull(text(root, "sending spam to strangers"));
        text(root, "Appeal").performClick();
        next = started(ban, AccountAppealActivity.class);

        AccountAppealActivity appeal = open(AccountAppealActivity.class, next);
        ((EditText) appeal.findViewById(R.id.appealContent)).setText("The messages were to my own team.");
        appeal.findViewById(R.id.appealSubmit).performClick();
        View appealRoot = appeal.findViewById(android.R.id.content);
        awaitTicking(() -> text(appealRoot, "Appeal status: pending") != null);
        JSONObject filed = null;
        for (JSONObject item : server.state().objects("accountAppeals")) {
            if ("1040".equals(item.getString("userID"))) filed = item;
        }
        assertEquals("The messages were to my own team.", filed.getString("content"));
    }

    @Test
    public void carrierOneClickLaysOutItsConsentDialogAndSignsIn() throws Exception {
        System.setProperty("rallevik.carrier.number", "13800000002");
        try {
            LoginActivity login = open(LoginActivity.class, null);
            login.findViewById(R.id.oneClickLogin).performClick();
            acceptAgreement();
            Intent next = started(login, PrivacyDialogActivity.class);

            PrivacyDialogActivity dialog = open(PrivacyDialogActivity.class, next);
            // The login screen fitted the SDK's dialog: title and body now scroll above the footer.
            View title = dialog.findViewById(com.mobile.auth.R.id.authsdk_privacy_title_view);
            assertTrue(title.getParent() instanceof LinearLayout);
            text(dialog.findViewById(android.R.id.content), "Agree and sign in").performClick();
            started(login, MainActivity.class);
        } finally {
            System.clearProperty("rallevik.carrier.number");
        }
    }

    @Test
    public void profileRowsListLoginsAndReportsAndTakeFeedback() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.men3).performClick();
        awaitTicking(() -> main.findViewById(R.id.deviceManagement) != null);

        main.findViewById(R.id.deviceManagement).performClick();
        Intent next = started(main, LoginRecordsActivity.class);
        RecyclerView logins = open(LoginRecordsActivity.class, next)
            .findViewById(R.id.recyclerView);
        // The two seeded devices and this sign-in at least.
        awaitTicking(() -> logins.getAdapter().getItemCount() >= 3);

        main.findViewById(R.id.myReportsLy).performClick();
        next = started(main, ReportListActivity.class);
        RecyclerView reports = open(ReportListActivity.class, next)
            .findViewById(R.id.recyclerView);
        awaitTicking(() -> reports.getAdapter().getItemCount() == 2);

        main.findViewById(R.id.feedbackLy).performClick();
        next = started(main, FeedbackActivity.class);
        FeedbackActivity feedback = open(FeedbackActivity.class, next);
        ((EditText) feedback.findViewById(R.id.feedbackContent)).setText("Calls drop on weak networks");
        feedback.findViewById(R.id.submit).performClick();
        awaitTicking(feedback::isFinishing);
        JSONObject sent = null;
        for (JSONObject item : server.state().objects("accountFeedback")) {
            if ("1001".equals(item.getString("userID"))) sent = item;
        }
        assertEquals("Calls drop on weak networks", sent.getString("content"));
        assertEquals(1, sent.getJSONObject("evidence").getIntValue("version"));
    }

    @Test
    public void aUserAndAGroupAreFoundByIdAndAnUnknownIdSaysSo() throws Exception {
        signIn();
        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.men2).performClick();
        AtomicReference<View> add = new AtomicReference<>();
        awaitTicking(() -> {
            for (Fragment page : main.getSupportFragmentManager().getFragments()) {
                if (page instanceof ContactListFragment && page.getView() != null) add.set(page.getView().findViewById(R.id.addAction));
            }
            return add.get() != null;
        });
        add.get().performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        Intent next = started(main, AddConversActivity.class);

        AddConversActivity people = open(AddConversActivity.class, next);
        RecyclerView found = search(people, "1002");
        awaitTicking(() -> found.getVisibility() == View.VISIBLE && found.getAdapter().getItemCount() == 1);
        search(people, "4242");
        TextView notFound = people.findViewById(R.id.notFind);
        awaitTicking(() -> notFound.getVisibility() == View.VISIBLE);
        assertEquals("No user has this ID.", notFound.getText().toString());

        add.get().performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        AddConversActivity groups = open(AddConversActivity.class, started(main, AddConversActivity.class));
        RecyclerView group = search(groups, "2001");
        awaitTicking(() -> group.getVisibility() == View.VISIBLE && group.getAdapter().getItemCount() == 1);
        assertFalse(((TextView) groups.findViewById(R.id.notFind)).isShown());
    }

    private static RecyclerView search(Activity screen, String keyword) {
        ((SearchInputView) screen.findViewById(R.id.input)).getEditText().setText(keyword);
        screen.findViewById(R.id.searchAction).performClick();
        return screen.findViewById(R.id.recyclerView);
    }

    private static void signIn() {
        assertEquals("1001", StandInSession.login("alice", "alice123").userID);
    }

    private static void acceptAgreement() {
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.agreementPromptAccept).performClick();
    }

    /** Waits for {@code screen} to start an activity, which must be of that type. */
    private static Intent started(Activity screen, Class<? extends Activity> type) {
        awaitTicking(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The view under {@code root} that shows exactly {@code text}, or null. */
    private static View text(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of the latest notice: a popup over the resumed screen, or a system toast. */
    private static String notice() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) return ((TextView) popup.getContentView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }
}
