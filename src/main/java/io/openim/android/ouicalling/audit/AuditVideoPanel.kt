package io.openim.android.ouicalling.audit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import io.livekit.android.room.track.VideoTrack

/**
 * The monitored call's video: one side large (pinch to zoom, drag to pan, double tap to reset),
 * the other small in a corner (tap to swap). With [controls] it shows "audio only" and "close".
 * [onEnded] runs once when the monitor of [sessionID] ends.
 */
@SuppressLint("ViewConstructor")
class AuditVideoPanel(
    context: Context,
    private val sessionID: String,
    controls: Boolean,
    private val onAudioOnly: () -> Unit,
    private val onClose: () -> Unit,
    private val onEnded: () -> Unit,
) : FrameLayout(context) {
    private val primary = AuditVideoRenderer(context).apply { tag = "audit_video_primary" }
    private val secondary = AuditVideoRenderer(context).apply { tag = "audit_video_secondary" }
    private val zoom = AuditVideoZoom()
    private var primaryTrack: VideoTrack? = null
    private var secondaryTrack: VideoTrack? = null
    private var primaryPosition = 1
    private var ended = false
    private val listener = AuditMonitorController.Listener { refresh(it) }
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoom.scaleBy(detector.scaleFactor)
            applyZoom()
            return true
        }
    })
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress) return false
            zoom.panBy(-distanceX, -distanceY, primary.width, primary.height)
            applyZoom()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoom.reset()
            applyZoom()
            return true
        }
    })

    init {
        setBackgroundColor(Color.BLACK)
        clipChildren = true
        AuditMonitorController.initRenderer(primary)
        AuditMonitorController.initRenderer(secondary)
        addView(primary, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val density = resources.displayMetrics.density
        addView(secondary, LayoutParams((96 * density).toInt(), (128 * density).toInt(), Gravity.TOP or Gravity.END).apply {
            setMargins((12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt(), (12 * density).toInt())
        })
        secondary.setOnClickListener {
            AuditVideoPresentation.select(sessionID, if (primaryPosition == 1) 2 else 1)
            zoom.reset()
            refresh(AuditMonitorController.snapshot())
        }
        if (controls) {
            val bar = LinearLayout(context).apply { gravity = Gravity.CENTER }
            bar.addView(button("仅听声音", "audit_video_audio_only") { onAudioOnly() })
            bar.addView(button("关闭", "audit_video_close") { onClose() })
            addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                bottomMargin = (24 * density).toInt()
            })
        }
        AuditMonitorController.addListener(listener)
    }

    private fun button(text: String, tag: String, click: () -> Unit) = TextView(context).apply {
        this.text = text
        this.tag = tag
        setTextColor(Color.WHITE)
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
        setOnClickListener { click() }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        return true
    }

    private fun refresh(state: AuditMonitorController.State) {
        if (ended) return
        if (state.status == AuditMonitorController.Status.IDLE || state.sessionID != sessionID || !state.videoMonitorSupported) {
            ended = true
            onEnded()
            return
        }
        val first = AuditMonitorController.videoTrack(1)
        val second = AuditMonitorController.videoTrack(2)
        val position = AuditVideoPresentation.primary(sessionID, first != null, second != null)
        if (position != primaryPosition) zoom.reset()
        primaryPosition = position
        primaryTrack = show(primary, primaryTrack, if (position == 1) first else second)
        secondaryTrack = show(secondary, secondaryTrack, if (position == 1) second else first)
        secondary.visibility = if (secondaryTrack == null) INVISIBLE else VISIBLE
        applyZoom()
    }

    private fun show(renderer: AuditVideoRenderer, shown: VideoTrack?, next: VideoTrack?): VideoTrack? {
        if (shown === next) return shown
        shown?.removeRenderer(renderer)
        next?.addRenderer(renderer)
        return next
    }

    private fun applyZoom() {
        primary.scaleX = zoom.scale
        primary.scaleY = zoom.scale
        primary.translationX = zoom.x
        primary.translationY = zoom.y
    }

    /** Lets go of the tracks and renderers; the panel is not used again. */
    fun releaseViews() {
        AuditMonitorController.removeListener(listener)
        primaryTrack?.removeRenderer(primary)
        secondaryTrack?.removeRenderer(secondary)
        primaryTrack = null
        secondaryTrack = null
        primary.release()
        secondary.release()
    }
}
