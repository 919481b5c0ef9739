/*
 * Tracks one call attempt at a time and grants single-use claims for starting the connection and
 * delivering readiness. Any call made with a superseded attempt is refused. begin replaces the
 * active attempt and resets every flag. While the SDK is recovering, connect, ready and replace
 * are all refused.
 */
package io.openim.android.ouicalling.livekit

class CallAttemptGate {
  data class Attempt(val id: Long)

  @Volatile private var active: Attempt? = null
  private var sequence = 0L
  private var connectStarted = false
  private var readyDelivered = false
  private var sdkRecovering = false

  fun begin(): Attempt =
    Attempt(++sequence).also {
      active = it
      connectStarted = false
      readyDelivered = false
      sdkRecovering = false
    }

  fun close() {
    active = null
    sdkRecovering = false
  }

  fun current(attempt: Attempt?) = attempt != null && active == attempt

  fun recovering(attempt: Attempt) = current(attempt) && sdkRecovering

  fun claimConnect(attempt: Attempt): Boolean =
    current(attempt) && !sdkRecovering && !connectStarted && run {
      connectStarted = true
      true
    }

  fun sdkRecovery(attempt: Attempt, recovering: Boolean): Boolean {
    if (!current(attempt)) return false
    sdkRecovering = recovering
    // Entering recovery re-arms readiness, so claimReady succeeds once more after recovery ends.
    if (recovering) readyDelivered = false
    return true
  }

  fun claimReady(attempt: Attempt): Boolean =
    current(attempt) && !sdkRecovering && !readyDelivered && run {
      readyDelivered = true
      true
    }

  fun replace(attempt: Attempt): Attempt? =
    if (current(attempt) && !sdkRecovering) begin() else null
}
