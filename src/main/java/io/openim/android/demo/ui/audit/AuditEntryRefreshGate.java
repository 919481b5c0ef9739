/*
 * Skips a follow-up refresh only when it started from an accepted cached account during the
 * current visit; any leave() since makes needsFollowup true.
 */
package io.openim.android.demo.ui.audit;

final class AuditEntryRefreshGate {
  private long visit;
  private long headVisit = -1;

  void leave() {
    visit++;
  }

  boolean needsFollowup() {
    return headVisit != visit;
  }

  void started(boolean cachedAccountAccepted) {
    headVisit = cachedAccountAccepted ? visit : -1;
  }
}
