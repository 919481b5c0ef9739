package io.openim.android.ouicore.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that fits the view and can be pinched up to 4x, dragged while zoomed, and zoomed to
 * 2x or back by a double tap. A single tap is a click.
 */
public class PinchImageView extends AppCompatImageView {
    public static final int PINCH_MODE_FREE = 0;
    public static final int PINCH_MODE_SCROLL = 1;
    public static final int PINCH_MODE_SCALE = 2;
    private static final float MAX_SCALE = 4f;

    private final Matrix base = new Matrix();
    private final Matrix outer = new Matrix();
    private final Matrix shown = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private int pinchMode = PINCH_MODE_FREE;

    public PinchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinchMode = PINCH_MODE_SCALE;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = zoom();
                float factor = Math.max(1f / current, Math.min(detector.getScaleFactor(), MAX_SCALE / current));
                outer.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                settle();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                if (pinchMode == PINCH_MODE_SCALE || zoom() <= 1f) return false;
                pinchMode = PINCH_MODE_SCROLL;
                outer.postTranslate(-dx, -dy);
                settle();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                if (zoom() > 1f) outer.reset();
                else outer.postScale(2f, 2f, event.getX(), event.getY());
                settle();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return performClick();
            }
        });
    }

    /** {@link #PINCH_MODE_SCALE} while two fingers zoom, {@link #PINCH_MODE_SCROLL} while dragging. */
    public int getPinchMode() {
        return pinchMode;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) pinchMode = PINCH_MODE_FREE;
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor may set a drawable before the fields exist.
        if (outer == null) return;
        outer.reset();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    /** Scrollable vertically while the zoomed image reaches past that edge of the view. */
    @Override
    public boolean canScrollVertically(int direction) {
        RectF bounds = imageBounds();
        if (bounds == null) return false;
        return direction < 0 ? bounds.top < -0.5f : bounds.bottom > getHeight() + 0.5f;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF bounds = imageBounds();
        if (bounds == null) return false;
        return direction < 0 ? bounds.left < -0.5f : bounds.right > getWidth() + 0.5f;
    }

    private float zoom() {
        float[] values = new float[9];
        outer.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void fit() {
        Drawable drawable = getDrawable();
        base.reset();
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            base.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        settle();
    }

    private RectF imageBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return null;
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        shown.set(base);
        shown.postConcat(outer);
        shown.mapRect(bounds);
        return bounds;
    }

    /** Keeps the zoomed image covering the view, or centred on an axis where it is smaller. */
    private void settle() {
        RectF bounds = imageBounds();
        if (bounds != null) {
            float dx = 0, dy = 0;
            if (bounds.width() <= getWidth()) dx = (getWidth() - bounds.width()) / 2f - bounds.left;
            else if (bounds.left > 0) dx = -bounds.left;
            else if (bounds.right < getWidth()) dx = getWidth() - bounds.right;
            if (bounds.height() <= getHeight()) dy = (getHeight() - bounds.height()) / 2f - bounds.top;
            else if (bounds.top > 0) dy = -bounds.top;
            else if (bounds.bottom < getHeight()) dy = getHeight() - bounds.bottom;
            outer.postTranslate(dx, dy);
        }
        shown.set(base);
        shown.postConcat(outer);
        setImageMatrix(shown);
    }
}
