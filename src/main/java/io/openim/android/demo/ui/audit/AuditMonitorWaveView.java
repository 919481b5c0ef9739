/*
 * Draws a nine-bar level meter: four bars for side A and five for side B. setLevels clamps both
 * targets to 0..1 and requests a frame. Each onDraw moves the shown levels 38% of the way toward
 * their targets and requests another frame until both are within 0.006.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** Nine level bars: the first four follow side A, the remaining five side B. */
final class AuditMonitorWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float levelA, levelB, targetA, targetB;

    AuditMonitorWaveView(Context context) { super(context); paint.setStrokeCap(Paint.Cap.ROUND); }

    void setLevels(float a, float b) {
        targetA = Math.max(0f, Math.min(1f, a));
        targetB = Math.max(0f, Math.min(1f, b));
        postInvalidateOnAnimation();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Easing: a jump from 0 to 1 shows 0.38, then 0.62, then about 0.76.
        levelA += (targetA - levelA) * 0.38f;
        levelB += (targetB - levelB) * 0.38f;
        float centre = getHeight() / 2f, stroke = Math.max(2f,
                getResources().getDisplayMetrics().density * 2f);
        paint.setStrokeWidth(stroke);
        float spacing = getWidth() / 9f;
        for (int i = 0; i < 9; i++) {
            boolean left = i < 4;
            float level = left ? levelA : levelB;
            // A fixed per-bar factor between about -0.16 and 1.0, so bars differ in height at the
            // same level.
            float pattern = 0.42f + (float) Math.sin((i + 1) * 1.37f) * 0.58f;
            // Half-height: 12% of the view height at level 0, never shorter than the stroke.
            float height = Math.max(stroke, getHeight() * (0.12f + level * 0.38f * pattern));
            paint.setColor(left ? 0xff61a7ff : 0xff7dd3fc);
            float x = i * spacing + spacing / 2f;
            canvas.drawLine(x, centre - height, x, centre + height, paint);
        }
        if (Math.abs(targetA - levelA) > 0.006f || Math.abs(targetB - levelB) > 0.006f) {
            postInvalidateOnAnimation();
        }
    }
}
