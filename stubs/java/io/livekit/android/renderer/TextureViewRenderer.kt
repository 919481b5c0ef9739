// Stand-in for LiveKit's TextureViewRenderer (io.livekit.android.renderer): the real one draws
// WebRTC video frames through the native core. This plain View has no frames to draw, so it fills
// itself with a solid colour while a room has initialised it and a running video track is attached,
// and draws nothing otherwise.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack

open class TextureViewRenderer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {
    @Volatile
    private var initialized = false
    @Volatile
    private var track: VideoTrack? = null

    /** Tracks whether the view is on screen while a track is attached; null otherwise. */
    var viewVisibility: ViewVisibility? = null
        private set

    init {
        setWillNotDraw(false)
    }

    internal fun init() {
        initialized = true
        postInvalidate()
    }

    fun release() {
        initialized = false
        postInvalidate()
    }

    /** A solid fill looks the same mirrored, so nothing changes. */
    fun setMirror(mirror: Boolean) {}

    internal fun show(track: VideoTrack) {
        this.track = track
        viewVisibility = ViewVisibility(this)
        post { viewVisibility?.recalculate() }
        postInvalidate()
    }

    internal fun hide(track: VideoTrack) {
        if (this.track !== track) return
        this.track = null
        viewVisibility = null
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shown = track ?: return
        if (!initialized || (shown is LocalVideoTrack && !shown.capturing)) return
        canvas.drawColor(FRAME_COLOR)
    }

    class ViewVisibility internal constructor(private val view: View) {
        @Volatile
        var visible = false
            private set

        fun recalculate() {
            visible = view.isAttachedToWindow && view.isShown && view.width > 0 && view.height > 0 &&
                view.windowVisibility == View.VISIBLE
        }
    }

    private companion object {
        val FRAME_COLOR = Color.rgb(24, 24, 24)
    }
}
