/*
 * Builds a rounded, blurred bar with a minimum height and a width set to a fraction of its
 * parent's offer. The constructor sets the minimum height and a fully rounded clipping outline
 * with shadow colours, and onMeasure narrows the width before the blur view measures itself.
 */
package io.openim.android.demo.ui.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import eightbitlab.com.blurview.BlurView;

/** Pill-shaped blurred navigation bar that takes 78% of the width it is offered. */
public final class FloatingNavigationBar extends BlurView {
    public FloatingNavigationBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        float density = context.getResources().getDisplayMetrics().density;
        // This target uses the system's density rather than the context's, so it stays fixed even
        // when the app context runs at a different display density.
        int minimumTouchTarget = Math.round(52 * Resources.getSystem().getDisplayMetrics().density);
        // At least 64dp tall, and never below the system-density touch target.
        setMinimumHeight(Math.max(Math.round(64 * density), minimumTouchTarget));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // A corner radius of half the current height makes the ends fully round. It is
                // read on each outline request, so it follows size changes.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() / 2f);
                outline.setAlpha(1f);
            }
        });
        setClipToOutline(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Outline shadow colours are only available from API 28, so older devices keep the
            // default shadow.
            setOutlineAmbientShadowColor(0x66000000);
            setOutlineSpotShadowColor(0x66000000);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (View.MeasureSpec.getMode(widthMeasureSpec) != View.MeasureSpec.UNSPECIFIED) {
            // Only bounded or exact widths are scaled. For example, an offer of 1080px becomes
            // exactly Math.round(1080 * 0.78f) = 842px. An UNSPECIFIED offer has no size to scale,
            // so it is passed through unchanged.
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                    Math.round(View.MeasureSpec.getSize(widthMeasureSpec) * 0.78f),
                    View.MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
