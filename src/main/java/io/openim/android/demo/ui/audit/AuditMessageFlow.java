/*
 * Lays out a message's children in rows. Each TextView gets a row of its own, while up to three
 * consecutive non-text tiles share a row if they fit the width. onMeasure computes a rectangle for
 * every child into positions, vertically centers each finished row and sets the total height.
 * onLayout then places the children from those cached rectangles and mirrors them horizontally in
 * right-to-left layouts. For this reason onLayout relies on onMeasure having filled positions for
 * the current set of children.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

final class AuditMessageFlow extends ViewGroup {
    private final int tileGap;
    private final int rowGap;
    /**
     * Indexed by child index and only ever grows. The entry of a GONE child keeps an old Rect that
     * is never read.
     */
    private final ArrayList<Rect> positions = new ArrayList<>();

    AuditMessageFlow(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        tileGap = Math.round(4f * density);
        rowGap = Math.round(2f * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rowTop = 0;
        int rowHeight = 0;
        int rowRight = 0;
        int mediaCount = 0;
        int rowStart = 0;
        boolean hasVisibleChild = false;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            // A slot is added before the GONE check, so the indexes in positions always stay
            // aligned with child indexes.
            if (index == positions.size()) {
                positions.add(new Rect());
            }
            if (child.getVisibility() == GONE) {
                continue;
            }
            // measureChild combines this exact width with the child's layout params, so a
            // WRAP_CONTENT tile can still be narrower than the row. Height is left unbounded.
            measureChild(child, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            boolean textLine = child instanceof TextView;
            // Up to three media tiles share a row; text always starts a new row.
            boolean fitsRow = !textLine && mediaCount > 0 && mediaCount < 3
                    && rowRight + tileGap + childWidth <= width;
            // Closing a row centers its children and then moves the top down by the row height
            // plus rowGap.
            if (hasVisibleChild && !fitsRow) {
                centerRow(rowStart, index, rowHeight);
                rowTop += rowHeight + rowGap;
                rowHeight = 0;
                rowRight = 0;
                mediaCount = 0;
                rowStart = index;
            }
            // The first child of each row starts at the left edge.
            int left = fitsRow ? rowRight + tileGap : 0;
            Rect position = positions.get(index);
            position.set(left, rowTop, left + childWidth, rowTop + childHeight);
            rowRight = left + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            if (!textLine) {
                mediaCount++;
            }
            hasVisibleChild = true;
        }
        // The last row is closed after the loop. With no visible children, rowHeight stays 0 and
        // the measured height is 0.
        centerRow(rowStart, getChildCount(), rowHeight);
        int bottom = rowTop + rowHeight;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(bottom, heightMeasureSpec));
    }

    /**
     * Integer division rounds the offset down. Example: a 31px child in a 50px row moves down by
     * 9px.
     */
    private void centerRow(int start, int end, int rowHeight) {
        for (int index = start; index < end; index++) {
            if (getChildAt(index).getVisibility() == GONE) {
                continue;
            }
            Rect position = positions.get(index);
            position.offset(0, (rowHeight - position.height()) / 2);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index).getVisibility() == GONE) {
                continue;
            }
            Rect position = positions.get(index);
            // In right-to-left layouts each rectangle is mirrored against the view width, so rows
            // pack from the right edge.
            int childLeft = rtl ? getWidth() - position.right : position.left;
            getChildAt(index).layout(childLeft, position.top, childLeft + position.width(), position.bottom);
        }
    }
}
