/*
 * Tracks a preview of a delegated service call as a state machine. preview(scenario) starts at
 * RINGING, while the no-argument instance stays UNAVAILABLE with no scenario and never changes
 * state. A valid ACCEPT leads to ACCEPTED, then beginConnecting, then mediaReady reaches ACTIVE;
 * connectionLost moves CONNECTING or ACTIVE to RECONNECTING, and mediaReady recovers from there.
 * Every state change increments revision, and the guarded methods require the caller's
 * observedRevision to equal it, so a callback that read an older state is ignored.
 */
package io.openim.android.demo.ui.audit;

/**
 * Preview-only delegated service-call overlay controller. A monotonic revision is the authority for
 * every asynchronous participant action. It never calls the call engine or business backend.
 */
final class AuditDelegatedCallPreview {
  static final String UNAVAILABLE_TEXT = "客服代接暂未开放";

  enum State {
    UNAVAILABLE, RINGING, ACCEPTED, CONNECTING, ACTIVE, RECONNECTING,
    REJECTED, CANCELLED, EXPIRED, ENDED
  }

  enum Action { ACCEPT, REJECT }

  static final class Scenario {
    final String callID;
    final String callerUserID;
    final String originalCalleeUserID;
    final String fixedReviewerID;
    final String allowedDeviceID;
    final String reviewerMediaIdentity;
    final long expiresAt;

    Scenario(String callID, String callerUserID, String originalCalleeUserID, String fixedReviewerID,
        String allowedDeviceID, String reviewerMediaIdentity, long expiresAt) {
      // Rejects any empty identifier and a caller equal to the original callee. It also rejects a
      // reviewer account or reviewer media identity equal to the callee, and a reviewer account
      // equal to the caller. expiresAt is not range-checked.
      if (empty(callID) || empty(callerUserID) || empty(originalCalleeUserID)
          || empty(fixedReviewerID) || empty(allowedDeviceID) || empty(reviewerMediaIdentity)
          || callerUserID.equals(originalCalleeUserID)
          || reviewerMediaIdentity.equals(originalCalleeUserID)
          || fixedReviewerID.equals(originalCalleeUserID) || fixedReviewerID.equals(callerUserID)) {
        throw new IllegalArgumentException("业务双方与负责客服的媒体身份必须明确分开");
      }
      this.callID = callID;
      this.callerUserID = callerUserID;
      this.originalCalleeUserID = originalCalleeUserID;
      this.fixedReviewerID = fixedReviewerID;
      this.allowedDeviceID = allowedDeviceID;
      this.reviewerMediaIdentity = reviewerMediaIdentity;
      this.expiresAt = expiresAt;
    }
  }

  static final class ViewState {
    final String title;
    final String details;
    final boolean acceptEnabled;
    final boolean rejectEnabled;

    ViewState(String title, String details) {
      acceptEnabled = false;
      rejectEnabled = false;
      this.title = title;
      this.details = details;
    }
  }

  /**
   * revision starts at 1, so the first guarded call must pass 1. After an ACCEPT it is 2, and a
   * duplicate ACCEPT still carrying 1 returns false.
   */
  private final Scenario scenario; private State state; private long revision = 1;
  AuditDelegatedCallPreview() { scenario = null; state = State.UNAVAILABLE; }
  private AuditDelegatedCallPreview(Scenario scenario) { this.scenario = scenario; state = State.RINGING; }

  static AuditDelegatedCallPreview preview(Scenario scenario) { return new AuditDelegatedCallPreview(scenario); }

  /**
   * Succeeds only while RINGING, with the current revision, the fixed reviewer account and the
   * allowed device; any mismatch returns false and leaves state and revision untouched.
   */
  boolean action(Action action, String accountID, String deviceID, long observedRevision, long nowMs) {
    if (scenario == null || terminal() || state != State.RINGING || observedRevision != revision
        || !scenario.fixedReviewerID.equals(accountID) || !scenario.allowedDeviceID.equals(deviceID)) return false;
    // Expiry is checked only after identity and revision pass. A late but otherwise valid action
    // moves the call to EXPIRED and bumps revision, yet still returns false, so false alone does
    // not show whether state changed.
    if (nowMs >= scenario.expiresAt) { state = State.EXPIRED; revision++; return false; }
    state = action == Action.ACCEPT ? State.ACCEPTED : State.REJECTED;
    revision++;
    return true;
  }

  boolean callerCancelled(String callID, long observedRevision) {
    if (!matches(callID, observedRevision) || state != State.RINGING) return false;
    state = State.CANCELLED; revision++; return true;
  }

  /**
   * Takes no revision, so a timer can call it at any time; it does nothing outside RINGING or
   * before expiresAt.
   */
  void expire(long nowMs) {
    if (scenario != null && state == State.RINGING && nowMs >= scenario.expiresAt) { state = State.EXPIRED; revision++; }
  }

  boolean beginConnecting(String callID, long observedRevision) {
    if (!matches(callID, observedRevision) || state != State.ACCEPTED) return false;
    state = State.CONNECTING; revision++; return true;
  }

  boolean mediaReady(String callID, String identity, long observedRevision) {
    // matches runs first and fails without a scenario, so reading reviewerMediaIdentity here
    // cannot hit null. Only the reviewer's media identity brings CONNECTING or RECONNECTING to
    // ACTIVE.
    if (!matches(callID, observedRevision) || !scenario.reviewerMediaIdentity.equals(identity)
        || (state != State.CONNECTING && state != State.RECONNECTING)) return false;
    state = State.ACTIVE; revision++; return true;
  }

  /**
   * No revision check: the bump also invalidates any mediaReady still carrying the earlier
   * revision.
   */
  void connectionLost() { if (state == State.ACTIVE || state == State.CONNECTING) { state = State.RECONNECTING; revision++; } }

  void authorizationLost() { if (scenario != null && !terminal()) { state = State.ENDED; revision++; } }

  boolean end(String callID, long observedRevision) {
    // Needs only the call ID and current revision, so it ends a call from any non-terminal state,
    // RINGING included.
    if (!matches(callID, observedRevision)) return false;
    state = State.ENDED; revision++; return true;
  }

  private boolean matches(String callID, long observedRevision) {
    return scenario != null && !terminal() && scenario.callID.equals(callID) && revision == observedRevision;
  }

  /**
   * No method moves out of these four states: matches rejects them, and the unguarded methods
   * require other states.
   */
  private boolean terminal() {
    return state == State.REJECTED || state == State.CANCELLED || state == State.EXPIRED || state == State.ENDED;
  }

  ViewState render() {
    if (scenario == null) return new ViewState(UNAVAILABLE_TEXT, "");
    String title;
    switch (state) {
      case RINGING: title = "被拦截的来电"; break;
      case ACCEPTED: title = "接听中"; break;
      case CONNECTING: title = "连接中"; break;
      case ACTIVE: title = "通话中"; break;
      case RECONNECTING: title = "正在重新连接"; break;
      case REJECTED: title = "已拒绝"; break;
      case CANCELLED: title = "对方已取消"; break;
      case EXPIRED: title = "来电已超时"; break;
      case ENDED: title = "通话已结束"; break;
      default: title = UNAVAILABLE_TEXT; break;
    }
    return new ViewState(title, "拨打方：" + scenario.callerUserID + "，原接收方：" + scenario.originalCalleeUserID
        + "；负责客服：" + scenario.fixedReviewerID + "。原接收方不参与客服通话。");
  }

  boolean canDispatch() { return false; }
  long revision() { return revision; }
  State state() { return state; }

  private static boolean empty(String value) { return value == null || value.isEmpty(); }
}
