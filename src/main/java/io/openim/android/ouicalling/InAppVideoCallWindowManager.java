package io.openim.android.ouicalling;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouicalling.vm.CallSession;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.widget.OngoingCallCapsuleExcluded;

/**
 * Keeps the floating video window of a video call that left its screen: it sits on whichever
 * page is in front (not on pages that exclude the call capsule), shows the call's video, and
 * keeps its size and place from page to page.
 */
public final class InAppVideoCallWindowManager implements InAppVideoCallWindow.Listener {
    private static final InAppVideoCallWindowManager INSTANCE = new InAppVideoCallWindowManager();

    private CallSession session;
    private InAppVideoCallWindow window;
    private boolean callbacksRegistered;
    private int widthPx;
    private float relativeX = -1f;
    private float relativeY = -1f;
    private boolean preferLocal;

    private final Application.ActivityLifecycleCallbacks lifecycle = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            attach(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            if (window != null && window.getContext() == activity) detach();
        }

        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle state) {
        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle state) {
        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {
        }
    };

    private InAppVideoCallWindowManager() {
    }

    public static InAppVideoCallWindowManager getInstance() {
        return INSTANCE;
    }

    /** Shows the window of a video call on the pages that come to the front. */
    public void show(CallSession call) {
        session = call;
        if (!callbacksRegistered) {
            BaseApp.inst().registerActivityLifecycleCallbacks(lifecycle);
            callbacksRegistered = true;
        }
    }

    /** Removes the window; the call left the pages or ended. */
    public void end() {
        detach();
        session = null;
    }

    public void updateAudioLevel(float level) {
        if (window != null) window.setAudioLevel(level);
    }

    @Override
    public void onOpenCall() {
        if (window == null) return;
        Activity host = (Activity) window.getContext();
        end();
        host.startActivity(new Intent(host, CallActivity.class));
    }

    @Override
    public void onGeometryChanged(int widthPx, float x, float y) {
        this.widthPx = widthPx;
        relativeX = x;
        relativeY = y;
    }

    @Override
    public void onSwapVideo() {
        preferLocal = !preferLocal;
        render();
    }

    @Override
    public void onSwitchCamera() {
        if (session != null) session.switchCamera();
    }

    private void attach(Activity activity) {
        CallSession call = session;
        if (call == null || CallSession.current() != call || activity instanceof OngoingCallCapsuleExcluded) return;
        FrameLayout content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        detach();
        window = new InAppVideoCallWindow(activity);
        window.setListener(this);
        content.addView(window, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        window.restoreGeometry(widthPx, relativeX, relativeY);
        call.attachRenderers(window.getPreviewRenderer(), window.getPrimaryRenderer());
        render();
    }

    private void render() {
        if (window == null || session == null) return;
        window.updateVideoState(session.isCameraEnabled(), session.isRemoteJoined(), preferLocal);
    }

    private void detach() {
        InAppVideoCallWindow current = window;
        window = null;
        if (current == null) return;
        if (session != null) session.detachRenderers();
        current.setListener(null);
        if (current.getParent() instanceof ViewGroup) ((ViewGroup) current.getParent()).removeView(current);
    }
}
