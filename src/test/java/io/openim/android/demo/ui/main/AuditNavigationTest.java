package io.openim.android.demo.ui.main;

import static io.openim.android.ouicore.StandInSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.audit.MessageAuditConversationActivity;
import io.openim.android.ouicore.StandInSession;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SharedStandIn;

/** From an audit conversation the reviewer opens a home tab, then taps the audit tab to go back. */
@RunWith(RobolectricTestRunner.class)
public class AuditNavigationTest {
    @After
    public void signOut() {
        StandInSession.logout();
    }

    @Test
    public void auditTabInTheNavigationHostReturnsToTheConversation() throws Exception {
        SharedStandIn.fresh();
        StandInSession.logout();
        StandInSession.login("reviewer", "review123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> main.findViewById(R.id.auditTabContainer).getVisibility() == View.VISIBLE);
        CustomerServiceRepository.AuditConversation conversation =
                new CustomerServiceRepository.AuditConversation();
        conversation.conversationID = "si_1001_1003";
        conversation.userA = "1001";
        conversation.userB = "1003";
        MessageAuditConversationActivity audit = Robolectric.buildActivity(MessageAuditConversationActivity.class,
                MessageAuditConversationActivity.createIntent(main, conversation, null, null)).setup().get();

        audit.findViewById(R.id.men2).performClick();
        Intent next = shadowOf(audit).getNextStartedActivity();
        assertEquals(AuditNavigationActivity.class.getName(), next.getComponent().getClassName());
        AuditNavigationActivity host = Robolectric.buildActivity(AuditNavigationActivity.class, next).setup().get();
        ViewPager2 pager = host.findViewById(R.id.mainPager);
        assertEquals(1, pager.getCurrentItem());
        await(() -> host.findViewById(R.id.auditTabContainer).getVisibility() == View.VISIBLE);

        host.findViewById(R.id.menAudit).performClick();
        assertTrue(host.isFinishing());
        assertEquals(1, pager.getCurrentItem());
    }
}
