/*
 * Holds a zoom scale clamped to 1–4 and a pan offset limited so the scaled content's edge never
 * moves inside its frame. Reaching scale 1 clears the offset, and zooming out shrinks the offset
 * toward zero.
 */
package io.openim.android.ouicalling.audit

class AuditVideoZoom {
    var scale = 1f
        private set

    var x = 0f
        private set
    var y = 0f
        private set

    fun scaleBy(factor: Float) {
        // Non-finite, zero or negative factors are ignored and leave the state unchanged.
        if (factor.isInfinite() || factor.isNaN() || factor <= 0f) return
        val previous = scale
        scale = (scale * factor).coerceIn(minimumScale, maximumScale)
        when {
            scale == minimumScale -> reset()
            // Shrink the pan offset in proportion when zooming out.
            previous > minimumScale && scale < previous -> {
                // For example, going from 3 to 2 gives (2-1)/(3-1) = 0.5, so an offset of 200
                // becomes 100.
                val ratio = (scale - minimumScale) / (previous - minimumScale)
                x *= ratio
                y *= ratio
            }
        }
    }

    fun panBy(dx: Float, dy: Float, width: Int, height: Int) {
        if (dx.isInfinite() || dx.isNaN() || dy.isInfinite() || dy.isNaN()) return
        // Half of the extra scaled size: width 1000 at scale 2 allows -500 to 500; at scale 1 the
        // limit is 0.
        val maxX = width.coerceAtLeast(0) * (scale - 1f) / 2f
        val maxY = height.coerceAtLeast(0) * (scale - 1f) / 2f
        x = (x + dx).coerceIn(-maxX, maxX)
        y = (y + dy).coerceIn(-maxY, maxY)
    }

    fun reset() { scale = 1f; x = 0f; y = 0f }

    private companion object {
        const val minimumScale = 1f
        const val maximumScale = 4f
    }
}
