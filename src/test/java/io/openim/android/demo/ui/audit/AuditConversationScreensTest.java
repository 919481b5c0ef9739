package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.SharedStandIn;
import standin.State;

/** A seeded reviewer works in an audited conversation (Alice and Carol) on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
// A tall screen keeps the whole short history in view.
@Config(application = BaseApp.class, qualifiers = "w400dp-h1400dp")
public class AuditConversationScreensTest {
    private State server;
    private Object savedAudit;

    @Before
    public void signIn() throws Exception {
        server = SharedStandIn.fresh().state();
        // The audit list's order and marks are other tests' too: this test's changes are undone.
        synchronized (server) {
            savedAudit = server.data.getJSONObject("messageAudit").clone();
            savedAudit = com.alibaba.fastjson2.JSON.parseObject(((JSONObject) savedAudit).toJSONString());
        }
        StandInSession.logout();
        StandInSession.login("reviewer", "review123");
        CustomerServiceRepository.getInstance().refreshCapabilities();
        await(() -> CustomerServiceRepository.getInstance().capabilities.val() != null
                && CustomerServiceRepository.getInstance().capabilities.val().canAuditMessages());
    }

    @After
    public void restore() {
        synchronized (server) {
            server.data.put("messageAudit", savedAudit);
        }
        StandInSession.logout();
    }

    private static CustomerServiceRepository.AuditConversation aliceAndCarol() {
        CustomerServiceRepository.AuditConversation conversation = new CustomerServiceRepository.AuditConversation();
        conversation.conversationID = "si_1001_1003";
        conversation.userA = "1001";
        conversation.userB = "1003";
        return conversation;
    }

    private JSONArray storedMessages() {
        for (Object item : server.data.getJSONObject("messageAudit").getJSONArray("conversations")) {
            if ("si_1001_1003".equals(((JSONObject) item).getString("conversationID"))) {
                return ((JSONObject) item).getJSONArray("messages");
            }
        }
        throw new AssertionError("no conversation");
    }

    private static TextView row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView content = list.getChildAt(i).findViewById(R.id.auditRowContent);
            if (content.getText().toString().equals(text)) return content;
        }
        return null;
    }

    private static String meta(TextView content) {
        return ((TextView) ((View) content.getParent().getParent()).findViewById(R.id.auditRowMeta)).getText().toString();
    }

    /** The text view reading exactly text in the latest dialog, clicked. */
    private static void tapInDialog(String text) {
        await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void reviewerReadsSendsEditsInterceptsActsForTheRecipientAndSetsTheContactPolicy() {
        ActivityController<MessageAuditConversationActivity> controller = Robolectric.buildActivity(
                MessageAuditConversationActivity.class, MessageAuditConversationActivity.createIntent(
                        BaseApp.inst(), aliceAndCarol(), null, null)).setup();
        MessageAuditConversationActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.messages);
        await(() -> row(list, "No, never") != null && row(list, "Are you selling the account?") != null);
        View page = ((ViewGroup) activity.findViewById(R.id.auditConversationContent)).getChildAt(0);
        await(() -> page.getVisibility() == View.VISIBLE);

        // A blank draft is not sent; a text goes out as Alice and comes back from the server.
        EditText input = activity.findViewById(R.id.proxyInput);
        input.setText("   ");
        activity.findViewById(R.id.proxySend).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, storedMessages().size());
        input.setText("Please stop");
        activity.findViewById(R.id.proxySend).performClick();
        await(() -> row(list, "Please stop") != null && meta(row(list, "Please stop")).contains("审核代发")
                && !meta(row(list, "Please stop")).contains("发送"));
        JSONObject sent = storedMessages().getJSONObject(2);
        assertEquals("1001", sent.getString("sendID"));
        assertEquals("9001", sent.getString("proxyActorUserID"));

        // Edited through the message's actions; the history keeps the original.
        ((View) row(list, "Please stop").getParent().getParent()).performLongClick();
        tapInDialog("编辑");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.auditEditInput)).setText("Please stop now");
        edit.findViewById(R.id.auditEditSave).performClick();
        await(() -> row(list, "Please stop now") != null);
        assertEquals("Please stop now", storedMessages().getJSONObject(2).getJSONObject("textElem").getString("content"));
        assertEquals("Please stop", storedMessages().getJSONObject(2).getJSONObject("originalContent").getString("text"));

        // Interception after two confirmations; a new send is then held from Carol.
        activity.findViewById(R.id.auditIntercept).performClick();
        tapInDialog("继续");
        tapInDialog("确认开启");
        await(() -> ((TextView) activity.findViewById(R.id.auditSubtitle)).getText().toString().contains("拦截中"));
        input.setText("Held");
        activity.findViewById(R.id.proxySend).performClick();
        await(() -> storedMessages().size() == 4);
        assertTrue(storedMessages().getJSONObject(3).getBooleanValue("intercepted"));

        // Carol's message revoked, then deleted, for its recipient Alice.
        ((View) row(list, "Are you selling the account?").getParent().getParent()).performLongClick();
        tapInDialog("撤回");
        await(() -> meta(row(list, "Are you selling the account?")).contains("接收方已撤回"));
        // The sheet reloads the message's new revision before it offers the next action.
        await(() -> find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "接收方已撤回") != null);
        tapInDialog("删除");
        await(() -> meta(row(list, "Are you selling the account?")).contains("接收方已删除"));
        assertEquals("deleted", storedMessages().getJSONObject(0).getString("recipientView"));
        ShadowDialog.getLatestDialog().dismiss();

        // Alice's stranger-contact policy, confirmed, is kept by the server.
        await(() -> activity.findViewById(R.id.auditContactSwitch).isEnabled());
        activity.findViewById(R.id.auditContactSwitch).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ((com.google.android.material.switchmaterial.SwitchMaterial)
                activity.findViewById(R.id.auditContactSwitch)).isChecked() && !activityBusy(activity));
        assertTrue(server.data.getJSONObject("messageAudit").getJSONObject("contactPolicies")
                .getJSONObject("1001").getBooleanValue("blockStrangers"));

        // The server withdraws the reviewer's audit access: back on the page, it closes.
        synchronized (server) {
            server.data.getJSONObject("messageAudit").getJSONArray("reviewers").getJSONObject(0).put("messageAudit", false);
        }
        controller.pause().resume();
        await(activity::isFinishing);
    }

    private static boolean activityBusy(MessageAuditConversationActivity activity) {
        return activity.findViewById(R.id.auditContactLoading).getVisibility() == View.VISIBLE;
    }

    @Test
    public void profileShowsTheServersUserAndOpensTheConversation() {
        CustomerServiceRepository.AuditProfile carol = new CustomerServiceRepository.AuditProfile();
        carol.userID = "1003";
        MessageAuditUserProfileActivity activity = Robolectric.buildActivity(MessageAuditUserProfileActivity.class,
                MessageAuditUserProfileActivity.createIntent(BaseApp.inst(), carol, "si_1001_1003", false, true,
                        "1001", "1003").putExtra("audit_peer_name", "Alice")).setup().get();
        TextView name = activity.findViewById(R.id.auditProfileName);
        await(() -> "Carol".equals(name.getText().toString()));
        TextView conversation = activity.findViewById(R.id.auditProfileConversation);
        assertEquals("与 Alice 的对话 · 已标记", conversation.getText().toString());
        conversation.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageAuditConversationActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
