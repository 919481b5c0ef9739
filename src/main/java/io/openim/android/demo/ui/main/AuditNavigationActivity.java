package io.openim.android.demo.ui.main;

import android.app.Activity;
import android.content.Intent;

import io.openim.android.ouicore.utils.ActivityManager;

/**
 * Secondary MainActivity host that opens a single home tab. Any other live MainActivity in the
 * stack keeps ownership of the login session.
 */
public final class AuditNavigationActivity extends MainActivity {
    private static final String EXTRA_TAB = "audit_navigation_tab";

    /**
     * Only tabs 1 to 3 are accepted. Anything else throws before an Intent is built.
     */
    public static Intent createIntent(Activity activity, int tab) {
        if (tab < 1 || tab > 3) {
            throw new IllegalArgumentException("Unsupported home tab");
        }
        return new Intent(activity, AuditNavigationActivity.class)
                .putExtra(EXTRA_TAB, tab);
    }

    @Override
    protected int requestedHomeTab() {
        // A missing extra falls back to tab 1.
        return getIntent().getIntExtra(EXTRA_TAB, 1);
    }

    @Override
    protected boolean ownsLoginSession() {
        // Defer to any other MainActivity in the stack that is not itself a navigation host.
        for (Activity activity : ActivityManager.getActivityStack()) {
            if (activity == this || !(activity instanceof MainActivity)
                    || activity instanceof AuditNavigationActivity || activity.isFinishing()) {
                continue;
            }
            // Any live, non-finishing MainActivity other than this one and other than a navigation
            // host keeps the session.
            return false;
        }
        return true;
    }

    @Override
    protected boolean returnToAuditConversation() {
        // Back and the audit-conversation return both just close this host, with no transition
        // animation.
        finish();
        overridePendingTransition(0, 0);
        return true;
    }

    @Override
    public void onBackPressed() {
        returnToAuditConversation();
    }
}
