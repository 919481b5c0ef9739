package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.openim.android.demo.databinding.ItemMessageAuditConversationBinding;
import io.openim.android.demo.databinding.ItemMessageAuditMessageBinding;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SharedStandIn;

/** Card transcript rules the seeded audit tab does not reach (AuditTabCardsTest drives the tab). */
@RunWith(RobolectricTestRunner.class)
public class AuditCardPreviewTest {
    private Activity activity;

    @Before
    public void signIn() throws Exception {
        SharedStandIn.get();
        login("reviewer", "review123");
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
        await(() -> texts(mini).contains("Recent messages unavailable"));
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

    private static List<String> texts(View root) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        List<String> texts = new ArrayList<>();
        for (TextView view : found) if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        return texts;
    }

    private static void collect(View root, List<TextView> found) {
        if (root instanceof TextView) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), found);
        }
    }

    static void login(String account, String password) {
        AtomicReference<LoginCertificate> result = new AtomicReference<>();
        Easy.find(UserLogic.class).login(account, password, new OnBase<LoginCertificate>() {
            @Override
            public void onSuccess(LoginCertificate data) {
                result.set(data);
            }
        });
        await(() -> result.get() != null);
        // The audit views show data only once the reviewer's capabilities are known.
        // Waits for this refresh's answer: one arriving later would start a new audit session.
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        Object before = repository.capabilities.val();
        repository.refreshCapabilities();
        await(() -> repository.capabilities.val() != before && repository.auditVisibility.isAuditEnabled());
    }

    static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
