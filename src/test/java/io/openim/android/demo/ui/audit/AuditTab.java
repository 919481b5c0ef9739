package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.await;
import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.SharedStandIn;
import standin.StandIn;

/** Steps the audit tests share: the seeded reviewer, the main screen's audit tab, views by their text. */
final class AuditTab {
    private AuditTab() {
    }

    /** A fresh server with the seeded reviewer signed in. */
    static StandIn reviewer() throws Exception {
        StandIn server = StandInSession.start();
        StandInSession.login("reviewer", "review123");
        return server;
    }

    /**
     * The reviewer signed in on the run's server, once the audit capabilities are known: the audit
     * views show data only then. Waits for this refresh's answer, as one arriving later would start
     * a new audit session.
     */
    static void reviewerWithCapabilities() throws Exception {
        SharedStandIn.get();
        StandInSession.login("reviewer", "review123");
        CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
        Object before = repository.capabilities.val();
        repository.refreshCapabilities();
        await(() -> repository.capabilities.val() != before && repository.auditVisibility.isAuditEnabled());
    }

    /** The main screen, switched to the audit tab once it shows. */
    static ActivityController<MainActivity> open() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        View container = main.get().findViewById(R.id.auditTabContainer);
        awaitTicking(() -> container.getVisibility() == View.VISIBLE);
        main.get().findViewById(R.id.menAudit).performClick();
        return main;
    }

    /** The tab's fragment, once it has its view. */
    static MessageAuditFragment fragment(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageAuditFragment && fragment.getView() != null) {
                return (MessageAuditFragment) fragment;
            }
        }
        return null;
    }

    /** The tab's list of audited conversations, or null before the tab has its view. */
    static RecyclerView list(MainActivity main) {
        MessageAuditFragment fragment = fragment(main);
        return fragment == null ? null : fragment.getView().findViewById(R.id.list);
    }

    /** The list's row on screen of the two users, by the start of their names. */
    static View row(RecyclerView list, String a, String b) {
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView nameA = row.findViewById(R.id.nameA);
            TextView nameB = row.findViewById(R.id.nameB);
            if (nameA != null && nameA.getText().toString().startsWith(a)
                    && nameB.getText().toString().startsWith(b)) return row;
        }
        return null;
    }

    /** The first text view under root that reads exactly text, or null. */
    static TextView find(View root, String text) {
        for (TextView view : textViews(root)) if (text.contentEquals(view.getText())) return view;
        return null;
    }

    /** The texts of the visible text views under root. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : textViews(root)) if (view.getVisibility() == View.VISIBLE) texts.add(view.getText().toString());
        return texts;
    }

    private static List<TextView> textViews(View root) {
        List<TextView> found = new ArrayList<>();
        if (root instanceof TextView) found.add((TextView) root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(textViews(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The text of the latest notice: a popup over the resumed screen, or a system toast. */
    static String notice() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.getContentView() instanceof TextView) {
            return ((TextView) popup.getContentView()).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
