/*
 * Works out composer availability from session, target and loading flags; actions need the draft
 * to be enabled and not blocked.
 */
package io.openim.android.demo.ui.audit;

/** Availability rules for the composer. */
final class AuditComposerState {
    final boolean draftEnabled; final boolean actionsEnabled;

    private AuditComposerState(boolean draft, boolean actions) {
        draftEnabled = draft; actionsEnabled = actions;
    }

    static AuditComposerState resolve(boolean sessionAuthorized, boolean targetResolved,
                                       boolean composerBusy, boolean loading, boolean archived,
                                       boolean actionsBlocked) {
        // The draft needs an authorized session and a resolved target, with none of busy, loading
        // or archived set. For example, archived alone disables both the draft and the actions.
        boolean draft = sessionAuthorized && targetResolved && !composerBusy && !loading && !archived;
        return new AuditComposerState(draft, draft && !actionsBlocked);
    }
}
