/*
 * A LiveKit TextureViewRenderer that asks its viewVisibility to recalculate on attach, on its own
 * layout, on window visibility changes and after every global layout of the view tree. The
 * listener is registered on attach and removed on detach, together with any still-pending posted
 * refresh.
 */
package io.openim.android.ouicalling.audit

import android.content.Context
import android.view.ViewTreeObserver
import io.livekit.android.renderer.TextureViewRenderer

class AuditVideoRenderer(context: Context) : TextureViewRenderer(context) {
    private val refreshVisibility = Runnable { viewVisibility?.recalculate() }
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        viewVisibility?.recalculate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        // Posting runs one more recalculation on a later main-loop turn, after attaching has
        // finished.
        post(refreshVisibility)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        viewVisibility?.recalculate()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        viewVisibility?.recalculate()
    }

    override fun onDetachedFromWindow() {
        // Removing both keeps the runnable and listener from firing after the view has left the
        // window.
        removeCallbacks(refreshVisibility)
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        super.onDetachedFromWindow()
    }
}
