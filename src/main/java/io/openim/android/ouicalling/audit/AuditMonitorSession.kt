package io.openim.android.ouicalling.audit

import android.content.Context
import io.livekit.android.LiveKit
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicalling.livekit.connectOptions
import io.openim.android.ouicore.net.PlatformRtcConfig
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The monitor's seat in the monitored call's room: it joins with the lease's listen-only token,
 * plays the participants' audio and holds their video for the monitor screen. Side 1 is the
 * conversation's first user (the lower user ID of "si_A_B"), side 2 the other.
 */
internal class AuditMonitorSession(context: Context, conversationID: String) {
    private val room = LiveKit.create(context)
    private val sides: List<String> = conversationID.removePrefix("si_").split('_').filter { it.isNotEmpty() }.sorted()
    private var events: Job? = null
    /** The relay configuration of the latest lease, used when the room reconnects. */
    var rtcConfig: PlatformRtcConfig? = null
        private set

    suspend fun connect(url: String, token: String, config: PlatformRtcConfig?) {
        rtcConfig = config
        // Subscribed before joining, so the participants already in the room are seen.
        events = AuditMonitorController.scope.launch(start = CoroutineStart.UNDISPATCHED) {
            room.events.events.collect { event ->
                when (event) {
                    is RoomEvent.TrackSubscribed, is RoomEvent.TrackUnsubscribed, is RoomEvent.TrackMuted,
                    is RoomEvent.TrackUnmuted, is RoomEvent.ParticipantDisconnected ->
                        AuditMonitorController.tracksChanged(this@AuditMonitorSession)
                    else -> {}
                }
            }
        }
        room.connect(url, token, config.connectOptions())
    }

    /** A renewed lease's relay configuration; none keeps the current one. */
    suspend fun update(config: PlatformRtcConfig?) {
        if (config != null) rtcConfig = config
    }

    /** Audio plays while listening; video only while it is watched. */
    fun sync(audio: Boolean, video: Boolean) {
        for (participant in room.remoteParticipants.values) {
            for (publication in participant.trackPublications.values) {
                publication.track?.enabled = if (publication.source == Track.Source.CAMERA) video else audio
            }
        }
    }

    fun videoTrack(position: Int): VideoTrack? {
        val participant = participant(position) ?: return null
        val publication = participant.getTrackPublication(Track.Source.CAMERA) ?: return null
        if (publication.muted) return null
        return publication.track as? VideoTrack
    }

    private fun participant(position: Int): RemoteParticipant? {
        val participants = room.remoteParticipants.values.sortedBy { it.identity?.value.orEmpty() }
        val userID = sides.getOrNull(position - 1)
        // Participants that don't join under the users' IDs take the sides in identity order.
        return participants.firstOrNull { it.identity?.value == userID }
            ?: participants.getOrNull(position - 1)?.takeIf { it.identity?.value !in sides }
    }

    fun initRenderer(renderer: TextureViewRenderer) {
        room.initVideoRenderer(renderer)
    }

    fun release() {
        events?.cancel()
        events = null
        room.release()
    }
}
