// Stand-in for LiveKit's participants (io.livekit.android.room.participant): the local participant
// publishes, mutes and unpublishes tracks and sends data through the stand-in Room, which tells the
// Rooms sharing its room (see room/Room.kt); remote participants mirror those Rooms' local ones.
// No media is captured or sent.
package io.livekit.android.room.participant

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.RoomDirectory
import io.livekit.android.room.newSid
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.CustomVideoPreset
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackException
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoEncoding
import livekit.org.webrtc.RtpParameters

abstract class Participant internal constructor(
    internal val room: Room,
    identity: Identity?,
    sid: Sid,
    state: State,
    quality: ConnectionQuality,
) {
    data class Identity(val value: String)
    data class Sid(val value: String)
    enum class State { ACTIVE, DISCONNECTED }

    @Volatile
    var identity = identity
        private set
    @Volatile
    var sid = sid
        private set
    @Volatile
    var state = state
        private set
    @Volatile
    var connectionQuality = quality
        private set

    private val publications = LinkedHashMap<String, TrackPublication>()

    /** The participant's publications by track sid. */
    val trackPublications: Map<String, TrackPublication>
        get() = synchronized(RoomDirectory) { LinkedHashMap(publications) }

    open fun getTrackPublication(source: Track.Source): TrackPublication? =
        synchronized(RoomDirectory) { publications.values.firstOrNull { it.source == source } }

    internal fun publications(): List<TrackPublication> = publications.values.toList()

    internal fun add(publication: TrackPublication) {
        publications[publication.sid] = publication
    }

    internal fun remove(sid: String): TrackPublication? = publications.remove(sid)

    internal fun changeState(next: State) {
        if (state == next) return
        state = next
        room.emit(RoomEvent.ParticipantStateChanged(room, this))
    }

    internal fun changeQuality(next: ConnectionQuality) {
        if (connectionQuality == next) return
        connectionQuality = next
        room.emit(RoomEvent.ConnectionQualityChanged(room, this, next))
    }

    /** Takes the identity and sid the server gives on joining. */
    internal fun assign(identity: Identity?, sid: Sid) {
        this.identity = identity
        this.sid = sid
    }

    internal fun left() {
        connectionQuality = ConnectionQuality.UNKNOWN
        changeState(State.DISCONNECTED)
    }
}

/** A peer in the same process, reached without loss. */
class RemoteParticipant internal constructor(room: Room, identity: Identity?, sid: Sid) :
    Participant(room, identity, sid, State.ACTIVE, ConnectionQuality.EXCELLENT)

class LocalParticipant internal constructor(room: Room) :
    Participant(room, null, Sid(""), State.DISCONNECTED, ConnectionQuality.UNKNOWN) {

    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as LocalTrackPublication?

    /** True while a camera track is published and not muted. */
    fun isCameraEnabled(): Boolean = getTrackPublication(Track.Source.CAMERA)?.muted == false

    /**
     * Publishes a microphone track the first time it is enabled; later calls mute or unmute it.
     * False when the room is not connected.
     */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.MICROPHONE, enabled)

    /** As [setMicrophoneEnabled], for a camera track that also starts or stops capture. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setSourceEnabled(Track.Source.CAMERA, enabled)

    /** A camera track with the room's video capture defaults. */
    fun createVideoTrack(): LocalVideoTrack = LocalVideoTrack("camera", room.videoCaptureDefaults)

    suspend fun publishVideoTrack(track: LocalVideoTrack): Boolean = publish(track, Track.Source.CAMERA)

    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        synchronized(RoomDirectory) {
            val publication = publications().firstOrNull { it.track === track } ?: return
            remove(publication.sid)
            room.emit(RoomEvent.TrackUnpublished(room, publication, this))
            room.peerRooms().forEach { it.peerUnpublished(room, publication.sid) }
        }
        if (stopOnUnpublish) track.stop()
    }

    /** Sends [data] to every other participant; throws when the room is not connected. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
    ) {
        synchronized(RoomDirectory) {
            check(room.state == Room.State.CONNECTED) { "Room is not connected" }
            room.peerRooms().forEach { it.peerData(room, data, topic) }
        }
    }

    internal fun leave() {
        publications().forEach { publication ->
            remove(publication.sid)
            publication.track?.stop()
        }
        left()
    }

    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        val existing = getTrackPublication(source)
        if (existing != null) {
            if (room.state != Room.State.CONNECTED) return false
            existing.setMuted(!enabled)
            (existing.track as? LocalVideoTrack)?.let { if (enabled) it.startCapture() else it.stopCapture() }
            return true
        }
        if (!enabled) return true
        val track = if (source == Track.Source.MICROPHONE) AudioTrack("microphone")
        else createVideoTrack().also { it.startCapture() }
        return publish(track, source).also { published -> if (!published) track.dispose() }
    }

    private fun publish(track: Track, source: Track.Source): Boolean {
        if (track.disposed) throw TrackException.PublishException("Track was disposed")
        synchronized(RoomDirectory) {
            if (room.state != Room.State.CONNECTED) {
                room.emit(RoomEvent.TrackPublicationFailed(room, track, this))
                return false
            }
            if (publications().any { it.track === track }) return false
            val publication = LocalTrackPublication(newSid("TR_"), source, track, this)
            add(publication)
            room.emit(RoomEvent.TrackPublished(room, publication, this))
            room.peerRooms().forEach { it.peerPublished(room, publication) }
        }
        return true
    }
}

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

/** Audio bitrates for publishing, in bits per second. */
enum class AudioPresets(val maxBitrate: Int) {
    SPEECH(24_000),
}

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = AudioPresets.SPEECH.maxBitrate,
    val dtx: Boolean = true,
    val red: Boolean = true,
)

data class VideoTrackPublishDefaults(
    val videoEncoding: VideoEncoding? = null,
    val simulcast: Boolean = true,
    val degradationPreference: RtpParameters.DegradationPreference? = null,
    val videoSimulcastLayers: List<CustomVideoPreset> = emptyList(),
)
