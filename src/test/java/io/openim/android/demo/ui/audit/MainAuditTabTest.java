package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SharedStandIn;
import standin.State;

/** The main screen's audit tab: a reviewer gets it and its list; Alice does not. */
@RunWith(RobolectricTestRunner.class)
public class MainAuditTabTest {
    private State server;

    @Before
    public void freshServer() throws Exception {
        server = SharedStandIn.fresh().state();
        StandInSession.logout();
    }

    @After
    public void signOut() {
        StandInSession.logout();
    }

    @Test
    public void reviewerOpensTheAuditTabAndSeesTheAuditedConversations() throws Exception {
        StandInSession.login("reviewer", "review123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View container = main.findViewById(R.id.auditTabContainer);
        await(() -> container.getVisibility() == View.VISIBLE);

        main.findViewById(R.id.menAudit).performClick();
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.mainPager)).getCurrentItem());
        await(() -> {
            RecyclerView list = auditList(main);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });

        // The account appeals queue lists the pending appeal of the banned user.
        JSONObject appeal = new JSONObject();
        appeal.put("appealID", "appeal-1");
        appeal.put("userID", "1040");
        appeal.put("content", "It was not spam");
        appeal.put("status", "pending");
        appeal.put("createTime", 1700000600000L);
        synchronized (server) {
            server.array("accountAppeals").add(appeal);
        }
        await(() -> main.findViewById(R.id.mainPager).findViewWithTag("account_appeals") != null);
        main.findViewById(R.id.mainPager).findViewWithTag("account_appeals").performClick();
        await(() -> {
            View queue = main.findViewById(R.id.auditReviewContent).findViewById(R.id.recyclerView);
            return queue != null && ((RecyclerView) queue).getAdapter().getItemCount() == 1;
        });
    }

    @Test
    public void aliceHasNoAuditTab() throws Exception {
        StandInSession.login("alice", "alice123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> CustomerServiceRepository.getInstance().capabilities.val() != null
                && !CustomerServiceRepository.getInstance().capabilities.val().canAuditMessages());
        assertEquals(View.GONE, main.findViewById(R.id.auditTabContainer).getVisibility());
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.mainPager)).getAdapter().getItemCount());
    }

    private static RecyclerView auditList(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageAuditFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    /** Runs the main looper until {@code done} or 15 s pass. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
