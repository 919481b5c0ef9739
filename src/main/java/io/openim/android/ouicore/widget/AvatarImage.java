/*
 * Avatar view that stacks an image and a name label in a FrameLayout and loads pictures through
 * Glide, using a group or friend icon as placeholder and fallback. Each load records its arguments
 * and the current account generation. While the view is attached, an endpoint listener posts a
 * recovery task that repeats the last load if its string source resolves to a routed URL under the
 * same account. A repeated load with the same resolved source, shape and icon is skipped while the
 * earlier Glide request is still running or complete. Round mode clips both the image outline and
 * the child drawing to an oval.
 */
package io.openim.android.ouicore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.ViewHost;

import java.util.Objects;

public class AvatarImage extends FrameLayout {
    private ImageView roundImageView;
    private TextView nameTv;

    public AvatarImage(@NonNull Context context) {
        super(context);
        init(context);
    }

    public AvatarImage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AvatarImage(@NonNull Context context, @Nullable AttributeSet attrs,
                       int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private Object source;
    private boolean sourceGroup;
    private String sourceName;
    private long sourceAccount;
    private boolean hasSource;
    private String previewSource;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppEndpoints.addListener(endpointChanged);
        // Running recovery on attach catches endpoint changes that happened while the listener was
        // removed.
        recoverAvatar.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener and any pending recovery are removed together, so a detached view never
        // reloads.
        AppEndpoints.removeListener(endpointChanged);
        removeCallbacks(recoverAvatar);
        super.onDetachedFromWindow();
    }

    // Reloads a routed avatar URL when the endpoints change within the same account.
    private final Runnable recoverAvatar = () -> {
        // Recovery requires a prior load and an unchanged account generation, so switching
        // accounts never replays an old avatar.
        if (!isAttachedToWindow() || !hasSource
            || sourceAccount != AppEndpoints.accountGeneration()) {
            return;
        }
        // Only string sources whose resolved URL is routed are replayed; other sources are left as
        // they are.
        if (source instanceof CharSequence
            && EndpointPolicy.routed(
            Constants.resolveAssetUrl(source.toString()), true)) {
            load(source, sourceGroup, sourceName);
        }
    };
    /**
     * The listener posts the recovery task instead of running it, so the reload happens on the
     * view's thread.
     */
    private final Runnable endpointChanged = () -> post(recoverAvatar);

    void init(Context context) {
        // Both children fill the view; the label is added last, so it draws above the image.
        var flp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        roundImageView = new ImageView(context);
        roundImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        this.addView(roundImageView, flp);
        applyShape();

        nameTv = new TextView(context);
        nameTv.setTextColor(Color.WHITE);
        nameTv.setTextSize(14);
        nameTv.setGravity(Gravity.CENTER);
        this.addView(nameTv, flp);
    }


    public void load(Object url) {
        load(url, false, null);
    }

    public void load(Object url, String name) {
        load(url, false, name);
    }

    public void load(Object url, boolean isGroup) {
        load(url, isGroup, null);
    }

    private boolean circle = true;
    private Object boundSource;
    private boolean boundCircle;
    private int boundResource;
    private final Path circleClip = new Path();

    public void setCircle(boolean circle) {
        this.circle = circle;
        applyShape();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The clip path is rebuilt on every size change so the oval matches the current bounds.
        circleClip.reset();
        circleClip.addOval(0, 0, width, height, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!circle) {
            super.dispatchDraw(canvas);
            return;
        }
        // Clipping in dispatchDraw cuts every child to the oval, including the label, not only the
        // image.
        int save = canvas.save();
        canvas.clipPath(circleClip);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    private void applyShape() {
        if (roundImageView == null) return;
        roundImageView.setClipToOutline(circle);
        // Round mode clips the image to an oval outline; square mode returns to the background
        // outline.
        roundImageView.setOutlineProvider(circle
            ? new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        } : ViewOutlineProvider.BACKGROUND);
        roundImageView.invalidateOutline();
    }

    public void load(Object url, boolean isGroup, String name) {
        // If ViewHost rejects the context, the method returns before any state changes, and the
        // previous source stays available for recovery.
        if (!ViewHost.usable(getContext())) return;
        source = url;
        sourceGroup = isGroup;
        sourceName = name;
        // recoverAvatar compares against the generation stamped here.
        sourceAccount = AppEndpoints.accountGeneration();
        hasSource = true;
        if (url instanceof CharSequence) {
            // Char sequences are resolved to a full asset URL before comparison and loading; other
            // objects go to Glide as they are.
            url = Constants.resolveAssetUrl(String.valueOf(url));
        }
        previewSource = url instanceof String text
            && !text.isEmpty() && !text.contains("ic_avatar") ? text : null;

        // The default icon is picked only while resId is unset; the choice is kept in resId, so
        // later loads reuse it until setResId changes it.
        if (resId == -1) {
            resId = isGroup ? R.mipmap.ic_my_group : R.mipmap.ic_my_friend;
        }

        // Skip reloading when the same request is already running or done.
        Request previous = new DrawableImageViewTarget(roundImageView)
            .getRequest();
        // For example, loading the same URL and shape again while the first request runs returns
        // here. A cleared or failed request is neither running nor complete, so it reloads.
        if (Objects.equals(boundSource, url)
            && boundCircle == circle && boundResource == resId
            && previous != null && (previous.isRunning()
            || previous.isComplete())) {
            return;
        }
        boundSource = url;
        boundCircle = circle;
        boundResource = resId;

        // Clearing cancels the earlier request, so its late result cannot overwrite the new image.
        Glide.with(roundImageView).clear(roundImageView);
        roundImageView.setImageDrawable(null);
        roundImageView.clearColorFilter();
        setBackground(null);

        // Null, empty and "ic_avatar" strings show the default icon directly without Glide, the
        // same rule previewSource applies.
        if (url == null || (url instanceof String && (String.valueOf(url).isEmpty() || String.valueOf(url).contains("ic_avatar")))) {
            roundImageView.setVisibility(VISIBLE);
            nameTv.setVisibility(GONE);
            roundImageView.setImageDrawable(AppCompatResources.getDrawable(getContext(), resId));
        } else {
            roundImageView.setVisibility(VISIBLE);
            nameTv.setVisibility(GONE);
            roundImageView.clearColorFilter();

            // Round mode crops to a circle; square mode fits inside the bounds with 12-pixel
            // rounded corners.
            if (circle) {
                Glide.with(roundImageView)
                    .load(url)
                    .placeholder(resId)
                    .error(resId)
                    .dontAnimate()
                    .centerCrop()
                    .circleCrop()
                    .into(roundImageView);
            } else {
                Glide.with(roundImageView)
                    .load(url)
                    .placeholder(resId)
                    .error(resId)
                    .dontAnimate()
                    .centerInside()
                    .transform(new RoundedCorners(12))
                    .into(roundImageView);
            }
        }
    }

    public String getPreviewSource() {
        // Returns the resolved string of the last load, or null when it was absent, empty, not a
        // string, or contained "ic_avatar".
        return previewSource;
    }

    /**
     * -1 marks the value as unset; load replaces it with a default icon.
     */
    private int resId = -1;

    public void setResId(int resId) {
        this.resId = resId;
    }

    public ImageView getRoundImageView() {
        return roundImageView;
    }
}
