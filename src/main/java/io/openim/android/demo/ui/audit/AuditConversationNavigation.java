/*
 * Sets up the bottom tab bar on the audit conversation screen, with the audit tab fixed as
 * selected. Each other tab hides the keyboard on click and opens AuditNavigationActivity with its
 * tab number. An opening flag blocks repeat launches until the next ON_RESUME. Badges come from
 * the app's visible unread-count LiveData, from the NotificationVM friend and group dots, and from
 * the MessageAuditInAppCoordinator listener, which is added on resume and removed on pause or
 * destroy. Layout changes of the bar pass its height to the message surface as a bottom inset.
 */
package io.openim.android.demo.ui.audit;

import android.graphics.drawable.Drawable;
import android.renderscript.RSRuntimeException;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.AuditNavigationActivity;
import io.openim.android.demo.ui.main.FloatingNavigationBar;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.vm.NotificationVM;

/** Bottom tabs, badges, and keyboard hiding when switching tabs. */
final class AuditConversationNavigation {
    private final AppCompatActivity activity; private final View navigation; private boolean opening;
    /**
     * Held in a field so that the same listener instance is added and removed on each resume and
     * pause.
     */
    private final MessageAuditInAppCoordinator.Listener auditUnread = this::renderAuditUnread;

    AuditConversationNavigation(AppCompatActivity activity) {
        this.activity = activity;
        navigation = activity.findViewById(R.id.auditBottomNavigation);
        navigation.findViewById(R.id.auditTabContainer).setVisibility(View.VISIBLE);
        bind(R.id.men1, R.drawable.ic_nav_messages, 1); bind(R.id.men2, R.drawable.ic_nav_contacts, 2);
        bind(R.id.men3, R.drawable.ic_nav_profile, 3); bind(R.id.menAudit, R.drawable.ic_nav_audit, 4);
        AuditFloatingComposerLayout surface =
                activity.findViewById(R.id.auditMessageSurface);
        navigation.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) ->
                surface.setNavigationInset(b - t));
        FloatingNavigationBar nav = navigation.findViewById(R.id.menuGroup);
        // Blur setup can fail where RenderScript is unavailable; the bar then falls back to having
        // no blur.
        try {
            nav.setupWith((ViewGroup) activity.findViewById(R.id.auditConversationContent))
                    .setFrameClearDrawable(activity.findViewById(android.R.id.content).getBackground())
                    .setBlurRadius(12f);
        }
        catch (RSRuntimeException | LinkageError error) { nav.setBlurEnabled(false); }
        BaseApp.inst().visibleConversationUnreadCount
                .observe(activity, n -> badge(R.id.messageBadge, n == null ? 0 : n));
        observeContactDots();
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                // Clears opening on return so tabs can launch again. The current total is rendered
                // at once, since the listener only reports later changes.
                opening = false; MessageAuditInAppCoordinator.getInstance().addListener(auditUnread);
                renderAuditUnread(MessageAuditInAppCoordinator.getInstance().totalUnread());
            }
            else if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_DESTROY)
                MessageAuditInAppCoordinator.getInstance().removeListener(auditUnread);
        });
    }

    private void observeContactDots() {
        // Without a registered NotificationVM, the contact dot is left unchanged.
        NotificationVM vm; try { vm = Easy.find(NotificationVM.class); } catch (RuntimeException ignored) { return; }
        // Both observers recompute from hasDot, so either count can turn the shared dot on or off.
        vm.friendDot.observe(activity, count -> contactDot(vm.hasDot()));
        vm.groupDot.observe(activity, count -> contactDot(vm.hasDot()));
    }

    private void bind(int id, int icon, int value) {
        RadioButton button = navigation.findViewById(id);
        // Only the audit tab (value 4) starts checked, and the icon tint is chosen once from this
        // checked state.
        button.setChecked(value == 4);
        Drawable drawable = AppCompatResources.getDrawable(activity, icon);
        if (drawable != null) {
            drawable = DrawableCompat.wrap(drawable).mutate();
            DrawableCompat.setTint(drawable, ContextCompat.getColor(activity,
                    button.isChecked() ? R.color.bottom_tab_selected : R.color.bottom_tab_unselected));
            int size = Math.round(24f * button.getResources().getDisplayMetrics().density);
            drawable.setBounds(0, 0, size, size);
            button.setCompoundDrawablesRelative(null, drawable, null, null);
        }
        button.setOnClickListener(view -> {
            // Re-checking restores the audit tab's state, since a radio click would otherwise
            // check the tapped tab. Tapping audit, or tapping while a launch is under way, does
            // nothing more.
            button.setChecked(value == 4); if (value == 4 || opening) return; opening = true;
            View target = activity.getCurrentFocus(); if (target != null) {
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(
                        AppCompatActivity.INPUT_METHOD_SERVICE);
                if (manager != null) manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
                target.clearFocus();
            }
            activity.startActivity(AuditNavigationActivity.createIntent(activity, value));
            // Zero animations make a tab switch look like an in-place change.
            activity.overridePendingTransition(0, 0);
        });
    }

    private void badge(int id, int value) {
        TextView badge = navigation.findViewById(id);
        badge.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        // Counts of 100 or more show "99+", and zero or negative counts hide the badge; for
        // example, 150 shows "99+" and 7 shows "7".
        badge.setText(value >= 100 ? "99+" : String.valueOf(Math.max(0, value)));
    }

    private void contactDot(boolean visible) {
        TextView dot = navigation.findViewById(R.id.contactDotBadge);
        // The text is cleared so the badge shows as a plain dot.
        dot.setVisibility(visible ? View.VISIBLE : View.GONE); dot.setText("");
    }

    private void renderAuditUnread(int value) { badge(R.id.auditBadge, value); }
}
