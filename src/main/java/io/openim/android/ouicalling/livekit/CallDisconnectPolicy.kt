/*
 * Classifies a LiveKit disconnect reason as recoverable. Seven listed reasons give true, and every
 * other reason gives false.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.events.DisconnectReason

object CallDisconnectPolicy {
  fun recoverable(reason: DisconnectReason): Boolean =
    when (reason) {
      DisconnectReason.UNKNOWN_REASON,
      DisconnectReason.SIGNAL_CLOSE,
      DisconnectReason.SERVER_SHUTDOWN,
      DisconnectReason.MEDIA_FAILURE,
      DisconnectReason.STATE_MISMATCH,
      DisconnectReason.MIGRATION,
      DisconnectReason.CONNECTION_TIMEOUT -> true
      else -> false
    }
}
