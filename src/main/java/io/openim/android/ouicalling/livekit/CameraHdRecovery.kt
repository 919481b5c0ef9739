/*
 * Reports readiness once health has lasted 12_000 time units and 60_000 units have passed since
 * the last attempt; any unhealthy report restarts the wait.
 */
package io.openim.android.ouicalling.livekit

class CameraHdRecovery {
    private var healthySince:Long? = null; private var nextCheck=0L
    fun ready(now:Long, healthy:Boolean):Boolean {
        if (!healthy) { healthySince = null; return false }
        val since = healthySince ?: now.also { healthySince = it }
        return now-since >= 12_000 && now >= nextCheck
    }
    fun attempted(now:Long) { nextCheck = now + 60_000 }
}
