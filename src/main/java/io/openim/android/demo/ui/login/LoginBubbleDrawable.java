/*
 * Paints the login background: a vertical gradient from the top colour to the bottom colour, then
 * five bubbles placed at fractions of the bounds so the layout scales with any size. create()
 * returns the vector drawable resource unless the night flag is set, and falls back to this class
 * in night mode or when that resource comes back null. One Paint is reused for every fill and
 * stroke, so each step sets the style, shader and colour it needs before drawing.
 */
package io.openim.android.demo.ui.login;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import io.openim.android.demo.R;

final class LoginBubbleDrawable extends Drawable {
    private final int topColor;
    private final int bottomColor;
    private final int bubbleCore;
    private final int bubbleMid;
    private final int bubbleEdge;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Applied to the background and bubble fills; the edge stroke sets its colour afterwards, so
     * its alpha comes from bubbleEdge instead.
     */
    private int alpha = 255;

    LoginBubbleDrawable(Context context) {
        topColor = ContextCompat.getColor(context, R.color.login_background_top);
        bottomColor = ContextCompat.getColor(context, R.color.login_background_bottom);
        bubbleCore = ContextCompat.getColor(context, R.color.login_bubble_core);
        bubbleMid = ContextCompat.getColor(context, R.color.login_bubble_mid);
        bubbleEdge = ContextCompat.getColor(context, R.color.login_bubble_edge);
    }

    static Drawable create(Context context) {
        // Only the night bits of uiMode are kept; UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
        // both take the vector-drawable path.
        int nightMode = context.getResources().getConfiguration().uiMode
                & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
        if (nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            Drawable vector_drawable = ContextCompat.getDrawable(
                    context, R.drawable.login_bubble_background);
            if (vector_drawable != null) {
                return vector_drawable;
            }
        }
        return new LoginBubbleDrawable(context);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();

        paint.setStyle(Paint.Style.FILL);
        // A new gradient is built on each draw so it always spans the current height.
        paint.setShader(new LinearGradient(0, 0, 0, height,
                topColor, bottomColor, Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);

        // Centres and radii scale with the bounds; bubbles centred at 1.01 and −0.03 of the width
        // are partly clipped at the sides. Example: at 1080×1920 the first bubble sits at (540,
        // 384) with radius 313.2.
        drawBubble(canvas, width * 0.50f, height * 0.20f, width * 0.29f);
        drawBubble(canvas, width * 0.10f, height * 0.19f, width * 0.075f);
        drawBubble(canvas, width * 1.01f, height * 0.35f, width * 0.16f);
        drawBubble(canvas, width * -0.03f, height * 0.68f, width * 0.13f);
        drawBubble(canvas, width * 0.97f, height * 0.82f, width * 0.11f);
    }

    private void drawBubble(Canvas canvas, float centerX, float centerY, float radius) {
        paint.setStyle(Paint.Style.FILL);
        // The gradient centre is shifted up and left of the circle centre for an off-centre
        // highlight. With radius 1.22r, the middle stop at 0.58 falls about 0.71r from that
        // shifted point.
        paint.setShader(new RadialGradient(
                centerX - radius * 0.28f,
                centerY - radius * 0.32f,
                radius * 1.22f,
                new int[]{bubbleCore, bubbleMid, 0x00FFFFFF},
                new float[]{0f, 0.58f, 1f},
                Shader.TileMode.CLAMP));
        paint.setAlpha(alpha);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 1.2% of the radius but never below 1 px. Example: r = 313 gives about 3.76
        // px, and r = 81 gives 0.97, raised to 1.
        paint.setStrokeWidth(Math.max(1f, radius * 0.012f));
        paint.setColor(bubbleEdge);
        // Drawing at 0.98r keeps the rim just inside the filled circle.
        canvas.drawCircle(centerX, centerY, radius * 0.98f, paint);
    }

    @Override
    public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reports OPAQUE whatever alpha has been set.
        return PixelFormat.OPAQUE;
    }
}
