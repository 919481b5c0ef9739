package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.diagnostics.CallEvidence
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback

/**
 * Collects the WebRTC stats of both sides of a call's connection for the call evidence.
 */
object RtcCandidateDiagnostics {
    /** The stats of one sample: the publisher's and the subscriber's reports. */
    class Stats(
        val stage: String,
        val attemptId: Long,
        val elapsedMs: Long,
        val publisher: Map<String, RTCStats>,
        val subscriber: Map<String, RTCStats>,
    )

    /**
     * Requests both reports; [observer] gets the room and the stats once both arrived, while
     * [current] still holds. Null without a room.
     */
    fun record(
        room: Room?,
        stage: String,
        attemptId: Long,
        elapsedMs: Long,
        observer: (Any?, Stats) -> Unit,
        current: () -> Boolean,
    ): Future<*>? {
        if (room == null || !current()) return null
        val publisher = CompletableFuture<Map<String, RTCStats>>()
        val subscriber = CompletableFuture<Map<String, RTCStats>>()
        runCatching { room.getPublisherRTCStats(RTCStatsCollectorCallback { publisher.complete(it.statsMap) }) }
            .onFailure { publisher.complete(emptyMap()) }
        runCatching { room.getSubscriberRTCStats(RTCStatsCollectorCallback { subscriber.complete(it.statsMap) }) }
            .onFailure { subscriber.complete(emptyMap()) }
        return publisher.thenCombine(subscriber) { sent, received ->
            if (current()) observer(room, Stats(stage, attemptId, elapsedMs, sent, received))
        }
    }

    /** Adds one "audio_stats" step: audio packet counts of both sides and the [facts]. */
    fun observeAudio(report: CallEvidence, stats: Stats, facts: MutableMap<String, Any>) {
        facts["sent"] = audioPackets(stats.publisher, "packetsSent")
        facts["received"] = audioPackets(stats.subscriber, "packetsReceived")
        report.event("audio_stats", stats.stage, facts.entries.joinToString(",") { "${it.key}=${it.value}" }, null)
    }

    private fun audioPackets(stats: Map<String, RTCStats>, field: String): Long = stats.values
        .filter { it.members["kind"] == "audio" || it.members["mediaType"] == "audio" }
        .sumOf { (it.members[field] as? Number)?.toLong() ?: 0L }
}
