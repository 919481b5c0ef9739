/*
 * Polls on the main handler every 250 ms, pausing the audit monitor while the user's own call is
 * active and resuming it once the call ends if this guard did the pausing. Polling ends when the
 * status is IDLE, and when the owner is no longer current the monitor is also stopped.
 */
package io.openim.android.ouicalling.audit

import io.openim.android.ouicalling.audit.AuditMonitorController.Status
import io.openim.android.ouicalling.audit.AuditMonitorController.isOwnCallActive
import io.openim.android.ouicalling.audit.AuditMonitorController.mainHandler
import io.openim.android.ouicalling.audit.AuditMonitorController.ownerCurrent
import io.openim.android.ouicalling.audit.AuditMonitorController.pausedForOwnCall
import io.openim.android.ouicalling.audit.AuditMonitorController.setPaused
import io.openim.android.ouicalling.audit.AuditMonitorController.state
import io.openim.android.ouicalling.audit.AuditMonitorController.stopInternal

internal class OwnCallGuardRunnable : Runnable {
    override fun run() {
        if (state.status == Status.IDLE) return
        // Returns without rescheduling, so the loop ends here.
        if (!ownerCurrent()) { stopInternal(false, true); return }
        val active = isOwnCallActive()
        // pausedForOwnCall is set only when this guard does the pausing, and the resume branch
        // checks it, so a pause already in place is not lifted here.
        if (active && !state.paused) { pausedForOwnCall = true; setPaused(true, true) }
        else if (!active && pausedForOwnCall) setPaused(false, false)
        // Poll the own-call state every 250 ms.
        mainHandler.postDelayed(this, 250L)
    }
}
