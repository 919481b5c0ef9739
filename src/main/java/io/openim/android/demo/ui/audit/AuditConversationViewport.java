/*
 * Keeps a list anchor saved before leaving for media, so a refresh returns to that spot instead of
 * jumping to the newest message.
 */
package io.openim.android.demo.ui.audit;

import java.util.List;

/** Media-return and newest-message viewport anchors. */
final class AuditConversationViewport {
    private AuditListPosition mediaPosition;

    void beforeMedia(List<String> ids, int first, int offset) {
        // A negative first position or an empty list stores no anchor.
        mediaPosition = first >= 0 && !ids.isEmpty()
                ? new AuditListPosition(ids, first, offset, false) : null;
    }

    AuditListPosition anchorForRefresh(List<String> ids, int firstVisible, int offset,
                                       boolean derivePreviewMediaAnchor) {
        // The saved media anchor takes priority and is not cleared here; only userStartedScrolling
        // clears it.
        if (mediaPosition != null) return mediaPosition;
        return (derivePreviewMediaAnchor && firstVisible >= 0 && !ids.isEmpty())
                ? new AuditListPosition(ids, firstVisible, offset, false) : null;
    }

    AuditListPosition mediaPosition() { return mediaPosition; }

    boolean shouldFollowLatest(boolean userScrolling) {
        // Auto-follow is off while a media anchor is held or while the user is scrolling.
        return mediaPosition == null && !userScrolling;
    }

    void userStartedScrolling() { mediaPosition = null; }
}
