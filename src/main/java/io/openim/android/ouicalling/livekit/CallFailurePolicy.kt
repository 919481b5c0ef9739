package io.openim.android.ouicalling.livekit

import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

object CallFailurePolicy {
  /** Cancellation, other than a timeout, does not count as a call failure. */
  fun operational(error: Throwable): Boolean =
    error !is CancellationException || error is TimeoutCancellationException
}
