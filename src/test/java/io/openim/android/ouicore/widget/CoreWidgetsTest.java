package io.openim.android.ouicore.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shared widgets on a screen: notices, the bottom menu dialog and the web-link sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApp.class)
public class CoreWidgetsTest {
    private final ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
    private final AppCompatActivity activity = screen.get();

    /** Technical text becomes a friendly one over the screen; the trace keeps which and from where. */
    @Test
    public void noticeShowsOverTheResumedScreenThenGoes() {
        AppNotice.makeText(activity, "java.net.SocketTimeoutException: timeout", Toast.LENGTH_SHORT).show();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(BaseApp.inst()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.friendly_error_operation_failed),
                ((TextView) popup.getContentView()).getText().toString());
        String trace = RecoveryTrace.snapshot(activity);
        assertTrue(trace, trace.contains("\"event\":\"notice\"") && trace.contains("\"code\":3")
                && trace.contains(CoreWidgetsTest.class.getName() + "#noticeShowsOverTheResumedScreenThenGoes"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(popup.isShowing());
    }

    @Test
    public void noticeWithoutAScreenIsASystemToast() {
        screen.pause();
        AppNotice.makeText(null, "Saved", Toast.LENGTH_SHORT).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bottomDialogSpansTheWidthAtTheBottom() {
        BottomPopDialog dialog = new BottomPopDialog(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertTrue(dialog.getMainView().getRoot().isAttachedToWindow());

        View own = new View(activity);
        BottomPopDialog custom = new BottomPopDialog(activity, own);
        custom.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(own.isAttachedToWindow());
        assertFalse(custom.getMainView().getRoot().isAttachedToWindow());
    }

    /** An address copied without a scheme opens on https in the app's web screen. */
    @Test
    public void webLinkOpensInTheAppsWebScreen() {
        WebLinkActions.show(activity, "  example.com/help?x=1 ");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("example.com", ((TextView) sheet.findViewById(R.id.webLinkHost)).getText().toString());
        // A second tap while the sheet shows opens no second sheet.
        WebLinkActions.show(activity, "other.example.org");
        assertSame(sheet, ShadowDialog.getLatestDialog());
        sheet.findViewById(R.id.webLinkOpen).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("https://example.com/help?x=1", opened.getStringExtra("loadUrl"));
        assertEquals("example.com", opened.getStringExtra("title"));
        assertFalse(sheet.isShowing());
    }

    /** A phone link goes to the dialer; copying takes the text as given. */
    @Test
    public void phoneLinkDialsAndCopyTakesTheText() {
        WebLinkActions.show(activity, "tel:10086");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("tel", ((TextView) sheet.findViewById(R.id.webLinkHost)).getText().toString());
        sheet.findViewById(R.id.webLinkOpen).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        WebLinkActions.show(activity, "tel:10086");
        ShadowDialog.getLatestDialog().findViewById(R.id.webLinkCopy).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertNotNull(clipboard.getPrimaryClip());
        assertEquals("tel:10086", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
