package io.openim.android.ouicore.diagnostics;

import android.os.SystemClock;

import io.openim.android.ouicore.utils.L;

/**
 * Timing of one audit read: from the request to the body being read and to the decoded result.
 * Failures are logged with the phase they happened in; ready() ends the trace once.
 */
public final class AuditReadTrace {
    private static final String TAG = "AuditRead";
    private final String name;
    private final long startedAt = SystemClock.elapsedRealtime();
    private long bodyAt;
    private boolean finished;

    public AuditReadTrace(String name) {
        this.name = name;
    }

    public synchronized void bodyReady() {
        bodyAt = SystemClock.elapsedRealtime();
    }

    /** parse=false also covers transport failures, which happen before any body exists. */
    public synchronized void failure(Throwable error, boolean fatal) {
        L.w(TAG, name + (bodyAt == 0 ? " transport" : " decode") + " failed"
                + (fatal ? " (fatal)" : "") + ": " + error);
    }

    public synchronized void ready() {
        if (finished) return;
        finished = true;
        long now = SystemClock.elapsedRealtime();
        L.d(TAG, name + " body " + (bodyAt == 0 ? -1 : bodyAt - startedAt) + " ms, total "
                + (now - startedAt) + " ms");
    }
}
