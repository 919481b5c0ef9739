package io.openim.android.demo.ui.audit;

import static io.openim.android.ouicore.StandInSession.awaitTicking;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.alibaba.fastjson2.JSONObject;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.MainActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.State;

/** The main screen's audit tab: a reviewer gets it and its list; Alice does not. */
@RunWith(RobolectricTestRunner.class)
public class MainAuditTabTest {
    private State server;

    @Before
    public void freshServer() throws Exception {
        server = StandInSession.start().state();
    }

    @After
    public void signOut() {
        StandInSession.logout();
    }

    @Test
    public void reviewerOpensTheAuditTabAndSeesTheAuditedConversations() throws Exception {
        StandInSession.login("reviewer", "review123");
        MainActivity main = AuditTab.open().get();
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.mainPager)).getCurrentItem());
        awaitTicking(() -> {
            RecyclerView list = AuditTab.list(main);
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
        awaitTicking(() -> main.findViewById(R.id.mainPager).findViewWithTag("account_appeals") != null);
        main.findViewById(R.id.mainPager).findViewWithTag("account_appeals").performClick();
        awaitTicking(() -> {
            View queue = main.findViewById(R.id.auditReviewContent).findViewById(R.id.recyclerView);
            return queue != null && ((RecyclerView) queue).getAdapter().getItemCount() == 1;
        });
    }

    @Test
    public void aliceHasNoAuditTab() throws Exception {
        StandInSession.login("alice", "alice123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitTicking(() -> CustomerServiceRepository.getInstance().capabilities.val() != null
                && !CustomerServiceRepository.getInstance().capabilities.val().canAuditMessages());
        assertEquals(View.GONE, main.findViewById(R.id.auditTabContainer).getVisibility());
        assertEquals(3, ((ViewPager2) main.findViewById(R.id.mainPager)).getAdapter().getItemCount());
    }
}
