/*
 * Writes one lifecycle log line when tracing is enabled. An event that does not match its pattern
 * suppresses the line, while a room or detail that does not match is logged as unknown or omitted.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log
import kotlin.jvm.JvmStatic

object CallLocalTrace {
    @JvmStatic fun enabled(): Boolean = false
    @JvmStatic fun lifecycle(room: String?, event: String?, detail: String?) {
        if (!enabled() || event == null || !event.matches(Regex("[A-Za-z0-9_]{1,80}"))) return
        val safeRoom = room?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,96}")) } ?: "unknown"
        val safeDetail = detail?.takeIf { it.matches(Regex("[A-Za-z0-9_.=-]{1,160}")) } ?: "omitted"
        Log.i("CallLocalQA", "room=$safeRoom event=$event detail=$safeDetail")
    }
}
