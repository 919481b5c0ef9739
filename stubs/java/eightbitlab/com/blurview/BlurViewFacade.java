// Stand-in for the BlurView library (eightbitlab.com.blurview): the chained set-up calls.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

public interface BlurViewFacade {
    BlurViewFacade setFrameClearDrawable(Drawable drawable);

    BlurViewFacade setBlurRadius(float radius);
}
