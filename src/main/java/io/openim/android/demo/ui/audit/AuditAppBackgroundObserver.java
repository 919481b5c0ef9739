package io.openim.android.demo.ui.audit;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.openim.android.ouicore.diagnostics.ClientDiagnostics;

/**
 * Runs a callback when the app goes to the background while the owner is alive: the owner stops
 * and no screen of the app is in the foreground any more.
 */
final class AuditAppBackgroundObserver {
    private AuditAppBackgroundObserver() {
    }

    static void observe(LifecycleOwner owner, Runnable onBackground) {
        if (owner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_STOP && !ClientDiagnostics.isForeground()) onBackground.run();
        });
    }
}
