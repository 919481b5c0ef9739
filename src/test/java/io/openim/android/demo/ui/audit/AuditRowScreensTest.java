package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.StandInSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

/**
 * From the main screen's audit tab, the seeded reviewer opens Alice and Carol's row, its users'
 * profiles and conversation lists, and works in the conversation on the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
// A tall screen keeps the whole short history in view.
@Config(qualifiers = "w400dp-h1400dp")
public class AuditRowScreensTest {
    private State server;
    private MainActivity main;

    @Before
    public void openAuditTab() throws Exception {
        server = AuditTab.reviewer().state();
        main = AuditTab.open().get();
    }

    @After
    public void signOut() {
        StandInSession.logout();
    }

    /** Alice and Carol's row in the audit tab, once listed. */
    private View aliceAndCarol() {
        View[] row = new View[1];
        await(() -> (row[0] = AuditTab.row(AuditTab.list(main), "Alice", "Carol")) != null);
        return row[0];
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
            for (int id : new int[]{R.id.leftContent, R.id.rightContent}) {
                TextView content = list.getChildAt(i).findViewById(id);
                if (content.isShown() && content.getText().toString().equals(text)) return content;
            }
        }
        return null;
    }

    private static String meta(TextView content) {
        View bubble = (View) content.getParent().getParent();
        TextView meta = bubble.findViewById(bubble.getId() == R.id.leftBubble ? R.id.leftMeta : R.id.rightMeta);
        return meta.getText().toString();
    }

    /** The text view reading exactly text in the latest dialog, clicked. */
    private static void tapInDialog(String text) {
        await(() -> AuditTab.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        AuditTab.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void rowOpensTheConversationWhereTheReviewerReadsSendsAndActs() {
        // Carol shares her live location; the history shows it as a card.
        JSONObject share = new JSONObject().fluentPut("customType", 931).fluentPut("data", new JSONObject()
                .fluentPut("sessionId", "loc-1").fluentPut("state", "active").fluentPut("participants", new JSONArray()
                        .fluentAdd(new JSONObject().fluentPut("userID", "1003").fluentPut("state", "sharing")
                                .fluentPut("address", "1 Harbour Road, Springfield")
                                .fluentPut("latitude", 31.23).fluentPut("longitude", 121.47))));
        synchronized (server) {
            storedMessages().add(new JSONObject().fluentPut("clientMsgID", "c-loc").fluentPut("serverMsgID", "s-loc")
                    .fluentPut("sendID", "1003").fluentPut("recvID", "1001").fluentPut("sessionType", 1)
                    .fluentPut("contentType", 110).fluentPut("seq", 3).fluentPut("status", 2)
                    .fluentPut("sendTime", 1700000380000L).fluentPut("createTime", 1700000380000L)
                    .fluentPut("customElem", new JSONObject().fluentPut("data", share.toJSONString())));
        }
        aliceAndCarol().performClick();
        ActivityController<MessageAuditConversationActivity> controller =
                StandInSession.follow(main, MessageAuditConversationActivity.class);
        MessageAuditConversationActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.messages);
        await(() -> row(list, "No, never") != null && row(list, "Are you selling the account?") != null);
        View page = ((ViewGroup) activity.findViewById(R.id.auditConversationContent)).getChildAt(0);
        await(() -> page.getVisibility() == View.VISIBLE);

        // The location's sharing record lists Carol's address and opens it on a map.
        View card = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.leftAttachment, R.id.rightAttachment}) {
                View attachment = list.getChildAt(i).findViewById(id);
                if (attachment.isShown()) card = attachment;
            }
        }
        assertTrue(AuditTab.find(card, "实时位置 · 共享中") != null);
        card.performClick();
        tapInDialog("查看位置 ›");
        assertTrue(AuditTab.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 Harbour Road, Springfield") != null);
        assertEquals("geo:31.23,121.47?q=31.23,121.47(Carol)",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A blank draft is not sent; a text goes out as Alice and comes back from the server.
        EditText input = activity.findViewById(R.id.proxyInput);
        input.setText("   ");
        activity.findViewById(R.id.proxySend).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(3, storedMessages().size());
        input.setText("Please stop");
        activity.findViewById(R.id.proxySend).performClick();
        await(() -> row(list, "Please stop") != null && meta(row(list, "Please stop")).contains("审核代发")
                && !meta(row(list, "Please stop")).contains("发送"));
        JSONObject sent = storedMessages().getJSONObject(3);
        assertEquals("1001", sent.getString("sendID"));
        assertEquals("9001", sent.getString("proxyActorUserID"));

        // Edited through the message's actions; the history keeps the original.
        ((View) row(list, "Please stop").getParent().getParent()).performLongClick();
        tapInDialog("编辑");
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.auditEditInput)).setText("Please stop now");
        edit.findViewById(R.id.auditEditSave).performClick();
        await(() -> row(list, "Please stop now") != null);
        assertEquals("Please stop", sent.getJSONObject("originalContent").getString("text"));

        // Dave's card, looked up and sent as Alice.
        activity.findViewById(R.id.proxyAttachmentToggle).performClick();
        activity.findViewById(R.id.proxyCard).performClick();
        AuditCardDialog cards = (AuditCardDialog) ShadowDialog.getLatestDialog();
        ((EditText) cards.findViewById(R.id.cardLookupInput)).setText("1004");
        cards.findViewById(R.id.cardLookupAction).performClick();
        await(() -> cards.findViewById(R.id.cardConfirm).isEnabled());
        assertEquals("名片账号：Dave（ID：1004）",
                ((TextView) cards.findViewById(R.id.cardPreviewIdentity)).getText().toString());
        cards.findViewById(R.id.cardConfirm).performClick();
        await(() -> !cards.isShowing() && storedMessages().size() == 5);
        assertEquals("1004", storedMessages().getJSONObject(4).getJSONObject("cardElem").getString("userID"));

        // Interception after two confirmations; a new send is then held from Carol.
        activity.findViewById(R.id.auditIntercept).performClick();
        tapInDialog("继续");
        tapInDialog("确认开启");
        await(() -> ((TextView) activity.findViewById(R.id.auditSubtitle)).getText().toString().contains("拦截中"));
        input.setText("Held");
        activity.findViewById(R.id.proxySend).performClick();
        await(() -> storedMessages().size() == 6);
        assertTrue(storedMessages().getJSONObject(5).getBooleanValue("intercepted"));

        // Carol's message revoked, then deleted, for its recipient Alice.
        ((View) row(list, "Are you selling the account?").getParent().getParent()).performLongClick();
        tapInDialog("撤回");
        await(() -> meta(row(list, "Are you selling the account?")).contains("接收方已撤回"));
        // The sheet reloads the message's new revision before it offers the next action.
        await(() -> AuditTab.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "接收方已撤回") != null);
        tapInDialog("删除");
        await(() -> meta(row(list, "Are you selling the account?")).contains("接收方已删除"));
        assertEquals("deleted", storedMessages().getJSONObject(0).getString("recipientView"));
        ShadowDialog.getLatestDialog().dismiss();

        // Alice's stranger-contact policy, confirmed, is kept by the server.
        SwitchMaterial contact = activity.findViewById(R.id.auditContactSwitch);
        await(contact::isEnabled);
        contact.performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> contact.isChecked()
                && activity.findViewById(R.id.auditContactLoading).getVisibility() != View.VISIBLE);
        assertTrue(server.data.getJSONObject("messageAudit").getJSONObject("contactPolicies")
                .getJSONObject("1001").getBooleanValue("blockStrangers"));

        // The server withdraws the reviewer's audit access: back on the page, it closes.
        synchronized (server) {
            server.data.getJSONObject("messageAudit").getJSONArray("reviewers").getJSONObject(0).put("messageAudit", false);
        }
        controller.pause().resume();
        await(activity::isFinishing);
    }

    @Test
    public void rowOpensAUsersProfileAndConversations() {
        // Carol's avatar: her profile, from which her conversation with Alice opens again.
        aliceAndCarol().findViewById(R.id.avatarB).performClick();
        MessageAuditUserProfileActivity profile = StandInSession.follow(main, MessageAuditUserProfileActivity.class).get();
        TextView name = profile.findViewById(R.id.auditProfileName);
        await(() -> "Carol".equals(name.getText().toString()));
        profile.findViewById(R.id.auditProfileConversation).performClick();
        StandInSession.follow(profile, MessageAuditConversationActivity.class);

        // Alice's name: the audit list of her conversations only.
        aliceAndCarol().findViewById(R.id.nameA).performClick();
        MessageAuditUserConversationsActivity conversations =
                StandInSession.follow(main, MessageAuditUserConversationsActivity.class).get();
        assertEquals("Alice 的对话", ((TextView) conversations.findViewById(R.id.auditUserTitle)).getText().toString());
        RecyclerView list = conversations.findViewById(R.id.auditUserConversations).findViewById(R.id.list);
        await(() -> AuditTab.row(list, "Alice", "Carol") != null);
    }
}
