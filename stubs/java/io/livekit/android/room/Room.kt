// Stand-in for LiveKit's Room (io.livekit.android.room.Room). No media server can be had here, so
// connect() checks the server URL and the token, then joins an in-process room: Rooms in this
// process that connect to the same host with tokens for the same room name see each other as
// remote participants, get each other's track publications, mutes and data packets, and a second
// join under the same identity ends the first, as the server would. No media flows. A test can
// make the device's network relay-only (relayOnlyNetwork): a connect then needs a TURN server in
// its options, as ICE would find no other path.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.ConnectOptions
import io.livekit.android.audio.AudioProcessingController
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventStream
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.VideoTrack
import java.net.URI
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject

class Room internal constructor(context: Context) {
    enum class State { CONNECTED, DISCONNECTED }

    companion object {
        /** The device's network lets media through only by a TURN relay. */
        @JvmStatic
        @Volatile
        var relayOnlyNetwork = false
    }

    @Volatile
    var state = State.DISCONNECTED
        private set

    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventStream(flow.asSharedFlow())
    val localParticipant = LocalParticipant(this)
    val audioSwitchHandler = AudioSwitchHandler(context)
    val audioProcessingController = AudioProcessingController()
    var audioTrackCaptureDefaults = LocalAudioTrackOptions()
    var audioTrackPublishDefaults = AudioTrackPublishDefaults()
    internal var videoCaptureDefaults = LocalVideoTrackOptions()
        private set
    internal var videoPublishDefaults = VideoTrackPublishDefaults()
        private set

    /** The room this one joined in the directory, or null when it is alone. */
    private var directoryKey: String? = null
    private var released = false

    /** One remote participant for each other Room in the same directory room. */
    private val peers = LinkedHashMap<Room, RemoteParticipant>()

    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(RoomDirectory) {
            peers.values.associateBy { it.identity ?: Participant.Identity(it.sid.value) }
        }

    fun setVideoTrackCaptureDefaults(options: LocalVideoTrackOptions) {
        videoCaptureDefaults = options
    }

    fun setVideoTrackPublishDefaults(defaults: VideoTrackPublishDefaults) {
        videoPublishDefaults = defaults
    }

    fun initVideoRenderer(renderer: TextureViewRenderer) {
        renderer.init()
    }

    /**
     * Connects with [token] to the server at [url] (ws, wss, http or https). The token's identity
     * (claim "sub") and room (claim "video.room") are read when it is a JWT; without a room claim
     * the Room has no peers.
     */
    @JvmOverloads
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        synchronized(RoomDirectory) {
            check(!released) { "Room was released" }
            check(state == State.DISCONNECTED) { "Room is already connected" }
            val server = runCatching { URI(url.trim()) }.getOrNull()
            val host = server?.host.orEmpty().lowercase(Locale.ROOT)
            val failure = when {
                server?.scheme?.lowercase(Locale.ROOT) !in setOf("ws", "wss", "http", "https") || host.isEmpty() ->
                    IllegalArgumentException("Invalid server url: $url")
                token.isBlank() -> IllegalArgumentException("Empty access token")
                relayOnlyNetwork && options.iceServers.orEmpty().none { server -> server.urls.any { it.startsWith("turn") } } ->
                    IllegalStateException("Could not establish a connection: the network needs a relay")
                else -> null
            }
            if (failure != null) {
                emit(RoomEvent.FailedToConnect(this, failure))
                throw failure
            }
            val claims = tokenClaims(token)
            val identity = claims?.optString("sub").orEmpty().ifBlank { null }
            val roomName = claims?.optJSONObject("video")?.optString("room").orEmpty()
            localParticipant.assign(identity?.let(Participant::Identity), Participant.Sid(newSid("PA_")))
            state = State.CONNECTED
            emit(RoomEvent.Connected(this))
            localParticipant.changeState(Participant.State.ACTIVE)
            localParticipant.changeQuality(ConnectionQuality.EXCELLENT)
            if (roomName.isNotBlank()) {
                val key = "$host/$roomName"
                directoryKey = key
                RoomDirectory.join(this, key)
            }
        }
        audioSwitchHandler.start()
    }

    fun disconnect() {
        disconnect(DisconnectReason.CLIENT_INITIATED)
    }

    internal fun disconnect(reason: DisconnectReason) {
        synchronized(RoomDirectory) {
            if (state != State.CONNECTED) return
            directoryKey?.let { RoomDirectory.leave(this, it) }
            directoryKey = null
            peers.values.forEach { it.left() }
            peers.clear()
            localParticipant.leave()
            state = State.DISCONNECTED
            emit(RoomEvent.Disconnected(this, null, reason))
        }
        audioSwitchHandler.stop()
    }

    /** Disconnects for good; a released Room can't connect again. */
    fun release() {
        disconnect()
        released = true
    }

    /** Stats of the sending side. No media flows, so the report is empty. */
    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(emptyMap()))
    }

    /** Stats of the receiving side. No media flows, so the report is empty. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(emptyMap()))
    }

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }

    /** The other Rooms this one shares a directory room with. */
    internal fun peerRooms(): List<Room> = synchronized(RoomDirectory) { peers.keys.toList() }

    // The calls below come from RoomDirectory or a peer's LocalParticipant, under the directory
    // lock; each one updates this Room's view of the peer and emits what a server would signal.

    internal fun peerJoined(peer: Room) {
        val participant = RemoteParticipant(this, peer.localParticipant.identity, peer.localParticipant.sid)
        peers[peer] = participant
        emit(RoomEvent.ParticipantConnected(this, participant))
        peer.localParticipant.publications().forEach { peerPublished(peer, it) }
    }

    internal fun peerLeft(peer: Room) {
        val participant = peers.remove(peer) ?: return
        participant.publications().forEach { unsubscribe(participant, it.sid) }
        participant.left()
        emit(RoomEvent.ParticipantDisconnected(this, participant))
    }

    internal fun peerPublished(peer: Room, published: TrackPublication) {
        val participant = peers[peer] ?: return
        // Every publication is subscribed at once, as with the SDK's default auto-subscribe.
        val track = if (published.track is VideoTrack) VideoTrack(published.track!!.name)
        else AudioTrack(published.track?.name.orEmpty())
        val publication = TrackPublication(published.sid, published.source, track, participant)
        publication.mutedState = published.muted
        participant.add(publication)
        emit(RoomEvent.TrackPublished(this, publication, participant))
        emit(RoomEvent.TrackSubscribed(this, track, publication, participant))
    }

    internal fun peerUnpublished(peer: Room, sid: String) {
        unsubscribe(peers[peer] ?: return, sid)
    }

    private fun unsubscribe(participant: RemoteParticipant, sid: String) {
        val publication = participant.remove(sid) ?: return
        publication.track?.let { emit(RoomEvent.TrackUnsubscribed(this, it, publication, participant)) }
        publication.trackRef = null
        emit(RoomEvent.TrackUnpublished(this, publication, participant))
    }

    internal fun peerMuted(peer: Room, sid: String, muted: Boolean) {
        val participant = peers[peer] ?: return
        val publication = participant.trackPublications[sid] ?: return
        publication.mutedState = muted
        emit(
            if (muted) RoomEvent.TrackMuted(this, publication, participant)
            else RoomEvent.TrackUnmuted(this, publication, participant)
        )
    }

    internal fun peerData(peer: Room, data: ByteArray, topic: String?) {
        val participant = peers[peer] ?: return
        emit(RoomEvent.DataReceived(this, data.copyOf(), participant, topic))
    }

    private fun tokenClaims(token: String): JSONObject? {
        val parts = token.trim().split('.')
        if (parts.size != 3) return null
        return runCatching { JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8)) }
            .getOrNull()
    }
}

internal fun newSid(prefix: String): String =
    prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12)

/**
 * The rooms Rooms have joined in this process, by server host and room name: what the media
 * server would keep. Its monitor is the one lock for all stand-in room state.
 */
internal object RoomDirectory {
    private val rooms = HashMap<String, MutableList<Room>>()

    fun join(room: Room, key: String) {
        val identity = room.localParticipant.identity
        // A second join under one identity ends the first, as the server does.
        rooms[key]?.firstOrNull { identity != null && it.localParticipant.identity == identity }
            ?.disconnect(DisconnectReason.DUPLICATE_IDENTITY)
        val members = rooms.getOrPut(key) { mutableListOf() }
        members.forEach { peer ->
            room.peerJoined(peer)
            peer.peerJoined(room)
        }
        members += room
    }

    fun leave(room: Room, key: String) {
        val members = rooms[key] ?: return
        members -= room
        members.forEach { it.peerLeft(room) }
        if (members.isEmpty()) rooms.remove(key)
    }
}
