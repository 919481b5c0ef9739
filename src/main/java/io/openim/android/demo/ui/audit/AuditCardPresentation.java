/*
 * Fills a CardMessageView either from a profile JSON object or from a plain summary string,
 * clearing message metadata in both cases; summary bubbles also lose their click handlers.
 */
package io.openim.android.demo.ui.audit;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouiconversation.widget.CardMessageView;

final class AuditCardPresentation {

    private AuditCardPresentation() {
    }

    static void bindProfile(CardMessageView bubble, JSONObject card) {
        bubble.bind(card.getString("userID"), card.getString("nickname"), card.getString("faceURL"));
        bubble.clearMessageMeta();
    }

    static void bindSummary(CardMessageView bubble, String summary) {
        String text = summary == null ? "" : summary.trim();
        // Drops the four-character card tag and the spaces after it, leaving only the name.
        if (text.startsWith("[名片]")) {
            text = text.substring(4).trim();
        }
        bubble.bind("", text, "");
        bubble.clearMessageMeta();
        bubble.setOnClickListener(null);
        bubble.setOnLongClickListener(null);
    }
}
