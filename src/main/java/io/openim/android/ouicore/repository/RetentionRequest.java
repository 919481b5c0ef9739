/*
 * Builds and checks the body of a retention save request. prepare either returns a copy of a
 * stored pending body, which must have the same days, or builds a new body. The new body carries
 * the policy's version as expectedVersion, a fresh request ID and the immediate-cleanup
 * confirmation flag. validatePending accepts only a body with exactly the five expected keys, each
 * of the exact expected type, and RetentionExchange uses it both when preparing and when loading.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

public final class RetentionRequest {
  private RetentionRequest() {}

  public static JSONObject prepare(
      RetentionPolicy policy,
      int days,
      JSONObject pending,
      String newRequestID) {
    // Only 0 and 7 days are accepted, and only for a policy that allows changes.
    if (policy == null || !policy.canChange() || days != 0 && days != 7) {
      throw new IllegalStateException("Unavailable policy");
    }
    if (pending != null) {
      validatePending(policy.peerUserID, pending);
      if (pending.getIntValue("days") != days) {
        throw new IllegalStateException("Resolve original request first");
      }
      return new JSONObject(pending);
    }
    // A new ID must be 8 to 128 characters from letters, digits, '_' and '-'. A UUID string, at 36
    // characters, fits.
    if (newRequestID == null || !newRequestID.matches("[A-Za-z0-9_-]{8,128}")) {
      throw new IllegalArgumentException("Invalid request identity");
    }
    return new JSONObject()
        .fluentPut("peerUserID", policy.peerUserID)
        .fluentPut("days", days)
        .fluentPut("expectedVersion", policy.version)
        .fluentPut("clientRequestID", newRequestID)
        .fluentPut("confirmImmediateCleanup", policy.needsImmediateConfirmation(days));
  }

  /**
   * days must be an Integer, so a Long is rejected even when its value is 7. expectedVersion may
   * be an Integer or a Long, must not be negative and must stay below the fixed bound. Any extra
   * key fails the size check.
   */
  static void validatePending(String expectedPeer, JSONObject json) {
    if (json == null) {
      throw new IllegalArgumentException("Invalid pending request");
    }
    Object version = json.get("expectedVersion");
    if (!expectedPeer.equals(json.get("peerUserID"))
        || !(json.get("days") instanceof Integer)
        || json.getIntValue("days") != 0 && json.getIntValue("days") != 7
        || !(version instanceof Integer) && !(version instanceof Long)
        || ((Number) version).longValue() < 0
        || ((Number) version).longValue() >= 4611686018427387904L
        || !(json.get("clientRequestID") instanceof String)
        || !json.getString("clientRequestID").matches("[A-Za-z0-9_-]{8,128}")
        || !(json.get("confirmImmediateCleanup") instanceof Boolean)
        || json.size() != 5) {
      throw new IllegalStateException("Invalid pending request");
    }
  }
}
