package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.openim.android.demo.databinding.ItemMessageAuditConversationBinding;
import io.openim.android.demo.databinding.ItemMessageAuditMessageBinding;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.sdk.OpenIMClient;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Card transcript rules the seeded audit tab does not reach (AuditTabCardsTest drives the tab). */
@RunWith(RobolectricTestRunner.class)
public class AuditCardPreviewTest {
    private Activity activity;

    @Before
    public void signIn() throws Exception {
        AuditTab.reviewerWithCapabilities();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void signOut() {
        OpenIMClient.getInstance().logout(null);
    }

    @Test
    public void cardOfAConversationTheServerDoesNotKnowSaysUnavailable() {
        ItemMessageAuditConversationBinding card = ItemMessageAuditConversationBinding.inflate(
                activity.getLayoutInflater(), (ViewGroup) activity.findViewById(android.R.id.content), true);
        CustomerServiceRepository.AuditConversation gone = new CustomerServiceRepository.AuditConversation();
        gone.conversationID = "si_1001_1999";
        gone.userA = "1001";
        gone.userB = "1999";
        AuditMiniConversationView mini = card.auditMiniConversation;
        mini.bind(gone, "", "", new AuditCardVoicePlayback(() -> true), (conversationID, item) -> { });
        AuditCardPreviewPages pages = new AuditCardPreviewPages(CustomerServiceRepository.getInstance(), () -> { }, () -> { });
        pages.sync(Collections.singletonList(mini), Collections.emptyList(), false);
        await(() -> AuditTab.texts(mini).contains("Recent messages unavailable"));
    }

    @Test
    public void emojiOnlyTextIsDrawnWithoutBubble() {
        ItemMessageAuditMessageBinding row = ItemMessageAuditMessageBinding.inflate(activity.getLayoutInflater());
        AuditEmojiMessageBinder.reset(row.getRoot(), true);
        assertFalse(AuditEmojiMessageBinder.bind(row.getRoot(), true, "text", "ok [聊往表情1]", 1700000000000L, true, false));
        assertFalse(AuditEmojiMessageBinder.bind(row.getRoot(), true, "text", "[聊往表情1][聊往表情2][聊往表情3][聊往表情4]", 1700000000000L, true, false));
        assertTrue(AuditEmojiMessageBinder.bind(row.getRoot(), true, "text", "[聊往表情1] [微信表情2]", 1700000000000L, true, false));
        assertEquals(View.GONE, row.rightMeta.getVisibility());
        assertEquals(View.VISIBLE, row.rightEmojiMeta.getVisibility());
        assertTrue(row.rightEmojiMeta.getText().toString().endsWith("✓✓"));
    }
}
