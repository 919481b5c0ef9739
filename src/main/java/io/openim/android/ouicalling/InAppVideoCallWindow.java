/*
 * Builds a floating video tile that can be dragged and pinch-resized and keeps a 9:16 shape. It is
 * a rounded container holding the primary LiveKit renderer, a bottom scrim with an audio-level
 * outline, a preview renderer that the visibility updates keep hidden, and a switch-camera button.
 * handleTouch feeds every event to a ScaleGestureDetector, then turns a short press into
 * onOpenCall, a drag into a new X/Y, and a pinch into resizeTo plus an offset that holds the pinch
 * focus in place. Moves end in clampPosition, which keeps the tile 12dp inside the parent and
 * above the window's visible bottom. Finished gestures report width and absolute position through
 * the Listener, and a layout listener that is active only while attached lifts the tile when the
 * visible area shrinks.
 */
package io.openim.android.ouicalling;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.livekit.android.renderer.TextureViewRenderer;

@SuppressLint("ViewConstructor")
final class InAppVideoCallWindow extends FrameLayout {
    /**
     * Callbacks to the owner; onGeometryChanged receives the width in pixels and the tile's
     * absolute X/Y in its parent once a drag or pinch ends.
     */
    interface Listener {
        void onOpenCall();

        void onGeometryChanged(int widthPx, float x, float y);

        void onSwapVideo();

        void onSwitchCamera();
    }

    /**
     * Width over height, so height is width / ASPECT_RATIO; for example, a 208px wide tile gets
     * round(208 / 0.5625) = 370px.
     */
    private static final float ASPECT_RATIO = 9f / 16f;
    /**
     * Below this width in dp, updateCompactControls hides the switch-camera button.
     */
    private static final float COMPACT_CONTROLS_MIN_WIDTH_DP = 96f;
    private static final float DEFAULT_WIDTH_DP = 104f;

    private final FrameLayout videoContainer;
    private final TextureViewRenderer primaryRenderer;
    private final MiniVideoAudioOutlineView audioOutlineView;
    private final FrameLayout previewContainer;
    private final TextureViewRenderer previewRenderer;
    private final ImageView switchCameraView;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Distance in pixels a finger must travel from ACTION_DOWN before a move counts as a drag
     * rather than a tap.
     */
    private final int touchSlop;
    /**
     * minWidthPx and maxWidthPx bound every size change: resizeTo, the pinch scale limits and
     * restoreGeometry.
     */
    private final int minWidthPx;
    private final int maxWidthPx;

    private Listener listener;
    private boolean localEnabled;
    private boolean remoteEnabled;
    /**
     * Whether the local side is chosen as primary; computed by updateVideoState and exposed
     * through isLocalPrimary.
     */
    private boolean localPrimary;
    /**
     * Set once the finger passes touchSlop, a second pointer lands or a pinch begins; while it is
     * false at ACTION_UP, the gesture counts as a tap.
     */
    private boolean dragging;
    /**
     * Latches for the rest of a gesture once a pinch starts, so single-finger moves left over
     * after the pinch do not drag the tile.
     */
    private boolean scaledDuringGesture;
    /**
     * Raw screen coordinates are kept because the tile itself moves during a drag, which would
     * shift view-local event coordinates under the finger.
     */
    private float downRawX;
    private float downRawY;
    private float downViewX;
    private float downViewY;
    /**
     * Snapshot taken at pinch start: the scale is measured against this width and position, and
     * the view-local focus point is the pivot held under the fingers.
     */
    private int scaleBaseWidth;
    private float scaleBaseX;
    private float scaleBaseY;
    private float scalePivotX;
    private float scalePivotY;
    private float accumulatedScale = 1f;
    /**
     * Y to restore once the visible area grows back; it is captured only on the first shift, so
     * repeated layout passes do not overwrite it with an already-lifted value.
     */
    private float yBeforeKeyboard;
    private boolean keyboardAdjusted;
    /**
     * Reused buffers, so each layout callback does not allocate.
     */
    private final Rect visibleFrame = new Rect();
    private final int[] parentScreenLocation = new int[2];
    /**
     * Held in a field because each evaluation of a method reference may yield a new object, and
     * removeOnGlobalLayoutListener needs the same instance that was added.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener visibleAreaListener =
            this::adjustForKeyboard;

    InAppVideoCallWindow(@NonNull Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        minWidthPx = dp(56f);
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The largest of 56dp and the smallest of 300dp, screen width minus 24dp and 78% of screen
        // width; on a 1080px screen at density 2.75 that is min(825, 1014, 842) = 825px.
        maxWidthPx = Math.max(minWidthPx, Math.min(dp(300f), Math.min(screenWidth - dp(24f),
                Math.round(screenWidth * 0.78f))));
        // Children are not clipped to this view's bounds; the rounded clipping happens on
        // videoContainer's outline instead.
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);

        videoContainer = new FrameLayout(context);
        videoContainer.setBackground(createWindowBackground());
        videoContainer.setClipToOutline(true);
        videoContainer.setElevation(0f);
        // Clips the renderer and overlays to the same 18dp corners as the background drawable.
        videoContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(18f));
            }
        });
        addView(videoContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));

        primaryRenderer = new TextureViewRenderer(context);
        primaryRenderer.setMirror(false);
        videoContainer.addView(primaryRenderer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // A 34dp gradient strip along the bottom, drawn under the audio outline.
        View bottomScrim = new View(context);
        bottomScrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x12000000, 0x72030B18}));
        videoContainer.addView(bottomScrim, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(34f), Gravity.BOTTOM));

        audioOutlineView = new MiniVideoAudioOutlineView(context);
        LayoutParams audioParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dp(18f), Gravity.BOTTOM);
        audioParams.leftMargin = dp(3f);
        audioParams.rightMargin = dp(3f);
        videoContainer.addView(audioOutlineView, audioParams);

        previewContainer = new FrameLayout(context);
        previewContainer.setBackground(createPreviewBackground());
        previewContainer.setClipToOutline(true);
        previewContainer.setElevation(dp(8f));
        previewContainer.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(9f));
            }
        });
        previewRenderer = new TextureViewRenderer(context);
        previewContainer.addView(previewRenderer, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutParams previewParams = new LayoutParams(dp(50f), dp(76f),
                Gravity.TOP | Gravity.END);
        previewParams.topMargin = dp(54f);
        previewParams.rightMargin = dp(8f);
        videoContainer.addView(previewContainer, previewParams);
        // A swap is requested only while both sides have video.
        previewContainer.setOnClickListener(view -> {
            if (localEnabled && remoteEnabled && listener != null) listener.onSwapVideo();
        });

        switchCameraView = new ImageView(context);
        switchCameraView.setBackgroundResource(R.drawable.bg_call_video_switch);
        switchCameraView.setImageResource(R.drawable.ic_call_switch_camera_white);
        switchCameraView.setContentDescription(context.getString(R.string.call_action_switch_camera));
        switchCameraView.setPadding(dp(9f), dp(9f), dp(9f), dp(9f));
        LayoutParams switchParams = new LayoutParams(dp(38f), dp(38f),
                Gravity.TOP | Gravity.END);
        switchParams.topMargin = dp(8f);
        switchParams.rightMargin = dp(8f);
        videoContainer.addView(switchCameraView, switchParams);
        // Switching the camera is offered only while local video is enabled.
        switchCameraView.setOnClickListener(view -> {
            if (localEnabled && listener != null) listener.onSwitchCamera();
        });

        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Cancels any running view animation so it does not fight the pinch's
                        // setX/setY; dragging is set so the release is not treated as a tap.
                        animate().cancel();
                        // The floor of 1 keeps onScale from dividing by zero if the tile has not
                        // been laid out yet.
                        scaleBaseWidth = Math.max(1, getWidth());
                        accumulatedScale = 1f;
                        scalePivotX = detector.getFocusX();
                        scalePivotY = detector.getFocusY();
                        scaleBaseX = getX();
                        scaleBaseY = getY();
                        scaledDuringGesture = true;
                        dragging = true;
                        return true;
                    }

                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float minScale = minWidthPx / (float) scaleBaseWidth;
                        float maxScale = maxWidthPx / (float) scaleBaseWidth;
                        // The scale is accumulated and clamped so the width stays within
                        // minWidthPx to maxWidthPx; for example, a base of 200px with a max of
                        // 825px gives maxScale 4.125.
                        accumulatedScale = Math.max(minScale, Math.min(maxScale,
                                accumulatedScale * detector.getScaleFactor()));
                        int nextWidth = Math.round(scaleBaseWidth * accumulatedScale);
                        // The scale actually applied after rounding to whole pixels, so the offset
                        // below matches the real width.
                        float appliedScale = nextWidth / (float) scaleBaseWidth;
                        if (nextWidth != getWidth()) {
                            resizeTo(nextWidth);
                        }
                        // Shifts the tile by pivot * (1 - scale) so the focus point stays put:
                        // with a base of 200px, a pivot x of 100 and a width of 300, the scale is
                        // 1.5 and x moves by -50, leaving the focus at base x + 100.
                        setX(scaleBaseX + scalePivotX * (1f - appliedScale));
                        setY(scaleBaseY + scalePivotY * (1f - appliedScale));
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        clampPosition();
                    }
                });
        setOnTouchListener(this::handleTouch);
    }

    /**
     * Records which sides have video and picks the primary. Local is primary when local video is
     * on and either remote is off or the caller prefers local; for example, local on, remote on
     * and prefer false gives remote as primary. Returns true only when that choice flipped, and
     * hides the primary renderer when neither side has video.
     */
    boolean updateVideoState(boolean localEnabled, boolean remoteEnabled,
                             boolean preferLocalWhenBoth) {
        this.localEnabled = localEnabled;
        this.remoteEnabled = remoteEnabled;
        boolean nextLocalPrimary = localEnabled && (!remoteEnabled || preferLocalWhenBoth);
        boolean changed = localPrimary != nextLocalPrimary;
        localPrimary = nextLocalPrimary;
        previewContainer.setVisibility(View.GONE);
        updateCompactControls();
        primaryRenderer.setVisibility((localEnabled || remoteEnabled) ? View.VISIBLE : View.GONE);
        return changed;
    }

    void setAudioLevel(float audioLevel) {
        audioOutlineView.setAudioLevel(audioLevel);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(visibleAreaListener);
        // Posted so the first check runs after the tile has been laid out and has a height.
        post(this::adjustForKeyboard);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnGlobalLayoutListener(visibleAreaListener);
        }
        // Reset so a later attach does not restore a Y that was saved for an earlier shrink of the
        // visible area.
        keyboardAdjusted = false;
        super.onDetachedFromWindow();
    }

    /**
     * Sizes the tile from a saved width, where a non-positive width means the 104dp default and
     * the result is then clamped. It places the tile by fractions from 0 to 1 of the free space in
     * the parent.
     */
    void restoreGeometry(int widthPx, float relativeX, float relativeY) {
        resizeTo(Math.max(minWidthPx, Math.min(maxWidthPx,
                widthPx > 0 ? widthPx : dp(DEFAULT_WIDTH_DP))));
        // Posted so the parent has a size and the new layout params are applied before positions
        // are computed.
        post(() -> {
            View parent = getParent() instanceof View ? (View) getParent() : null;
            if (parent == null) return;
            float horizontalMargin = dp(16f);
            // Free horizontal room after 16dp on each side; for example, a parent of 1080px, a
            // tile of 286px and a 44px margin give 706px, so relativeX 0.5 lands at 44 + 353 =
            // 397.
            float safeWidth = Math.max(0f, parent.getWidth() - getWidth() - horizontalMargin * 2f);
            setX(horizontalMargin + safeWidth * Math.max(0f, Math.min(1f, relativeX)));
            float verticalPadding = dp(16f);
            // The top inset is 16dp, and the bottom inset reuses the 16dp horizontal margin.
            float safeHeight = Math.max(0f, parent.getHeight() - getHeight() - verticalPadding - horizontalMargin);
            setY(verticalPadding + safeHeight * Math.max(0f, Math.min(1f, relativeY)));
            clampPosition();
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private boolean handleTouch(View view, MotionEvent event) {
        // Fed every event first, so the pinch state is current before the single-finger handling
        // below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downViewX = getX();
                downViewY = getY();
                dragging = false;
                scaledDuringGesture = false;
                // Keeps scrolling parents from intercepting the gesture until it ends.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger means a pinch, so the release must not count as a tap.
                dragging = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Single-finger dragging is skipped while a pinch is active or has already
                // happened in this gesture.
                if (!scaleDetector.isInProgress() && !scaledDuringGesture) {
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                        dragging = true;
                    }
                    if (dragging) {
                        setX(downViewX + dx);
                        setY(downViewY + dy);
                        clampPosition();
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // A release without any drag or pinch opens the call; otherwise the final position
                // is clamped and reported once.
                if (!dragging && listener != null) {
                    listener.onOpenCall();
                } else if (scaledDuringGesture) {
                    clampPosition();
                    notifyGeometryChanged();
                } else {
                    clampPosition();
                    notifyGeometryChanged();
                }
                // Per-gesture state is reset so the next ACTION_DOWN starts clean.
                scaledDuringGesture = false;
                scaleBaseWidth = 0;
                accumulatedScale = 1f;
                dragging = false;
                return true;
            // A cancel never opens the call, but it still clamps and reports the geometry.
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                if (scaledDuringGesture) {
                    clampPosition();
                    notifyGeometryChanged();
                } else {
                    clampPosition();
                    notifyGeometryChanged();
                }
                scaledDuringGesture = false;
                scaleBaseWidth = 0;
                accumulatedScale = 1f;
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Clamps the width, derives the height from ASPECT_RATIO and creates layout params if the view
     * has none yet. The compact check uses the new width because getWidth still reports the old
     * size until the next layout.
     */
    private void resizeTo(int widthPx) {
        int width = Math.max(minWidthPx, Math.min(maxWidthPx, widthPx));
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(width, Math.round(width / ASPECT_RATIO));
        } else {
            params.width = width;
            params.height = Math.round(width / ASPECT_RATIO);
        }
        setLayoutParams(params);
        updateCompactControls(width);
    }

    private void updateCompactControls() {
        updateCompactControls(getWidth());
    }

    private void updateCompactControls(int widthPx) {
        // A width of 0 means the tile is not yet laid out, and it is treated as full size.
        boolean compact = widthPx != 0 && widthPx < dp(COMPACT_CONTROLS_MIN_WIDTH_DP);
        previewContainer.setVisibility(View.GONE);
        switchCameraView.setVisibility(!compact && localEnabled ? View.VISIBLE : View.GONE);
    }

    private void notifyGeometryChanged() {
        if (listener != null) listener.onGeometryChanged(getWidth(), getX(), getY());
    }

    /**
     * Keeps a 12dp margin on every side, with the bottom limit taken from the visible area, and
     * does nothing before the parent has a size. If the tile is wider than the room allows, the
     * left margin wins because Math.max is applied last.
     */
    private void clampPosition() {
        View parent = getParent() instanceof View ? (View) getParent() : null;
        if (parent == null || parent.getWidth() == 0 || parent.getHeight() == 0) return;
        float margin = dp(12f);
        float maxY = visibleBottomInParent(parent);
        float maxX = parent.getWidth() - getWidth() - margin;
        setX(Math.max(margin, Math.min(getX(), maxX)));
        setY(Math.max(margin, Math.min(getY(), maxY - getHeight() - margin)));
    }

    private void adjustForKeyboard() {
        // Skipped during a pinch so the layout passes that resizing triggers do not move the tile
        // under the fingers.
        if (scaledDuringGesture || scaleDetector.isInProgress()) return;
        View parent = getParent() instanceof View ? (View) getParent() : null;
        if (parent == null || parent.getHeight() == 0 || getHeight() == 0) return;

        float visibleBottom = visibleBottomInParent(parent);
        // The visible area counts as shrunk only when more than 120dp at the bottom of the parent
        // is hidden.
        boolean keyboardVisible = parent.getHeight() - visibleBottom > dp(120f);
        float margin = dp(12f);
        // Floored at the margin so a very short visible area cannot push the tile above the top.
        float maxY = Math.max(margin, visibleBottom - getHeight() - margin);
        if (keyboardVisible && getY() > maxY) {
            if (!keyboardAdjusted) {
                yBeforeKeyboard = getY();
            }
            keyboardAdjusted = true;
            setY(maxY);
        } else if (!keyboardVisible && keyboardAdjusted) {
            keyboardAdjusted = false;
            setY(yBeforeKeyboard);
            clampPosition();
        }
    }

    /**
     * Converts the window's visible-frame bottom from screen coordinates to the parent's; for
     * example, a frame bottom of 1500 with the parent top at 100 gives 1400. A result at or below
     * 0, or past the parent's height, falls back to the parent's height.
     */
    private float visibleBottomInParent(@NonNull View parent) {
        getRootView().getWindowVisibleDisplayFrame(visibleFrame);
        parent.getLocationOnScreen(parentScreenLocation);
        float visibleBottom = visibleFrame.bottom - parentScreenLocation[1];
        if (visibleBottom <= 0f || visibleBottom > parent.getHeight()) {
            return parent.getHeight();
        }
        return visibleBottom;
    }

    @NonNull
    private GradientDrawable createWindowBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(5, 12, 25));
        drawable.setCornerRadius(dp(18f));
        drawable.setStroke(dp(1f), 0x668EC5FF);
        return drawable;
    }

    @NonNull
    private GradientDrawable createPreviewBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.rgb(8, 15, 28));
        drawable.setCornerRadius(dp(9f));
        drawable.setStroke(dp(1f), 0xCCFFFFFF);
        return drawable;
    }

    /**
     * Rounds to whole pixels; at density 2.75, dp(18f) = round(49.5) = 50.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @NonNull
    TextureViewRenderer getPreviewRenderer() {
        return previewRenderer;
    }

    @NonNull
    TextureViewRenderer getPrimaryRenderer() {
        return primaryRenderer;
    }

    boolean isLocalPrimary() {
        return localPrimary;
    }

    void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }
}
