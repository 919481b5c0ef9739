package io.openim.android.demo;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.ui.login.LoginActivity;
import io.openim.android.demo.ui.main.ContactListFragment;
import io.openim.android.demo.ui.main.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.MessageMutationArea;
import standin.SharedStandIn;
import standin.StandIn;

/**
 * The program's start, as the README's start command runs it: the launcher against the stand-in
 * server, login as a seeded user, the main screen and its tabs, a screenshot of it, the messages
 * tab following the server's changes to a message, and a second launch that restores the session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    private static StandIn server;

    @Before
    public void pointAtServer() throws Exception {
        server = SharedStandIn.get();
    }

    @Test
    public void launcherLogsInToTheMainScreenAndASecondLaunchRestoresTheSession() throws Exception {
        Intent next = launch(SplashActivity.class);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<LoginActivity> login =
                Robolectric.buildActivity(LoginActivity.class, next).setup();
        LoginActivity screen = login.get();
        ((EditText) screen.findViewById(R.id.account)).setText("alice");
        ((EditText) screen.findViewById(R.id.password)).setText("wrong-password");
        screen.findViewById(R.id.submit).performClick();
        // The agreement comes first; accepting it goes on with the login.
        Dialog agreement = ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.agreementPromptAccept).performClick();
        awaitTicking(() -> notice() != null);
        assertEquals("PasswordError", notice());

        ((EditText) screen.findViewById(R.id.password)).setText("alice123");
        screen.findViewById(R.id.submit).performClick();
        awaitTicking(() -> shadowOf(screen).peekNextStartedActivity() != null);
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        RecyclerView conversations = main.findViewById(R.id.recyclerView);
        awaitTicking(() -> conversations.getAdapter().getItemCount() == 2);
        // The startup placeholder is hidden once the session stands.
        assertEquals(View.GONE, ((View) main.findViewById(R.id.startupTitle).getParent()).getVisibility());
        TextView badge = main.findViewById(R.id.messageBadge);
        // One message from Bob waits for Alice; her own group message does not count.
        assertEquals("1", badge.getText().toString());
        screenshot(main, new File("target/screenshots/main.png"));

        // The server's edit, revoke and deletion of Bob's latest message redraw its row.
        awaitTicking(() -> "Hello Alice".equals(latestMessage(conversations, "Bob")));
        MessageMutationArea.edit(server.state(), "1002", "si_1001_1002", "c-1002-1", 101,
                "{\"content\":\"Hello again, Alice\"}", false);
        awaitTicking(() -> "Hello again, Alice".equals(latestMessage(conversations, "Bob")));
        MessageMutationArea.recordRecipientView(server.state(), "si_1001_1002", "c-1002-1", "revoked", "op-1");
        awaitTicking(() -> "对方已撤回".equals(latestMessage(conversations, "Bob")));
        MessageMutationArea.delete(server.state(), "1002", "si_1001_1002", "c-1002-1");
        awaitTicking(() -> "".equals(latestMessage(conversations, "Bob")));

        main.findViewById(R.id.men2).performClick();
        awaitTicking(() -> page(main, ContactListFragment.class) != null
                && ((RecyclerView) page(main, ContactListFragment.class).findViewById(R.id.recyclerView))
                .getAdapter().getItemCount() == 2);
        main.findViewById(R.id.men3).performClick();
        awaitTicking(() -> {
            TextView name = main.findViewById(R.id.name);
            return name != null && "Alice".contentEquals(name.getText());
        });

        // A second launch restores the stored session without the login screen.
        next = launch(SplashActivity.class);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The latest-message text of the conversation row with that name, or null. */
    private static String latestMessage(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.nickName)).getText())) {
                return ((TextView) row.findViewById(R.id.lastMsg)).getText().toString();
            }
        }
        return null;
    }

    /** The view of the main screen's page of that type, once the pager has made it. */
    private static View page(MainActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        return null;
    }

    /** The text of the latest notice: a popup over the resumed screen, or a system toast. */
    private static String notice() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null) return ((TextView) popup.getContentView()).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    private static Intent launch(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 2160);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2160, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
