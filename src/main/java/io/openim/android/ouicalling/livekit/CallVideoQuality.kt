/*
 * Chooses an ordered list of capture modes from the (width, height, max fps) triples the camera
 * reports. available converts the inspect() map into those triples, with malformed numbers
 * becoming 0, and passes its hot flag to select.
 */
package io.openim.android.ouicalling.livekit

import android.content.Context
import io.rallevik.media.VideoCaptureCapabilities
import io.livekit.android.room.track.CameraPosition

object CallVideoQuality {
    val fallback = CallVideoMode(1280, 720, 30, 1_700_000)
    val hd24 = CallVideoMode(1280, 720, 24, 1_500_000)
    private val vga = CallVideoMode(640, 480, 30, 750_000)
    private val fullHd = CallVideoMode(1920, 1080, 30, 3_000_000)
    /**
     * A mode counts as supported when its exact resolution is listed with at least its fps.
     */
    private fun supports(list: List<Triple<Int, Int, Int>>, mode: CallVideoMode) = list.any {
        it.first == mode.width && it.second == mode.height && it.third >= mode.fps
    }

    fun select(supported: List<Triple<Int, Int, Int>>, hot: Boolean = false): List<CallVideoMode> {
        // Needs the exact triple (1280, 720, 24); a 30 fps entry at that size does not set it.
        val define24 = supported.contains(Triple(hd24.width, hd24.height, hd24.fps))
        // When hot is true, a single mode is returned: vga if it is supported or the list is
        // empty, otherwise hd24 or fallback.
        if (hot) return listOf(vga.takeIf { supports(supported, it) || supported.isEmpty() }
            ?: if (define24) hd24 else fallback)
        // An empty result becomes [fallback, hd24, vga]. A lone fullHd gets fallback appended
        // after it.
        return buildList {
            if (supports(supported, fallback)) add(fallback); if (define24) add(hd24)
            // fullHd is added only first or without vga support. For example, 720p30, 1080p30 and
            // 480p30 together yield just [fallback, vga].
            if (supports(supported, fullHd) && (isEmpty() || !supports(supported, vga))) add(fullHd)
            if (supports(supported, vga)) add(vga)
        }.ifEmpty { listOf(fallback, hd24, vga) }
            .let { if (it == listOf(fullHd)) it + fallback else it }
    }

    fun available(context: Context, position: CameraPosition): CallVideoCapabilities {
        val inspected = VideoCaptureCapabilities.inspect(context, position == CameraPosition.FRONT)
        val supported = (inspected["modes"] as? List<*>)?.mapNotNull { entry ->
            (entry as? Map<*, *>)?.let {
                Triple((it["width"] as? Number)?.toInt() ?: 0, (it["height"] as? Number)?.toInt() ?: 0, (it["fps"] as? Number)?.toInt() ?: 0)
            }
        } ?: emptyList()
        return CallVideoCapabilities(select(supported, inspected["hot"] == true),
            inspected["deviceId"] as? String, inspected["hot"] == true)
    }
}
