/*
 * Stores, per conversation, whether a card shows the mini conversation or the summary, using
 * private SharedPreferences keyed by conversation ID and defaulting to the summary. bindSwitch
 * flips the stored flag on click, updates the accessibility description and asks the host to
 * re-render; apply toggles the two body views.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import io.openim.android.demo.R;

import java.util.function.Supplier;

final class AuditCardStyle {

    private static final String PREFERENCES = "audit_conversation_card_style";

    /**
     * An empty ID always counts as collapsed.
     */
    static boolean expanded(Context context, String conversationID) {
        return !TextUtils.isEmpty(conversationID)
                && context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(conversationID, false);
    }

    static void save(Context context, String conversationID, boolean expanded) {
        if (!TextUtils.isEmpty(conversationID)) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putBoolean(conversationID, expanded).apply();
        }
    }

    static void bindSwitch(View switcher, Supplier<String> conversationID, Runnable renderedStyleChanged) {
        switcher.setOnClickListener(view -> {
            String id = conversationID.get();
            if (TextUtils.isEmpty(id)) {
                return;
            }
            Context context = view.getContext();
            // The stored value is read at click time, so every click flips the saved state rather
            // than a value captured at bind time.
            boolean expanded = !expanded(context, id);
            save(context, id, expanded);
            describeSwitch(view, expanded);
            renderedStyleChanged.run();
        });
    }

    static void describeSwitch(View switcher, boolean expanded) {
        Context context = switcher.getContext();
        // The description names the view the next click switches to: the summary when the card is
        // expanded, otherwise the 8 most recent messages.
        String target = expanded ? context.getString(R.string.audit_card_summary)
                : context.getString(R.string.audit_card_recent, 8);
        switcher.setContentDescription(context.getString(R.string.audit_card_switch_to, target));
    }

    static void apply(View host, boolean expanded) {
        host.findViewById(R.id.auditSummaryBody).setVisibility(expanded ? View.GONE : View.VISIBLE);
        host.findViewById(R.id.auditMiniConversation).setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
