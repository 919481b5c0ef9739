/*
 * Paints skeleton shapes over the rows of the RecyclerView with id list, which it looks up in this
 * view's parent each time this view draws. For each child row it fills a rounded background and
 * then draws a circle near the left edge, a short bar beside the circle and a longer bar lower
 * down, using two colour resources.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;

public final class AuditRoutePlaceholder extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;

    public AuditRoutePlaceholder(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override protected void onDraw(Canvas canvas) {
        // Without a View parent there is no list to find, so nothing is drawn.
        if (!(getParent() instanceof View)) return;
        RecyclerView list = ((View) getParent()).findViewById(R.id.list);
        if (list == null) return;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            float top = row.getTop(), bottom = row.getBottom(), left = row.getLeft(), right = row.getRight();
            // Rows with zero height or width are skipped.
            if (bottom <= top || right <= left) continue;
            paint.setColor(getContext().getColor(R.color.brand_surface));
            canvas.drawRoundRect(left, top, right, bottom, 15f * dp, 15f * dp, paint);
            paint.setColor(getContext().getColor(R.color.brand_separator));
            // At density 1 a 90-pixel row puts the circle centre 29 below its top, while a
            // 60-pixel row uses a third of its height, 20, so short rows keep the circle inside.
            float size = 7f * dp, cy = top + Math.min(29f * dp, (bottom - top) / 3f), x = left + 14f * dp;
            canvas.drawCircle(x + size, cy, size, paint);
            canvas.drawRoundRect(x + 3f * size, cy - size / 2f, left + (right - left) * .36f, cy + size / 2f, size, size, paint);
            // The second bar sits halfway between the circle centre and the row bottom and ends at
            // 65% of the row width, while the first ends at 36%.
            float y2 = (cy + bottom) / 2f;
            canvas.drawRoundRect(x, y2, left + (right - left) * .65f, y2 + size, size, size, paint);
        }
    }
}
