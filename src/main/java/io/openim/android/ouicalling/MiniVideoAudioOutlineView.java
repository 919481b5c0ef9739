package io.openim.android.ouicalling;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

/** The audio-level strip of the floating video window: a bar as wide as the level (0..1). */
final class MiniVideoAudioOutlineView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float audioLevel;

    MiniVideoAudioOutlineView(Context context) {
        super(context);
        paint.setColor(0xFF34C759);
    }

    void setAudioLevel(float level) {
        float clamped = Math.max(0f, Math.min(level, 1f));
        if (Math.abs(clamped - audioLevel) < 0.01f) return;
        audioLevel = clamped;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (audioLevel <= 0f) return;
        float width = getWidth() * audioLevel;
        float left = (getWidth() - width) / 2f;
        float height = getHeight() / 3f;
        float top = getHeight() - height;
        canvas.drawRoundRect(left, top, left + width, getHeight(), height / 2f, height / 2f, paint);
    }
}
