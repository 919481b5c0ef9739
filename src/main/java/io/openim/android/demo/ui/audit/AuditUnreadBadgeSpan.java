/*
 * Turns a name and an unread count into text whose count is drawn as a pill-shaped badge. label
 * appends the count after two spaces and attaches this span to it. The span then measures and
 * paints that tail in a smaller font, centred on the line.
 */
package io.openim.android.demo.ui.audit;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

final class AuditUnreadBadgeSpan extends ReplacementSpan {
    private final float density;

    private AuditUnreadBadgeSpan(float density) {
        this.density = density;
    }

    static CharSequence label(String name, int unread, float density) {
        // A zero or negative count returns the name unchanged, and 100 or more shows as 99+.
        if (unread <= 0) return name;
        String value = unread >= 100 ? "99+" : Integer.toString(unread);
        SpannableString label = new SpannableString(name + "  " + value);
        // The span starts after the two spaces, so only the count is replaced.
        label.setSpan(new AuditUnreadBadgeSpan(density), name.length() + 2, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return label;
    }

    private Paint badgePaint(Paint source) {
        Paint paint = new Paint(source);
        paint.setAntiAlias(true);
        // The badge text is 10/13 of the surrounding size, so 13 becomes 10.
        paint.setTextSize(source.getTextSize() * 10f / 13f);
        return paint;
    }

    @Override public int getSize(Paint source, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Paint paint = badgePaint(source);
        // At density 2, a count measuring 12 px gets max(40, 32) = 40, so short counts make a
        // circle, while wider ones grow by 10dp of padding; fm is never changed.
        return (int) Math.ceil(Math.max(20f * density, paint.measureText(text, start, end) + 10f * density));
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint source) {
        Paint paint = badgePaint(source);
        float width = getSize(source, text, start, end, null);
        float height = Math.max(20f * density, paint.descent() - paint.ascent() + 4f * density);
        // The centre is the middle of the surrounding font's ascent-to-descent band, measured from
        // baseline y, so the badge and its text sit on the line's visual middle.
        float center = y + (source.ascent() + source.descent()) / 2f;
        paint.setColor(0xFFFF3B30);
        canvas.drawRoundRect(x, center - height / 2f, x + width, center + height / 2f, height / 2f, height / 2f, paint);
        paint.setColor(0xFFFFFFFF);
        canvas.drawText(text, start, end, x + (width - paint.measureText(text, start, end)) / 2f, center - (paint.ascent() + paint.descent()) / 2f, paint);
    }
}
