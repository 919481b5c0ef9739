/*
 * Samples WebRTC stats from the LiveKit room's publisher and subscriber connections and logs the
 * audio entries as JSON lines under the CallLocalQA tag. Each side has its own AtomicBoolean, so
 * at most one stats request per side is in flight. The flag is cleared when the callback finishes
 * or when the request cannot be started. Nothing is sampled unless CallLocalTrace.enabled() and
 * current() both return true.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log
import io.livekit.android.room.Room
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object CallLocalStats {
    private val publisher = AtomicBoolean(false); private val subscriber = AtomicBoolean(false)
    private val fields = setOf("packetsSent","packetsReceived","bytesSent","bytesReceived","packetsLost","jitter","roundTripTime",
        "audioLevel","totalAudioEnergy","totalSamplesDuration","totalSamplesReceived","concealedSamples","silentConcealedSamples")
    /**
     * Keeps at most eight audio entries of the four listed stat types, matched on either kind or
     * mediaType. From each entry it copies only the numeric fields named in fields, and only when
     * the value is finite and under 1e16 in magnitude; for example, a NaN jitter is dropped.
     */
    internal fun audio(stats: Map<String, RTCStats>): List<Map<String, Any>> = stats.values.filter { it.type in setOf("media-source","outbound-rtp","inbound-rtp","remote-inbound-rtp") && (it.members["kind"] == "audio" || it.members["mediaType"] == "audio") }.take(8).map { s -> buildMap<String, Any> { put("type", s.type)
        fields.forEach { k -> (s.members[k] as? Number)?.takeIf { it.toDouble().isFinite() && abs(it.toDouble()) < 1e16 }?.let { put(k,it) } } } }
    fun sample(room: Room, correlation: String, current: () -> Boolean) {
        if (!CallLocalTrace.enabled() || !current()) return
        // compareAndSet skips a side whose previous request has not called back yet.
        listOf("publisher" to publisher, "subscriber" to subscriber).forEach { (side, lock) -> if (lock.compareAndSet(false,true)) {
            // current() is checked again here because the call may have ended before stats arrive.
            // The also block clears the flag even if logging throws, since runCatching absorbs the
            // error.
            val callback = RTCStatsCollectorCallback { r -> runCatching { if (current()) audio(r.statsMap).forEach { Log.i("CallLocalQA", JSONObject(it).put("event","audio_stats").put("room", correlation).put("side", side).toString()) } }.also { lock.set(false) } }
            runCatching { if (side == "publisher") room.getPublisherRTCStats(callback) else room.getSubscriberRTCStats(callback) }
                .onFailure { lock.set(false) }
        } }
    }
}
