// Stand-in for LiveKit's io.livekit.android.util.TimeoutException, which the SDK throws when a
// connection step runs out of time. The stand-in connects at once, so it never throws it.
package io.livekit.android.util

class TimeoutException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
