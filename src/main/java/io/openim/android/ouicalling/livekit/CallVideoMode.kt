/*
 * Describes a capture mode. Its two simulcast layers keep the aspect ratio through integer
 * division: 1280x720 yields 320x180 and 640x360.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding

data class CallVideoMode(val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
    fun simulcastLayers(): List<CustomVideoPreset> = listOf(layer(180, 12, 85_000), layer(360, 18, 330_000))
    private fun layer(targetHeight: Int, fps: Int, bitrate: Int) =
        CustomVideoPreset(VideoCaptureParameter(width * targetHeight / height, targetHeight, fps), VideoEncoding(bitrate, fps))
}
