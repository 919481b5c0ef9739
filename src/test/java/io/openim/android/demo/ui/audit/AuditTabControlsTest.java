package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.StandInSession;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.State;

/**
 * The audit tab's own controls, from the main screen: search, group tabs and local groups, paging,
 * the long-press actions, row badges and the workspace kept across leaving and reopening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AuditTabControlsTest {
    private State server;
    private ActivityController<MainActivity> main;
    private View tab;

    @Before
    public void freshServer() throws Exception {
        server = AuditTab.reviewer().state();
        // The workspace store keeps its preferences for the process, as on a device.
        AuditWorkspaceStore.clear(RuntimeEnvironment.getApplication(), "9001");
    }

    @After
    public void signOut() {
        main.pause().stop().destroy();
        StandInSession.logout();
    }

    @Test
    public void searchGroupTabsLocalGroupsAndLoadMore() throws Exception {
        openAuditTab();
        RecyclerView list = tab.findViewById(R.id.list);
        // The first page holds 20 of the 21 audited conversations; reaching its end loads the rest.
        awaitTicking(() -> list.getAdapter().getItemCount() == 20);
        list.smoothScrollToPosition(19);
        awaitTicking(() -> list.getAdapter().getItemCount() == 21);

        search("1003");
        awaitRows("si_1003_1004", "si_1001_1003");
        search("transfer");
        awaitRows("si_1003_1004");
        tab.findViewById(R.id.clearSearch).performClick();
        awaitTicking(() -> list.getAdapter().getItemCount() == 20);

        chip("intercepting").performClick();
        awaitRows("si_1003_1004");
        chip("ongoing_calls").performClick();
        awaitRows("si_1001_1003", "si_1002_1005");
        chip("marked_users").performClick();
        awaitRows("si_1001_1003", "si_1001_1002");

        // A local group: created from its chip, then a conversation moved into it by long press.
        chip("__create").performClick();
        android.app.Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.groupName)).setText("Watch");
        create.findViewById(R.id.confirm).performClick();
        awaitRows();
        chip("all").performClick();
        awaitTicking(() -> row("si_1003_1004") != null);
        row("si_1003_1004").performLongClick();
        popup().findViewById(R.id.groupAction).performClick();
        childNamed(ShadowDialog.getLatestDialog().findViewById(R.id.groupList), "Watch").performClick();
        childNamed(tab.findViewById(R.id.groupStrip), "Watch").performClick();
        awaitRows("si_1003_1004");
    }

    @Test
    public void longPressMarksPinsAndMutesAndRowsShowUnreadAndPresence() throws Exception {
        openAuditTab();
        search("1002");
        awaitRows("si_1002_1005", "si_1001_1002");

        row("si_1001_1002").performLongClick();
        popup().findViewById(R.id.markAction).performClick();
        awaitTicking(() -> has("conversationMarks", "conversationID", "si_1001_1002"));
        chip("marked").performClick();
        awaitRows("si_1001_1002");

        // Pinning asks first, and pins under the user this reviewer marked (1001).
        row("si_1001_1002").performLongClick();
        popup().findViewById(R.id.pinAction).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitTicking(() -> has("pins", "userID", "1001"));

        // A marked conversation's offline reminder is turned off from the same menu.
        row("si_1001_1002").performLongClick();
        View mute = popup().findViewById(R.id.notificationAction);
        awaitTicking(mute::isEnabled);
        mute.performClick();
        awaitTicking(() -> has("notificationPreferences", "offlineMuted", "true"));

        // In the whole list the pinned conversation comes first.
        chip("all").performClick();
        awaitTicking(() -> row("si_1001_1002") != null && ((RecyclerView) tab.findViewById(R.id.list)).getChildAt(0)
                == row("si_1001_1002"));
        assertEquals(View.VISIBLE, row("si_1001_1002").findViewById(R.id.pinnedIcon).getVisibility());

        // Presence dots: the service desk is online, Bob is not.
        awaitTicking(() -> row("si_1002_1005") != null
                && row("si_1002_1005").findViewById(R.id.onlineB).getVisibility() == View.VISIBLE
                && row("si_1002_1005").findViewById(R.id.onlineA).getVisibility() == View.VISIBLE);
        View desk = row("si_1002_1005");
        assertEquals("在线", desk.findViewById(R.id.onlineB).getContentDescription());
        assertEquals("离线", desk.findViewById(R.id.onlineA).getContentDescription());

        // Two new messages in an audited conversation, between two pulls, show as unread on its row.
        synchronized (server) {
            for (Object item : audit().getJSONArray("conversations")) {
                JSONObject conversation = (JSONObject) item;
                if ("si_1002_1005".equals(conversation.getString("conversationID"))) {
                    for (int i = 9; i <= 10; i++) {
                        JSONObject message = new JSONObject();
                        message.put("clientMsgID", "c-si_1002_1005-" + i);
                        message.put("sendID", "1005");
                        message.put("recvID", "1002");
                        message.put("contentType", 101);
                        message.put("sendTime", System.currentTimeMillis());
                        message.put("textElem", new JSONObject().fluentPut("content", "Are you there?"));
                        conversation.getJSONArray("messages").add(message);
                    }
                }
            }
        }
        awaitTicking(() -> {
            TextView badge = row("si_1002_1005").findViewById(R.id.unreadBadge);
            return badge.getVisibility() == View.VISIBLE && "2".contentEquals(badge.getText());
        });
        // Only the conversation with the messages counts, not the pinned one pulled in the same batch.
        assertEquals("已标记对话，2条未读", chip("marked").getContentDescription());
        // The main navigation's audit tab shows the total.
        TextView total = main.get().findViewById(R.id.auditBadge);
        assertEquals(View.VISIBLE, total.getVisibility());
        assertEquals("2", total.getText().toString());
    }

    @Test
    public void theListIsRestoredAfterLeavingAndReopening() throws Exception {
        openAuditTab();
        RecyclerView list = tab.findViewById(R.id.list);
        awaitTicking(() -> list.getAdapter().getItemCount() == 20);
        list.smoothScrollToPosition(12);
        awaitTicking(() -> firstVisible(list) > 3 && list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        String anchor = idOf(list.getChildAt(0));

        // Leaving for another tab and coming back keeps the place.
        main.get().findViewById(R.id.men1).performClick();
        idle();
        main.get().findViewById(R.id.menAudit).performClick();
        idle();
        assertEquals(anchor, idOf(list.getChildAt(0)));

        // A new main screen reopens the list at the same place, then with the saved search and tab.
        reopen();
        RecyclerView reopened = tab.findViewById(R.id.list);
        awaitTicking(() -> reopened.getChildCount() > 0 && anchor.equals(idOf(reopened.getChildAt(0))));
        search("1003");
        chip("intercepting").performClick();
        awaitRows("si_1003_1004");
        idle();
        reopen();
        awaitRows("si_1003_1004");
        assertEquals("1003", ((EditText) tab.findViewById(R.id.searchInput)).getText().toString());
        assertTrue(chip("intercepting").isSelected());

        // A conversation left open comes back, with its draft, in the next main screen.
        row("si_1003_1004").performClick();
        ActivityController<MessageAuditConversationActivity> open =
                StandInSession.follow(main.get(), MessageAuditConversationActivity.class);
        ((EditText) open.get().findViewById(R.id.proxyInput)).setText("draft words");
        open.pause().stop().destroy();
        reopen();
        awaitTicking(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        EditText input = StandInSession.follow(main.get(), MessageAuditConversationActivity.class)
                .get().findViewById(R.id.proxyInput);
        awaitTicking(() -> "draft words".contentEquals(input.getText()));
    }

    // ------------------------------------------------------------------ helpers

    private void openAuditTab() {
        main = AuditTab.open();
        awaitTicking(() -> AuditTab.list(main.get()) != null && AuditTab.list(main.get()).getAdapter() != null);
        tab = AuditTab.fragment(main.get()).getView();
    }

    private void reopen() throws Exception {
        main.pause().stop().destroy();
        idle();
        openAuditTab();
    }

    private void search(String text) {
        ((EditText) tab.findViewById(R.id.searchInput)).setText(text);
        tab.findViewById(R.id.searchButton).performClick();
    }

    private TextView chip(String key) {
        return tab.findViewById(R.id.groupStrip).findViewWithTag(key);
    }

    private static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The row on screen of a conversation, found by its two users' IDs. */
    private View row(String conversationID) {
        RecyclerView list = tab.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (conversationID.equals(idOf(list.getChildAt(i)))) return list.getChildAt(i);
        }
        return null;
    }

    private static String idOf(View row) {
        String a = ((TextView) row.findViewById(R.id.idA)).getText().toString().replace("ID：", "");
        String b = ((TextView) row.findViewById(R.id.idB)).getText().toString().replace("ID：", "");
        return "si_" + a + "_" + b;
    }

    private static int firstVisible(RecyclerView list) {
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    private void awaitRows(String... expected) {
        RecyclerView list = tab.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        try {
            awaitTicking(() -> {
                shown.clear();
                for (int i = 0; i < list.getChildCount(); i++) shown.add(idOf(list.getChildAt(i)));
                return list.getAdapter().getItemCount() == expected.length && shown.equals(Arrays.asList(expected));
            });
        } catch (AssertionError e) {
            throw new AssertionError("timed out " + shown);
        }
    }

    private boolean has(String name, String key, String value) {
        synchronized (server) {
            for (Object item : audit().getJSONArray(name)) {
                JSONObject entry = (JSONObject) item;
                if ("9001".equals(entry.getString("reviewerID")) && value.equals(entry.getString(key))) return true;
            }
        }
        return false;
    }

    private JSONObject audit() {
        return server.data.getJSONObject("messageAudit");
    }

    /** The chip of a group picker or strip whose label names the group. */
    private static View childNamed(ViewGroup parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (((TextView) parent.getChildAt(i)).getText().toString().contains(name)) return parent.getChildAt(i);
        }
        throw new AssertionError("no " + name);
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }
}
