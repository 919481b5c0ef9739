package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import io.openim.android.ouiconversation.ui.ImageEditorActivity;
import io.openim.android.ouiconversation.ui.PreviewMediaActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.PreviewMediaVM;
import io.openim.android.sdk.OpenIMClient;

import java.io.File;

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
import org.robolectric.shadows.ShadowDialog;

/** The media preview's edit-and-save and refusal paths (AuditTabCardsTest opens it from the tab). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AuditMediaGalleryTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() throws Exception {
        AuditTab.reviewerWithCapabilities();
    }

    @After
    public void signOut() {
        OpenIMClient.getInstance().logout(null);
    }

    @Test
    public void editedPictureIsSavedToThePhone() {
        ActivityController<PreviewMediaActivity> preview = open("si_1004_1005", "s-si_1004_1005-7:0");
        PreviewMediaVM vm = Easy.find(PreviewMediaVM.class);
        await(() -> vm.pendingMediaKey == null && vm.mediaDataList.size() > 0);
        preview.get().showSaveCurrentMediaConfirm();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        actions.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent edit = shadowOf(preview.get()).getNextStartedActivityForResult().intent;
        ActivityController<ImageEditorActivity> editor = Robolectric.buildActivity(ImageEditorActivity.class, edit).setup();
        ViewGroup screen = (ViewGroup) ((ViewGroup) editor.get().findViewById(android.R.id.content)).getChildAt(0);
        ImageView picture = (ImageView) screen.getChildAt(0);
        await(() -> picture.getDrawable() != null);
        // Turned a quarter, the 320x200 street picture is saved as a 200x320 PNG.
        ViewGroup buttons = (ViewGroup) screen.getChildAt(1);
        buttons.getChildAt(0).performClick();
        buttons.getChildAt(1).performClick();
        Intent result = shadowOf(editor.get()).getResultIntent();
        String output = result.getStringExtra(ImageEditorActivity.EXTRA_OUTPUT_PATH);
        assertEquals(200, BitmapFactory.decodeFile(output).getWidth());
        shadowOf(preview.get()).receiveResult(edit, Activity.RESULT_OK, result);
        await(() -> AuditTab.notice() != null && AuditTab.notice().startsWith("Saved to Pictures/"));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(resolver.getInsertStatements().size() - 1);
        assertEquals(new File(output).getName(), insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        preview.pause().stop().destroy();
    }

    @Test
    public void galleryOfAConversationTheServerRefusesCloses() {
        ActivityController<PreviewMediaActivity> preview = open("si_1001_1999", null);
        await(() -> preview.get().isFinishing());
        assertFalse(Easy.find(PreviewMediaVM.class).accessAllowed.getAsBoolean());
    }

    private ActivityController<PreviewMediaActivity> open(String conversationID, String focus) {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        AuditMediaGallery.open(list, conversationID, focus);
        return StandInSession.follow(list, PreviewMediaActivity.class);
    }
}
