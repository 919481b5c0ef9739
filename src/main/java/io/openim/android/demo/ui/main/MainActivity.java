package io.openim.android.demo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.renderscript.RSRuntimeException;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import io.openim.android.demo.R;
import io.openim.android.demo.adapter.FragmentAdapter;
import io.openim.android.demo.databinding.ViewMainNavigationBinding;
import io.openim.android.demo.databinding.ViewMainStartupBinding;
import io.openim.android.demo.push.AuditNotificationRoute;
import io.openim.android.demo.push.NotificationRouteStore;
import io.openim.android.demo.ui.audit.MessageAuditConversationActivity;
import io.openim.android.demo.ui.audit.MessageAuditFragment;
import io.openim.android.demo.ui.audit.MessageAuditInAppCoordinator;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.vm.UserLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: the home tabs in a pager under the floating navigation bar, and the startup
 * placeholder while a stored session is restored.
 */
public class MainActivity extends AppCompatActivity {
    private ViewPager2 pager;
    private ViewMainNavigationBinding navigation;
    private MainStartupContent startup;
    private List<RadioButton> tabs;
    private final List<Fragment> pages = new ArrayList<>();
    private final MessageAuditInAppCoordinator.Listener auditUnread =
            n -> runOnUiThread(() -> badge(navigation.auditBadge.getRoot(), n));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        FrameLayout root = findViewById(R.id.mainRoot);
        pager = findViewById(R.id.mainPager);
        FragmentAdapter adapter = new FragmentAdapter(this);
        pages.addAll(Arrays.asList(new ConversationListFragment(), new ContactListFragment(),
                new PersonalFragment()));
        adapter.setFragmentList(pages);
        pager.setAdapter(adapter);
        pager.setUserInputEnabled(false);

        navigation = ViewMainNavigationBinding.inflate(getLayoutInflater(), root, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        root.addView(navigation.getRoot(), params);
        try {
            navigation.menuGroup.setupWith(root)
                    .setFrameClearDrawable(getWindow().getDecorView().getBackground())
                    .setBlurRadius(12f);
        } catch (RSRuntimeException | LinkageError error) {
            navigation.menuGroup.setBlurEnabled(false);
        }
        // Tabs 1..3 are the home tabs; 4 is the audit page, added once the reviewer may audit.
        tabs = Arrays.asList(navigation.men1, navigation.men2, navigation.men3, navigation.menAudit);
        for (int i = 0; i < tabs.size(); i++) {
            int tab = i + 1;
            tabs.get(i).setOnClickListener(v -> {
                // In a navigation host the audit tab goes back to the audit conversation.
                if (tab == 4 && returnToAuditConversation()) return;
                selectTab(tab);
            });
        }
        BaseApp.inst().visibleConversationUnreadCount.observe(this,
                n -> badge(navigation.messageBadge.getRoot(), n == null ? 0 : n));

        ViewMainStartupBinding placeholder = ViewMainStartupBinding.inflate(getLayoutInflater(), root, true);
        startup = new MainStartupContent(placeholder.getRoot(), this::restoreSession);
        UserLogic userLogic = Easy.find(UserLogic.class);
        userLogic.loginStatus.observe(this, status -> {
            renderStartup();
            if (!IMUtil.isLogged()) return;
            CustomerServiceRepository.getInstance().refreshCapabilities();
            openAuditRoute();
        });
        CustomerServiceRepository.getInstance().capabilities.observe(this, this::renderAuditTab);
        MessageAuditInAppCoordinator.getInstance().addListener(auditUnread);
        auditUnread.onUnreadChanged(MessageAuditInAppCoordinator.getInstance().totalUnread());
        userLogic.connectStatus.observe(this, status -> renderStartup());
        selectTab(requestedHomeTab());
        if (ownsLoginSession() && !IMUtil.isLogged()) restoreSession();
        renderStartup();
        openNotificationRoute();
    }

    @Override
    protected void onDestroy() {
        MessageAuditInAppCoordinator.getInstance().removeListener(auditUnread);
        super.onDestroy();
    }

    /** Shows the audit tab and its page while the signed-in user may audit messages. */
    private void renderAuditTab(CustomerServiceRepository.Capabilities capabilities) {
        boolean audit = capabilities != null && capabilities.canAuditMessages();
        navigation.auditTabContainer.setVisibility(audit ? View.VISIBLE : View.GONE);
        if (audit && pages.size() == 3) {
            pages.add(MessageAuditFragment.newInstance());
            pager.getAdapter().notifyItemInserted(3);
        } else if (!audit && pages.size() == 4) {
            if (pager.getCurrentItem() == 3) selectTab(1);
            pages.remove(3);
            pager.getAdapter().notifyItemRemoved(3);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("return_to_conversation_list", false)) selectTab(1);
        openNotificationRoute();
    }

    /**
     * Takes the chat a tapped notification asked for (PushRouteActivity kept it). There is no chat
     * screen in this app yet, so the chat's conversation list is shown.
     */
    private void openNotificationRoute() {
        openAuditRoute();
        if (!ownsLoginSession() || NotificationRouteStore.consume(this) == null) return;
        selectTab(1);
    }

    /**
     * Opens the audit conversation a tapped audit notification named, once the reviewer it was
     * sent to is signed in (the stored route is one-shot, so it waits for the sign-in).
     */
    private void openAuditRoute() {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (!ownsLoginSession() || !IMUtil.isLogged() || certificate == null) return;
        AuditNotificationRoute route = AuditNotificationRoute.consume(this, certificate.userID);
        if (route == null) return;
        CustomerServiceRepository.AuditConversation conversation =
                new CustomerServiceRepository.AuditConversation();
        conversation.conversationID = route.conversationID;
        conversation.userA = route.userA;
        conversation.userB = route.userB;
        startActivity(MessageAuditConversationActivity.createIntent(this, conversation, null, null));
    }

    /** The home tab to open: 1 messages, 2 contacts, 3 profile. */
    protected int requestedHomeTab() {
        return 1;
    }

    /** Whether this instance restores and keeps the login session. */
    protected boolean ownsLoginSession() {
        return true;
    }

    /** Goes back to the audit conversation this screen was opened from; there is none here. */
    protected boolean returnToAuditConversation() {
        return false;
    }

    private void selectTab(int tab) {
        pager.setCurrentItem(tab - 1, false);
        for (int i = 0; i < tabs.size(); i++) tabs.get(i).setChecked(i == tab - 1);
    }

    private void restoreSession() {
        Easy.find(UserLogic.class).loginCacheUser(null);
    }

    private void renderStartup() {
        UserLogic userLogic = Easy.find(UserLogic.class);
        startup.render(IMUtil.isLogged(), R.string.app_name, userLogic.loginStatus.val(),
                userLogic.connectStatus.val());
    }

    private static void badge(View view, int value) {
        android.widget.TextView badge = (android.widget.TextView) view;
        badge.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        badge.setText(value >= 100 ? "99+" : String.valueOf(Math.max(0, value)));
    }
}
