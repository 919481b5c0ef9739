package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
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
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.SharedStandIn;

/** The audit tab's cards as a reviewer uses them: transcripts, voice, and each conversation's media. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditTabCardsTest {
    private MainActivity main;

    @Before
    public void openAuditTab() throws Exception {
        SharedStandIn.fresh();
        StandInSession.logout();
        StandInSession.login("reviewer", "review123");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.findViewById(R.id.auditTabContainer).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.menAudit).performClick();
        await(() -> auditList() != null && auditList().getChildCount() > 0);
        // The header's style switch turns every card into its recent transcript.
        View style = auditList().getRootView().findViewById(R.id.auditCardFilter);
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
        assertTrue(texts(mini).contains("Is the parcel still available?"));

        // The voice row plays the seeded recording (Robolectric's player stands in for the decoder).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
                Constants.resolveAssetUrl("object/seed/voice-parcel.wav")), new ShadowMediaPlayer.MediaInfo(2000, 0));
        described(mini, "Left: Play Voice 2″").performClick();
        idle(Duration.ofMillis(100));
        assertNotNull(described(mini, "Left: Pause Voice 2″"));
        idle(Duration.ofSeconds(3));
        assertNotNull(described(mini, "Left: Play Voice 2″"));

        // Speech to text: the seeded recording is transcribed, the unclear one fails.
        labelled(mini, "To text").performClick();
        await(() -> texts(mini).contains("Is the parcel still there? I can pay today."));
        labelled(mini, "To text").performClick();
        await(() -> texts(mini).contains("Conversion failed"));
    }

    @Test
    public void mediaOpensInThePreviewPagesLoadsEarlierAndSaves() {
        // A picture in the transcript opens the conversation's media at that picture.
        AuditMiniConversationView mini = await("si_1004_1005", 8);
        described(mini, "Left: Image").performClick();
        ActivityController<PreviewMediaActivity> preview = follow();
        PreviewMediaVM vm = Easy.find(PreviewMediaVM.class);
        // 114 images and videos, 100 to a page: the earlier page loads after the first.
        await(() -> {
            idle(Duration.ofMillis(150));
            return vm.loadEarlier == null;
        });
        assertEquals(114, vm.mediaDataList.size());
        TextView pageIndex = preview.get().findViewById(io.openim.android.ouiconversation.R.id.page_index);
        assertEquals("111/114", pageIndex.getText().toString());
        ViewPager pager = preview.get().findViewById(io.openim.android.ouiconversation.R.id.pager);
        ImageView harbour = (ImageView) ((FrameLayout) pager.findViewWithTag(3)).getChildAt(0);
        await(() -> harbour.getDrawable() != null);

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
        await(() -> notice() != null && notice().startsWith("Saved to Pictures/"));
        ShadowContentResolver resolver = shadowOf(main.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        assertEquals("burst.png", inserts.get(inserts.size() - 1).getContentValues()
                .getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        preview.pause().stop().destroy();

        // The card's media control of a conversation without pictures or videos says so.
        card("si_1001_1003").findViewById(R.id.auditMedia).performClick();
        preview = follow();
        TextView empty = preview.get().findViewById(io.openim.android.ouiconversation.R.id.page_index);
        await(() -> "暂无图片或视频".contentEquals(empty.getText()));
        preview.pause().stop().destroy();
    }

    private ActivityController<PreviewMediaActivity> follow() {
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewMediaActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.resolveActivity(main.getPackageManager()));
        return Robolectric.buildActivity(PreviewMediaActivity.class, started).setup();
    }

    private RecyclerView auditList() {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageAuditFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    /** The card of a conversation, scrolled into view. */
    private View card(String conversationID) {
        RecyclerView list = auditList();
        await(() -> {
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
        await(() -> mini.getChildCount() == rows);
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

    private static TextView labelled(View root, String label) {
        List<TextView> found = new ArrayList<>();
        collect(root, found);
        for (TextView view : found) if (label.contentEquals(view.getText())) return view;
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

    private static String notice() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.getContentView() instanceof TextView) {
            return ((TextView) popup.getContentView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main looper until {@code done} or 15 s pass. */
    private static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
