package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.SharedStandIn;

/** A reviewer's conversation card switched to its recent transcript, with voice and media actions. */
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
    public void cardShowsRecentTranscriptPlaysVoiceAndTranscribesIt() {
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        ItemMessageAuditConversationBinding card = ItemMessageAuditConversationBinding.inflate(
                activity.getLayoutInflater(), (ViewGroup) activity.findViewById(android.R.id.content), true);
        // The style switch flips the card from its summary to the mini transcript.
        View switcher = card.count;
        AuditCardStyle.bindSwitch(switcher, () -> "9001",
                () -> AuditCardStyle.apply(card.getRoot(), AuditCardStyle.expanded(activity, "9001")));
        switcher.performClick();
        assertEquals(View.VISIBLE, card.auditMiniConversation.getVisibility());
        assertEquals(View.GONE, card.auditSummaryBody.getVisibility());

        CustomerServiceRepository.AuditConversation row = null;
        CustomerServiceRepository.AuditConversationPage list = AuditCardPreviewTest.<CustomerServiceRepository.AuditConversationPage>call(
                cb -> repository.listAuditConversations("", null, 20, cb));
        for (CustomerServiceRepository.AuditConversation item : list.conversations) {
            if ("si_1004_1005".equals(item.conversationID)) row = item;
        }
        assertNotNull(row);
        AuditCardVoicePlayback voices = new AuditCardVoicePlayback(() -> true);
        List<String> opened = new ArrayList<>();
        AuditMiniConversationView mini = card.auditMiniConversation;
        mini.bind(row, "Dave", "Service desk", voices, (conversationID, item) -> opened.add(conversationID + "/" + item));
        AtomicReference<AuditCardPreviewPages> pages = new AtomicReference<>();
        pages.set(new AuditCardPreviewPages(repository,
                () -> pages.get().sync(Collections.singletonList(mini), Collections.emptyList(), false), () -> { }));
        pages.get().sync(Collections.singletonList(mini), Collections.emptyList(), false);
        await(() -> mini.getChildCount() == 8);
        assertTrue(texts(mini).contains("Is the parcel still available?"));

        // The voice message plays from the card: Robolectric's media player stands in for the decoder.
        String voiceUrl = Constants.resolveAssetUrl("object/seed/voice-parcel.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(2000, 0));
        View play = described(mini, "Left: Play Voice 2″");
        play.performClick();
        idle(Duration.ofMillis(100));
        assertNotNull(described(mini, "Left: Pause Voice 2″"));
        idle(Duration.ofSeconds(3));
        assertNotNull(described(mini, "Left: Play Voice 2″"));

        // Speech to text: the seeded recording is transcribed, the unclear one fails.
        labelled(mini, "To text", 0).performClick();
        await(() -> texts(mini).contains("Is the parcel still there? I can pay today."));
        assertTrue(texts(mini).contains("Hide text"));
        labelled(mini, "To text", 0).performClick();
        await(() -> texts(mini).contains("Conversion failed"));

        // A media tile opens the gallery at its item.
        described(mini, "Left: Image").performClick();
        assertEquals(Collections.singletonList("si_1004_1005/s-si_1004_1005-2:0"), opened);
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

    private static View described(View root, String description) {
        if (description.contentEquals(root.getContentDescription() == null ? "" : root.getContentDescription())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = described(((ViewGroup) root).getChildAt(i), description);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static TextView labelled(View root, String label, int skip) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        for (TextView view : found) if (label.contentEquals(view.getText()) && skip-- == 0) return view;
        throw new AssertionError("no " + label);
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

    private interface Request<T> {
        void send(CustomerServiceRepository.Callback<T> callback);
    }

    static <T> T call(Request<T> request) {
        AtomicReference<Object> result = new AtomicReference<>();
        request.send(new CustomerServiceRepository.Callback<T>() {
            @Override public void onSuccess(T value) { result.set(value); }
            @Override public void onError(int code, String message) { result.set(new AssertionError(code + " " + message)); }
        });
        await(() -> result.get() != null);
        if (result.get() instanceof AssertionError) throw (AssertionError) result.get();
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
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

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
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
