/*
 * Holds one app-wide call capsule state and mirrors it onto capsule views placed in the pages of
 * the app. Pages report their lifecycle through attachActivity, refreshActivity, pauseActivity and
 * destroyActivity. Attaching installs a global layout listener that keeps re-checking the page,
 * and attachActivityNow scans the decor view for tagged capsules, prefers a visible static one,
 * keeps at most one visible inserted one, and otherwise inserts a new capsule above the content.
 * The show, hide, end and update methods change the shared fields inside runOnMain and then push
 * them to every bound view through renderAll. View clicks come back through one shared listener
 * that runs whichever Runnable the latest show call stored.
 */
package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.Common;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OngoingCallCapsuleManager {
    /**
     * collectTaggedCapsules matches this through String.valueOf(getTag()), so a capsule declared
     * in a layout must carry exactly this tag to be found, bound and managed here.
     */
    public static final String VIEW_TAG = "rallevik_ongoing_call_capsule";

    private static final OngoingCallCapsuleManager INSTANCE = new OngoingCallCapsuleManager();
    // 这个标签标记由本类创建、用来承载胶囊和原页面内容的竖向容器。
    private static final Object FIXED_HOST_TAG = new Object();

    /**
     * Views that currently receive renders and hold actionListener. The set compares by identity,
     * so two capsules are never merged by equals.
     */
    private final Set<OngoingCallCapsuleView> boundViews = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Capsules inserted by this class. Only these are ever removed from their parent; capsules
     * from page layouts stay where they are.
     */
    private final Set<OngoingCallCapsuleView> dynamicViews = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Capsules recorded per page at the last attach. An entry is dropped only in destroyActivity.
     */
    private final Map<Activity, List<OngoingCallCapsuleView>> activityViews = new IdentityHashMap<>();
    /**
     * A key here means the page is watched, that is attached and not paused. refreshActivity and
     * restoreMissingSlot use it as their gate.
     */
    private final Map<Activity, ViewTreeObserver.OnGlobalLayoutListener> layoutListeners = new IdentityHashMap<>();
    /**
     * Weak reference to the last capsule suspended by pauseActivity. renderAll keeps it rendered
     * while it stays attached, so the outgoing page still shows the current state during a page
     * switch.
     */
    private WeakReference<OngoingCallCapsuleView> transitionTargetRef = new WeakReference<>(null);
    /**
     * One listener shared by all bound views. Each click forwards to the action stored by the
     * latest show or showIncoming, and run skips null actions, so a button without an action does
     * nothing.
     */
    private final OngoingCallCapsuleView.ActionListener actionListener = new OngoingCallCapsuleView.ActionListener() {
        @Override
        public void onToggleMicrophone() {
            run(toggleMicrophoneAction);
        }

        @Override
        public void onToggleSpeaker() {
            run(toggleSpeakerAction);
        }

        @Override
        public void onReturnToCall() {
            run(restoreCallAction);
        }

        @Override
        public void onOpenConversation() {
            run(openConversationAction);
        }

        @Override
        public void onHangup() {
            run(hangUpAction);
        }

        @Override
        public void onAcceptIncoming() {
            run(acceptIncomingAction);
        }

        @Override
        public void onRejectIncoming() {
            run(rejectIncomingAction);
        }
    };

    /**
     * These are replaced as a group by show and showIncoming and cleared by end. hide leaves them
     * untouched.
     */
    private Runnable toggleMicrophoneAction;
    private Runnable toggleSpeakerAction;
    private Runnable restoreCallAction;
    private Runnable openConversationAction;
    private Runnable hangUpAction;
    private Runnable acceptIncomingAction;
    private Runnable rejectIncomingAction;

    /**
     * Shared call state written into every rendered view. The initial values are the same ones end
     * restores.
     */
    private String peerName = "";
    private String peerAvatarUrl = "";
    private CharSequence statusText = "";
    private boolean microphoneEnabled = true;
    private boolean speakerEnabled = true;
    /**
     * Volatile so isShowing can be read from any thread while writes happen inside runOnMain.
     */
    private volatile boolean showing;
    private OngoingCallCapsuleView.VisualState visualState = OngoingCallCapsuleView.VisualState.CALLING;
    private float audioLevel;
    private boolean remoteNetworkWarning;
    private boolean localNetworkWarning;
    /**
     * While true, render hides every capsule, and neither restoreMissingSlot nor attachActivityNow
     * inserts a new one.
     */
    private volatile boolean videoMode;
    private boolean controlsVisible = true;
    private boolean incomingMode;

    /**
     * Private so INSTANCE stays the only instance.
     */
    private OngoingCallCapsuleManager() {
    }

    public static OngoingCallCapsuleManager getInstance() {
        return INSTANCE;
    }

    // activity 参数表示当前正在显示的页面
    public void attachActivity(Activity activity) {
        // Excluded pages get neither a layout listener nor a capsule.
        if (isExcludedActivity(activity)) {
            return;
        }
        runOnMain(() -> {
            // Checked again inside the main-thread task because the page may start finishing
            // before a posted task runs.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // The listener is registered once per page, so a repeated attach only rescans. The
            // listener then re-runs restoreMissingSlot after each layout pass.
            if (!layoutListeners.containsKey(activity)) {
                ViewTreeObserver.OnGlobalLayoutListener listener = () -> restoreMissingSlot(activity);
                activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(listener);
                layoutListeners.put(activity, listener);
            }
            attachActivityNow(activity);
        });
    }

    // activity 参数表示需要重新检查固定列状态的页面
    // 这个入口只在已经经过 attachActivity 建立的页面里继续补位。
    public void refreshActivity(Activity activity) {
        if (isExcludedActivity(activity)) {
            return;
        }
        runOnMain(() -> {
            // Paused pages and pages never attached have no key, so for them this does nothing
            // until attachActivity runs again.
            if (layoutListeners.containsKey(activity)) {
                attachActivityNow(activity);
            }
        });
    }

    // activity 参数表示正在退后台或切走的页面
    public void pauseActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(() -> {
            // Removing the listener also removes the key, so after a pause refreshActivity and
            // restoreVisibleActivities skip this page.
            stopWatchingLayout(activity);
            List<OngoingCallCapsuleView> views = activityViews.get(activity);
            if (views == null) {
                return;
            }
            for (OngoingCallCapsuleView view : views) {
                // Views stay in their parent and in activityViews; only their callbacks stop. Each
                // call replaces the transition target, so the last view in the list ends up as the
                // target.
                suspendNow(view);
            }
        });
    }

    // activity 参数表示被 Android 真正销毁的页面
    // 解除该页面所有胶囊的绑定，并移除动态插入的胶囊。
    public void destroyActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        runOnMain(() -> {
            stopWatchingLayout(activity);
            // A page that was never attached has no list, so the decor view is scanned to unbind
            // its tagged capsules anyway.
            List<OngoingCallCapsuleView> uniqueViews = activityViews.remove(activity);
            if (uniqueViews == null) {
                uniqueViews = new ArrayList<>();
                collectTaggedCapsules(activity.getWindow().getDecorView(), uniqueViews);
            }
            for (OngoingCallCapsuleView view : uniqueViews) {
                unbindNow(view);
                // dynamicViews.remove runs first, so the set is cleaned even when the view already
                // has no parent.
                if (dynamicViews.remove(view) && view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    // view 参数表示进入页面的原生胶囊视图
    public void bind(OngoingCallCapsuleView view) {
        if (view == null) {
            return;
        }
        // For views managed by the caller. bindNow renders at once without animating visibility.
        runOnMain(() -> bindNow(view));
    }

    // view 参数表示与页面生命周期一致的页面级胶囊视图
    public void unbind(OngoingCallCapsuleView view) {
        if (view == null) {
            return;
        }
        runOnMain(() -> unbindNow(view));
    }

    // 激活状态
    public void show(Runnable restoreCall, Runnable toggleMicrophone, Runnable toggleSpeaker) {
        // Controls visible; no conversation or hang-up action.
        show(restoreCall, toggleMicrophone, toggleSpeaker, true);
    }

    // controlsVisible 参数表示激活胶囊是否显示控制按钮
    public void show(Runnable restoreCall, Runnable toggleMicrophone, Runnable toggleSpeaker, boolean controlsVisible) {
        show(restoreCall, null, toggleMicrophone, toggleSpeaker, null, controlsVisible);
    }

    // restoreCall 参数表示点击胶囊主体或返回通话按钮后的恢复动作
    // openConversation 参数表示进入对应会话的动作
    // toggleMicrophone 与 toggleSpeaker 分别处理麦克风和扬声器
    // hangUp 参数表示挂断动作
    public void show(Runnable restoreCall,
                     Runnable openConversation,
                     Runnable toggleMicrophone,
                     Runnable toggleSpeaker,
                     Runnable hangUp,
                     boolean controlsVisible) {
        // All actions are replaced together, and accept and reject are cleared so an earlier
        // incoming call's buttons cannot fire.
        runOnMain(() -> {
            restoreCallAction = restoreCall;
            openConversationAction = openConversation;
            toggleMicrophoneAction = toggleMicrophone;
            toggleSpeakerAction = toggleSpeaker;
            hangUpAction = hangUp;
            acceptIncomingAction = null;
            rejectIncomingAction = null;
            incomingMode = false;
            this.controlsVisible = controlsVisible;
            showing = true;

            // renderAll refreshes capsules that already exist; restoreVisibleActivities then
            // inserts capsules into watched pages that have none.
            renderAll();
            restoreVisibleActivities();
        });
    }

    // acceptIncoming 与 rejectIncoming 分别处理接听和拒接的点击。
    public void showIncoming(Runnable restoreCall, Runnable acceptIncoming, Runnable rejectIncoming) {
        // In incoming mode only restore, accept and reject have actions, and controls are forced
        // visible.
        runOnMain(() -> {
            restoreCallAction = restoreCall;
            openConversationAction = null;
            toggleMicrophoneAction = null;
            toggleSpeakerAction = null;
            hangUpAction = null;
            acceptIncomingAction = acceptIncoming;
            rejectIncomingAction = rejectIncoming;
            controlsVisible = true;
            incomingMode = true;
            showing = true;
            renderAll();
            restoreVisibleActivities();
        });
    }

    // 只隐藏胶囊，通话状态和回调保持不变。
    public void hide() {
        runOnMain(() -> {
            // restoreVisibleActivities is not called here, and with showing false the layout
            // listeners insert nothing until the next show.
            showing = false;
            renderAll();
        });
    }

    // end 表示音视频通话已经销毁，必须把所有状态清零。
    public void end() {
        // Every field goes back to its initial value and the transition target is dropped.
        // Bindings and inserted capsules remain, but render now hides them.
        runOnMain(() -> {
            showing = false;
            videoMode = false;
            restoreCallAction = null;
            toggleMicrophoneAction = null;
            toggleSpeakerAction = null;
            openConversationAction = null;
            hangUpAction = null;
            acceptIncomingAction = null;
            rejectIncomingAction = null;
            peerName = "";
            peerAvatarUrl = "";
            statusText = "";
            microphoneEnabled = true;
            speakerEnabled = true;
            audioLevel = 0f;
            remoteNetworkWarning = false;
            localNetworkWarning = false;
            visualState = OngoingCallCapsuleView.VisualState.CALLING;
            controlsVisible = true;
            incomingMode = false;
            transitionTargetRef.clear();
            renderAll();
        });
    }

    public void updatePeer(CharSequence name, String avatarUrl) {
        runOnMain(() -> {
            // Null becomes an empty string and both values are trimmed.
            peerName = name == null ? "" : name.toString().trim();
            peerAvatarUrl = avatarUrl == null ? "" : avatarUrl.trim();
            renderAll();
        });
    }

    public void updateStatus(CharSequence status) {
        runOnMain(() -> {
            // Not trimmed; render passes an empty status to the view as null.
            statusText = status == null ? "" : status;
            renderAll();
        });
    }

    public void updateMicrophoneEnabled(boolean enabled) {
        runOnMain(() -> {
            microphoneEnabled = enabled;
            renderAll();
        });
    }

    public void updateSpeakerEnabled(boolean enabled) {
        runOnMain(() -> {
            speakerEnabled = enabled;
            renderAll();
        });
    }

    public void updateConnected(boolean connected) {
        // true maps to CONNECTED, false to CALLING.
        updateVisualState(connected
                ? OngoingCallCapsuleView.VisualState.CONNECTED
                : OngoingCallCapsuleView.VisualState.CALLING);
    }

    public void updateVisualState(OngoingCallCapsuleView.VisualState state) {
        runOnMain(() -> {
            OngoingCallCapsuleView.VisualState resolved =
                    state == null ? OngoingCallCapsuleView.VisualState.CALLING : state;
            visualState = resolved;
            if (resolved != OngoingCallCapsuleView.VisualState.CONNECTED) {
                audioLevel = 0f;
            }
            renderAll();
        });
    }

    // 音量变化很小时不刷新，避免频繁重绘。
    public void updateAudioLevel(float level) {
        runOnMain(() -> {
            // Clamped to 0..1, so 1.4 becomes 1 and -0.2 becomes 0. With 0.5 stored, 0.501 differs
            // by 0.001 and is ignored, while 0.503 is applied.
            float clamped = Math.max(0f, Math.min(level, 1f));
            if (Math.abs(audioLevel - clamped) < 0.002f) {
                return;
            }
            audioLevel = clamped;
            // Sends the level straight to bound views without a full render; the transition target
            // is not updated.
            for (OngoingCallCapsuleView view : boundViews) {
                if (view != null) {
                    view.setAudioLevel(audioLevel);
                }
            }
        });
    }

    public void updateNetworkWarnings(boolean remoteWarning, boolean localWarning) {
        runOnMain(() -> {
            // Nothing is redrawn when both flags are unchanged.
            if (remoteNetworkWarning == remoteWarning && localNetworkWarning == localWarning) {
                return;
            }
            remoteNetworkWarning = remoteWarning;
            localNetworkWarning = localWarning;
            renderAll();
        });
    }

    public void updateVideoMode(boolean enabled) {
        runOnMain(() -> {
            if (videoMode == enabled) {
                return;
            }
            videoMode = enabled;
            renderAll();
            // Leaving video mode re-checks watched pages, because no capsule could be inserted
            // while it was on; entering it only hides.
            if (!enabled) {
                restoreVisibleActivities();
            }
        });
    }

    private void stopWatchingLayout(Activity activity) {
        // The entry is removed from the map even when the observer is no longer alive.
        ViewTreeObserver.OnGlobalLayoutListener listener = layoutListeners.remove(activity);
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        // Calling methods on a dead ViewTreeObserver throws IllegalStateException, hence the
        // isAlive check.
        if (listener != null && observer.isAlive()) {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    private void restoreVisibleActivities() {
        for (Activity activity : new ArrayList<>(layoutListeners.keySet())) {
            restoreMissingSlot(activity);
        }
    }

    // 从 view 向上直到 decorView 的每一层父容器都可见，才算属于当前可见页面。
    private boolean belongsToVisiblePage(View view, View decorView) {
        // Only ancestors are checked, not the view itself. A view whose parent is the decor view
        // returns true at once; a detached view, or one under a GONE or INVISIBLE container,
        // returns false.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            View parentView = (View) parent;
            if (parentView == decorView) {
                return true;
            }
            if (parentView.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return false;
    }

    // 布局变化后检查页面是否仍有可见胶囊，缺失时重新补位。
    private void restoreMissingSlot(Activity activity) {
        // Nothing happens while the capsule is hidden, in video mode, or for a page that is not
        // watched.
        if (!showing || videoMode || !layoutListeners.containsKey(activity)) {
            return;
        }
        View decorView = activity.getWindow().getDecorView();
        List<OngoingCallCapsuleView> views = activityViews.get(activity);
        if (views != null) {
            boolean hasVisibleStatic = false;
            boolean hasVisibleDynamic = false;
            for (OngoingCallCapsuleView view : views) {
                // A recorded capsule that has moved to another window or been detached triggers a
                // full rescan.
                if (view.getRootView() != decorView) {
                    attachActivityNow(activity);
                    return;
                }
                if (!belongsToVisiblePage(view, decorView)) {
                    continue;
                }
                if (dynamicViews.contains(view)) {
                    hasVisibleDynamic = true;
                } else {
                    hasVisibleStatic = true;
                }
            }
            // Only a static capsule visible is the settled state, so nothing is done.
            if (hasVisibleStatic && !hasVisibleDynamic) {
                return;
            }
            // Only an inserted capsule is visible. All bound views are checked against this decor
            // view, because a static capsule may have become visible since.
            if (hasVisibleDynamic && !hasVisibleStatic) {
                // 页面里出现了可见的静态胶囊时，交给 attachActivityNow 去掉动态胶囊。
                for (OngoingCallCapsuleView view : boundViews) {
                    if (!dynamicViews.contains(view) && belongsToVisiblePage(view, decorView)) {
                        attachActivityNow(activity);
                        break;
                    }
                }
                return;
            }
        }
        // Reached when the page has no list yet, when no capsule is visible, or when both kinds
        // are visible; attachActivityNow sorts each case out.
        attachActivityNow(activity);
    }

    // 优先使用页面里可见的静态胶囊；没有时最多保留一个可见的动态胶囊，必要时再新建。
    private void attachActivityNow(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        List<OngoingCallCapsuleView> found = new ArrayList<>();
        View decorView = activity.getWindow().getDecorView();
        // The scan does not descend into a matched capsule, so capsules nested inside one are not
        // found.
        collectTaggedCapsules(decorView, found);

        boolean hasVisibleStatic = false;
        for (OngoingCallCapsuleView view : found) {
            if (!dynamicViews.contains(view) && belongsToVisiblePage(view, decorView)) {
                hasVisibleStatic = true;
                break;
            }
        }

        boolean keptDynamic = false;
        // Iterates a copy because found is changed in the loop. With two visible inserted capsules
        // and no static one, the first is kept and the second removed; with a visible static one,
        // every inserted capsule is removed.
        for (OngoingCallCapsuleView view : new ArrayList<>(found)) {
            if (!dynamicViews.contains(view)) {
                continue;
            }
            if (!hasVisibleStatic && !keptDynamic && belongsToVisiblePage(view, decorView)) {
                keptDynamic = true;
                continue;
            }
            // Dropped from found, so the reconciliation below unbinds it and forgets it as
            // inserted.
            found.remove(view);
            ((ViewGroup) view.getParent()).removeView(view);
        }

        List<OngoingCallCapsuleView> views = activityViews.get(activity);
        if (views == null) {
            views = new ArrayList<>();
            activityViews.put(activity, views);
        }
        // Recorded capsules no longer in the tree are unbound and forgotten.
        for (OngoingCallCapsuleView view : new ArrayList<>(views)) {
            if (!found.contains(view)) {
                unbindNow(view);
                dynamicViews.remove(view);
                views.remove(view);
            }
        }
        // Every capsule found is bound and rendered, hidden static ones included.
        for (OngoingCallCapsuleView view : found) {
            if (!views.contains(view)) {
                views.add(view);
            }
            bindNow(view);
        }

        // A new capsule is inserted only when no capsule is visible and the call is shown outside
        // video mode.
        if (!hasVisibleStatic && !keptDynamic && showing && !videoMode) {
            OngoingCallCapsuleView created = createEmbeddedCapsule(activity);
            if (created != null) {
                views.add(created);
                bindNow(created);
            }
        }
    }

    // 在内容区第一个可见子视图上方插入胶囊；找不到合适的竖向容器时，用新的竖向容器包住原内容。
    private OngoingCallCapsuleView createEmbeddedCapsule(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null || content.getChildCount() == 0) {
            return null;
        }
        int childIndex = 0;
        // Invisible children are skipped; when all are invisible, nothing is inserted.
        while (childIndex < content.getChildCount()
                && content.getChildAt(childIndex).getVisibility() != View.VISIBLE) {
            childIndex++;
        }
        if (childIndex == content.getChildCount()) {
            return null;
        }
        View pageRoot = content.getChildAt(childIndex);
        boolean isFixedHost = pageRoot.getTag() == FIXED_HOST_TAG;

        LinearLayout host = null;
        // Pages marked embedded-only skip the host search and are wrapped, except when the root is
        // already a wrapper from this class, which is reused.
        if (!(activity instanceof OngoingCallCapsuleEmbeddedOnly) || isFixedHost) {
            host = findFixedVerticalHost(pageRoot);
        }

        OngoingCallCapsuleView capsule = new OngoingCallCapsuleView(activity);
        capsule.setTag(VIEW_TAG);

        if (host != null) {
            LinearLayout.LayoutParams params = createCapsuleLayoutParams(activity);
            if (isFixedHost) {
                // Matches the status-bar margin the wrapper's capsule gets when it is created.
                params.topMargin += resolveStatusBarHeight(activity);
            }
            int firstChildHeight = host.getChildCount() == 0
                    ? 0
                    : host.getChildAt(0).getLayoutParams().height;
            // 第一个子视图是较矮的固定高度标题栏时，胶囊放在它下面。
            int insertIndex = firstChildHeight > 0 && firstChildHeight <= dp(activity, 72f) ? 1 : 0;
            host.addView(capsule, insertIndex, params);
            dynamicViews.add(capsule);
            return capsule;
        }

        // The page's original params go to the wrapper, so it takes the same slot; the page then
        // becomes a weight-1 child filling the space below the capsule.
        ViewGroup.LayoutParams pageParams = pageRoot.getLayoutParams();
        content.removeView(pageRoot);
        LinearLayout wrapper = new LinearLayout(activity);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        wrapper.setTag(FIXED_HOST_TAG);
        // Inserted at the old index so the order of content children is kept.
        content.addView(wrapper, childIndex, pageParams);
        LinearLayout.LayoutParams params = createCapsuleLayoutParams(activity);
        params.topMargin += resolveStatusBarHeight(activity);
        wrapper.addView(capsule, params);
        wrapper.addView(pageRoot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        dynamicViews.add(capsule);
        return capsule;
    }

    private LinearLayout.LayoutParams createCapsuleLayoutParams(Activity activity) {
        // Height comes from the dimen resource; margins are converted from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                activity.getResources().getDimensionPixelSize(R.dimen.ongoing_call_capsule_height));
        params.leftMargin = dp(activity, 12f);
        params.rightMargin = dp(activity, 12f);
        params.topMargin = dp(activity, 4f);
        params.bottomMargin = dp(activity, 8f);
        return params;
    }

    // 查找可见、竖向、有子视图且宽度铺满的 LinearLayout，只穿过单子视图的普通 FrameLayout。
    private LinearLayout findFixedVerticalHost(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) view;
            ViewGroup.LayoutParams params = linearLayout.getLayoutParams();
            // Missing layout params count as full width.
            boolean matchParentWidth = params == null || params.width == ViewGroup.LayoutParams.MATCH_PARENT;
            if (linearLayout.getOrientation() == LinearLayout.VERTICAL
                    && linearLayout.getChildCount() > 0
                    && matchParentWidth) {
                return linearLayout;
            }
        }
        // Only the exact FrameLayout class passes, not its subclasses, and only with a single
        // child.
        if (view.getClass() == FrameLayout.class) {
            FrameLayout frameLayout = (FrameLayout) view;
            if (frameLayout.getChildCount() == 1) {
                return findFixedVerticalHost(frameLayout.getChildAt(0));
            }
        }
        return null;
    }

    private void collectTaggedCapsules(View view, List<OngoingCallCapsuleView> result) {
        if (view instanceof OngoingCallCapsuleView
                && TextUtils.equals(VIEW_TAG, String.valueOf(view.getTag()))) {
            result.add((OngoingCallCapsuleView) view);
            return;
        }
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            collectTaggedCapsules(group.getChildAt(i), result);
        }
    }

    private void bindNow(OngoingCallCapsuleView view) {
        // Cleared so renderAll does not render a rebound view a second time as the transition
        // target.
        if (transitionTargetRef.get() == view) {
            transitionTargetRef.clear();
        }
        boundViews.add(view);
        view.setActionListener(actionListener);
        view.setHostPaused(false);
        // No visibility animation, since the view has just been bound.
        render(view, false);
    }

    // 页面暂停时只暂停视图回调，并把它记为过渡目标继续刷新状态。
    private void suspendNow(OngoingCallCapsuleView view) {
        boundViews.remove(view);
        // Kept as transition target so later renders still reach the outgoing page.
        transitionTargetRef = new WeakReference<>(view);
        view.setActionListener(null);
        view.setHostPaused(true);
    }

    private void unbindNow(OngoingCallCapsuleView view) {
        if (transitionTargetRef.get() == view) {
            transitionTargetRef.clear();
        }
        boundViews.remove(view);
        view.setActionListener(null);
        view.setHostPaused(false);
        // Hides the view and clears the paused flag, leaving it inert until bound again.
        view.setCallVisible(false);
    }

    private void renderAll() {
        // Iterates a copy of the set.
        for (OngoingCallCapsuleView view : new ArrayList<>(boundViews)) {
            if (view != null) {
                render(view, true);
            }
        }
        OngoingCallCapsuleView transitionTarget = transitionTargetRef.get();
        // The transition target is rendered only while attached and not already bound.
        if (transitionTarget != null
                && transitionTarget.isAttachedToWindow()
                && !boundViews.contains(transitionTarget)) {
            render(transitionTarget, false);
        }
    }

    private boolean isExcludedActivity(Activity activity) {
        // Null pages, pages implementing OngoingCallCapsuleExcluded and classes whose name starts
        // with the fixed prefix are excluded.
        return activity == null
                || activity instanceof OngoingCallCapsuleExcluded
                || activity.getClass().getName().startsWith("com.luck.picture.lib.basic.PictureSelector");
    }

    private void render(OngoingCallCapsuleView view, boolean animateVisibility) {
        view.setPeerName(peerName);
        view.setPeerAvatar(peerAvatarUrl, peerName);
        view.setStatus(TextUtils.isEmpty(statusText) ? null : statusText);
        view.setMicrophoneEnabled(microphoneEnabled);
        view.setSpeakerEnabled(speakerEnabled);
        view.setVisualState(visualState);
        view.setNetworkWarnings(remoteNetworkWarning, localNetworkWarning);
        // The level shows only in CONNECTED; other states render 0.
        view.setAudioLevel(visualState == OngoingCallCapsuleView.VisualState.CONNECTED ? audioLevel : 0f);
        view.setControlsVisible(controlsVisible);
        view.setIncomingMode(incomingMode);
        // Visible only while showing outside video mode; renderAll animates the change, bindNow
        // applies it immediately.
        view.setCallVisible(showing && !videoMode, animateVisibility);
    }

    private int resolveStatusBarHeight(Activity activity) {
        // getRootWindowInsets is null before the view is attached; the system dimen resource is
        // used then, and 0 when it is not found.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets != null) {
            return insets.getSystemWindowInsetTop();
        }
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    private int dp(Activity activity, float value) {
        // At density 2.75, 12 dp rounds to 33 px and 4 dp to 11 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private void runOnMain(Runnable action) {
        // On the main thread the action runs synchronously; from other threads it is posted and
        // runs later, so state changes made there take effect later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            Common.UIHandler.post(action);
        }
    }

    private void run(Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /**
     * Read without runOnMain, so a change posted from another thread may not be visible yet.
     */
    public boolean isMicrophoneEnabled() {
        return microphoneEnabled;
    }

    public boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    public boolean isShowing() {
        return showing;
    }
}
