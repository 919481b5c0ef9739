/*
 * Holds the selected video modes, the camera device id and the hot flag.
 */
package io.openim.android.ouicalling.livekit

data class CallVideoCapabilities(val modes: List<CallVideoMode>, val deviceId: String?, val hot: Boolean)
