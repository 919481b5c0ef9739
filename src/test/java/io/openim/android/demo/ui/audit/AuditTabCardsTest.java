package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouiconversation.ui.PreviewMediaActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.vm.PreviewMediaVM;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audit tab's cards as a reviewer uses them: transcripts, voice, and each conversation's media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditTabCardsTest {
    private MainActivity main;

    @Before
    public void openAuditTab() throws Exception {
        AuditTab.reviewer();
        main = AuditTab.open().get();
        awaitTicking(() -> AuditTab.list(main) != null && AuditTab.list(main).getChildCount() > 0);
        // The header's style switch turns every card into its recent transcript.
        View style = AuditTab.list(main).getRootView().findViewById(R.id.auditCardFilter);
        style.performClick();
        assertEquals("Switch to summary", style.getContentDescription().toString());
    }

    @After
    public void signOut() {
        StandInSession.logout();
    }

    @Test
    public void cardsShowTranscriptsAndPlayAVoiceMessage() {
        AuditMiniConversationView mini = await("si_1004_1005", 8);
        assertTrue(AuditTab.texts(mini).contains("Is the parcel still available?"));

        // The voice row plays the seeded recording (Robolectric's player stands in for the decoder).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                Constants.resolveAssetUrl("object/seed/voice-parcel.wav")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        described(mini, "Left: Play Voice 2″").performClick();
        idle(Duration.ofMillis(100));
        assertNotNull(described(mini, "Left: Pause Voice 2″"));
        idle(Duration.ofSeconds(3));
        assertNotNull(described(mini, "Left: Play Voice 2″"));

        // Speech to text: the seeded recording is transcribed, the unclear one fails.
        AuditTab.find(mini, "To text").performClick();
        awaitTicking(() -> AuditTab.texts(mini).contains("Is the parcel still there? I can pay today."));
        AuditTab.find(mini, "To text").performClick();
        awaitTicking(() -> AuditTab.texts(mini).contains("Conversion failed"));
    }

    @Test
    public void mediaOpensInThePreviewPagesLoadsEarlierAndSaves() {
        // A picture in the transcript opens the conversation's media at that picture.
        AuditMiniConversationView mini = await("si_1004_1005", 8);
        described(mini, "Left: Image").performClick();
        ActivityController<PreviewMediaActivity> preview = follow();
        PreviewMediaVM vm = Easy.find(PreviewMediaVM.class);
        // 114 images and videos, 100 to a page: the earlier page loads after the first.
        awaitTicking(() -> {
            idle(Duration.ofMillis(150));
            return vm.loadEarlier == null;
        });
        assertEquals(114, vm.mediaDataList.size());
        TextView pageIndex = preview.get().findViewById(io.openim.android.ouiconversation.R.id.page_index);
        assertEquals("111/114", pageIndex.getText().toString());
        ViewPager pager = preview.get().findViewById(io.openim.android.ouiconversation.R.id.pager);
        ImageView harbour = (ImageView) ((FrameLayout) pager.findViewWithTag(3)).getChildAt(0);
        awaitTicking(() -> harbour.getDrawable() != null);

        // Paging to the video (second newest) and back to the oldest picture.
        pager.setCurrentItem(pager.getAdapter().getCount() - 2, false);
        idle(Duration.ZERO);
        assertTrue(vm.mediaDataList.get(vm.currentIndex).isVideo);
        assertEquals("113/114", pageIndex.getText().toString());
        pager.setCurrentItem(0, false);
        idle(Duration.ZERO);
        assertEquals("1/114", pageIndex.getText().toString());

        // Saving downloads the picture from the server into the shared Pictures.
        preview.get().findViewById(io.openim.android.ouiconversation.R.id.download).performClick();
        awaitTicking(() -> AuditTab.notice() != null && AuditTab.notice().startsWith("Saved to Pictures/"));
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals("burst.png", inserts.get(inserts.size() - 1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        preview.pause().stop().destroy();

        // The card's media control of a conversation without pictures or videos says so.
        card("si_1001_1003").findViewById(R.id.auditMedia).performClick();
        preview = follow();
        TextView empty = preview.get().findViewById(io.openim.android.ouiconversation.R.id.page_index);
        awaitTicking(() -> "暂无图片或视频".contentEquals(empty.getText()));
        preview.pause().stop().destroy();
    }

    private ActivityController<PreviewMediaActivity> follow() {
        assertNotNull(shadowOf(main).peekNextStartedActivity().resolveActivity(main.getPackageManager()));
        return StandInSession.follow(main, PreviewMediaActivity.class);
    }

    /** The card of a conversation, scrolled into view. */
    private View card(String conversationID) {
        RecyclerView list = AuditTab.list(main);
        awaitTicking(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                AuditMiniConversationView mini = list.getChildAt(i).findViewById(R.id.auditMiniConversation);
                if (mini.conversation() != null && conversationID.equals(mini.conversation().conversationID)) {
                    return true;
                }
            }
            list.scrollBy(0, 200);
            return false;
        });
        for (int i = 0; i < list.getChildCount(); i++) {
            AuditMiniConversationView mini = list.getChildAt(i).findViewById(R.id.auditMiniConversation);
            if (mini.conversation() != null && conversationID.equals(mini.conversation().conversationID)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(conversationID);
    }

    /** The transcript of a conversation's card once it shows {@code rows} rows. */
    private AuditMiniConversationView await(String conversationID, int rows) {
        AuditMiniConversationView mini = card(conversationID).findViewById(R.id.auditMiniConversation);
        awaitTicking(() -> mini.getChildCount() == rows);
        return mini;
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

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
