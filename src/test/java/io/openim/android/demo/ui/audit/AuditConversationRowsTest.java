package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.await;
import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.demo.databinding.ItemMessageAuditMessageBinding;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouiconversation.widget.CardMessageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.State;

/**
 * The audit conversation's rows, opened from Alice and Carol's row in the main screen's audit tab:
 * drawn by the message row binding, and read on Alice's behalf through the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class AuditConversationRowsTest {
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

    /** The conversation of the two users, opened from its row in the audit tab; its message list. */
    private RecyclerView open(String a, String b) {
        View[] row = new View[1];
        await(() -> (row[0] = AuditTab.row(AuditTab.list(main), a, b)) != null);
        row[0].performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        MessageAuditConversationActivity activity =
                Robolectric.buildActivity(MessageAuditConversationActivity.class, next).setup().get();
        return activity.findViewById(R.id.messages);
    }

    private JSONArray storedMessages() {
        for (Object item : server.data.getJSONObject("messageAudit").getJSONArray("conversations")) {
            if ("si_1001_1003".equals(((JSONObject) item).getString("conversationID"))) {
                return ((JSONObject) item).getJSONArray("messages");
            }
        }
        throw new AssertionError("no conversation");
    }

    private void store(String id, String from, String to, int contentType, long sendTime, String key, JSONObject elem) {
        synchronized (server) {
            storedMessages().add(new JSONObject().fluentPut("clientMsgID", "c-" + id).fluentPut("serverMsgID", id)
                    .fluentPut("sendID", from).fluentPut("recvID", to).fluentPut("sessionType", 1)
                    .fluentPut("contentType", contentType).fluentPut("status", 2)
                    .fluentPut("sendTime", sendTime).fluentPut("createTime", sendTime).fluentPut(key, elem));
        }
    }

    /** The shown row whose side's content or card reads text. */
    private static ItemMessageAuditMessageBinding shown(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ItemMessageAuditMessageBinding row = ItemMessageAuditMessageBinding.bind(list.getChildAt(i));
            for (TextView content : new TextView[]{row.leftContent, row.rightContent}) {
                if (content.isShown() && text.contentEquals(content.getText())) return row;
            }
            for (View card : new View[]{row.leftAttachment, row.rightAttachment}) {
                View bubble = ((ViewGroup) card).getChildAt(0);
                if (card.isShown() && bubble instanceof CardMessageView
                        && text.equals(nickname((CardMessageView) bubble))) return row;
            }
        }
        return null;
    }

    /** The card's first line of text (its nickname). */
    private static String nickname(CardMessageView card) {
        ViewGroup top = (ViewGroup) card.getChildAt(0);
        return ((TextView) ((ViewGroup) top.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void emojiOnlyTextIsDrawnLargeAndACardAsItsSummary() {
        store("s-emoji", "1003", "1001", 101, 1700000400000L, "textElem",
                new JSONObject().fluentPut("content", "[聊往表情1]"));
        store("s-card", "1001", "1003", 108, 1700000420000L, "cardElem",
                new JSONObject().fluentPut("userID", "1004").fluentPut("nickname", "Dave").fluentPut("faceURL", ""));
        RecyclerView list = open("Alice", "Carol");
        await(() -> shown(list, "[聊往表情1]") != null && shown(list, "Dave") != null);

        // Carol's lone emoji: large, with no bubble, its time in the capsule over it.
        ItemMessageAuditMessageBinding emoji = shown(list, "[聊往表情1]");
        assertNull(emoji.rightBubble.getBackground());
        assertEquals(View.GONE, emoji.rightMeta.getVisibility());
        assertEquals(View.VISIBLE, emoji.rightEmojiMeta.getVisibility());
        assertEquals(Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 48f,
                list.getResources().getDisplayMetrics())), emoji.rightContent.getMinHeight());

        // Alice's card of Dave: a card bubble without its "[名片]" prefix, with no tap action.
        ItemMessageAuditMessageBinding card = shown(list, "Dave");
        assertEquals(View.GONE, card.leftTextBubble.getVisibility());
        assertFalse(card.leftAttachment.getChildAt(0).hasOnClickListeners());
    }

    @Test
    public void carolsMessagesToAliceAreReadOnHerBehalfInBatchesBySource() {
        // A message held from Alice by an interception, beside the seed's earlier one she never read.
        store("s-held", "1003", "1001", 101, 1700000400000L, "textElem",
                new JSONObject().fluentPut("content", "Held for Alice"));
        synchronized (server) {
            storedMessages().getJSONObject(2).put("intercepted", true);
        }
        RecyclerView list = open("Alice", "Carol");
        await(() -> storedMessages().getJSONObject(0).getBooleanValue("isRead")
                && storedMessages().getJSONObject(2).getBooleanValue("isRead"));
        JSONObject first = storedMessages().getJSONObject(0);
        assertEquals("9001", first.getString("delegatedReaderUserID"));
        // Alice's own message to Carol is not Alice's to read.
        assertFalse(storedMessages().getJSONObject(1).getBooleanValue("isRead"));
        await(() -> shown(list, "Held for Alice") != null
                && "客服已代读".contentEquals(shown(list, "Held for Alice").rightDeliveryBadge.getText()));
    }

    @Test
    public void aVoiceMessagePlaysFromItsBubbleAndPausesOnTheNextTap() {
        // Robolectric's player stands in for the decoder of Dave's seeded recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                Constants.resolveAssetUrl("object/seed/voice-parcel.wav")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        RecyclerView list = open("Dave", "Service desk");
        await(() -> AuditTab.find(list, "Voice 2″") != null);
        TextView play = AuditTab.find(list, "Voice 2″");
        assertEquals("Play Voice 2″", play.getContentDescription().toString());

        ((View) play.getParent()).performClick();
        awaitTicking(() -> "Pause Voice 2″".contentEquals(play.getContentDescription()));
        ((View) play.getParent()).performClick();
        assertEquals("Play Voice 2″", play.getContentDescription().toString());
    }
}
