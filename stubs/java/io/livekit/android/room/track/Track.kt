// Stand-in for LiveKit's tracks and publications (io.livekit.android.room.track). Without the
// native WebRTC core no media is captured, encoded or played: a track only keeps the state the app
// sets and reads (enabled, capturing, disposed, its renderers), and a publication its mute flag.
package io.livekit.android.room.track

import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.RoomDirectory
import io.livekit.android.room.participant.Participant
import livekit.org.webrtc.AudioTrackSink

abstract class Track internal constructor(val name: String) {
    enum class Source { CAMERA, MICROPHONE }

    /** For a local track, whether it sends; for a remote one, whether it plays. */
    @Volatile
    var enabled = true

    @Volatile
    internal var disposed = false
        private set

    fun start() {
        check(!disposed) { "Track was disposed" }
    }

    open fun stop() {}

    open fun dispose() {
        stop()
        disposed = true
    }
}

open class AudioTrack internal constructor(name: String) : Track(name) {
    /** No audio reaches the stand-in, so an added sink is never called. */
    fun addSink(sink: AudioTrackSink) {
        check(!disposed) { "Track was disposed" }
    }

    fun removeSink(sink: AudioTrackSink) {}
}

open class VideoTrack internal constructor(name: String) : Track(name) {
    private val renderers = LinkedHashSet<TextureViewRenderer>()

    /** A disposed track has nothing to show, so the renderer is left as it is. */
    fun addRenderer(renderer: TextureViewRenderer) {
        if (disposed) return
        synchronized(renderers) { renderers += renderer }
        renderer.show(this)
    }

    fun removeRenderer(renderer: TextureViewRenderer) {
        synchronized(renderers) { renderers -= renderer }
        renderer.hide(this)
    }

    internal fun refreshRenderers() {
        synchronized(renderers) { renderers.toList() }.forEach { it.postInvalidate() }
    }

    override fun dispose() {
        super.dispose()
        synchronized(renderers) { renderers.toList().also { renderers.clear() } }.forEach { it.hide(this) }
    }
}

/** A camera track. There is no camera here, so capturing only marks the track as running. */
class LocalVideoTrack internal constructor(name: String, val options: LocalVideoTrackOptions) : VideoTrack(name) {
    @Volatile
    var capturing = false
        private set

    fun startCapture() {
        check(!disposed) { "Track was disposed" }
        capturing = true
        refreshRenderers()
    }

    fun stopCapture() {
        capturing = false
        refreshRenderers()
    }

    override fun stop() {
        stopCapture()
    }
}

open class TrackPublication internal constructor(
    val sid: String,
    val source: Track.Source,
    track: Track?,
    val participant: Participant,
) {
    internal var trackRef: Track? = track
    internal var mutedState = false

    val track: Track? get() = trackRef
    val muted: Boolean get() = mutedState

    /** A remote publication is subscribed while its track is there. */
    val subscribed: Boolean get() = trackRef != null
}

class LocalTrackPublication internal constructor(
    sid: String,
    source: Track.Source,
    track: Track,
    participant: Participant,
) : TrackPublication(sid, source, track, participant) {
    /**
     * Mutes or unmutes the track; while published in a connected room, the room and every peer
     * get TrackMuted or TrackUnmuted.
     */
    fun setMuted(muted: Boolean) {
        synchronized(RoomDirectory) {
            if (mutedState == muted) return
            mutedState = muted
            track?.enabled = !muted
            val room = participant.room
            if (room.state != Room.State.CONNECTED || participant.trackPublications[sid] !== this) return
            room.emit(
                if (muted) RoomEvent.TrackMuted(room, this, participant)
                else RoomEvent.TrackUnmuted(room, this, participant)
            )
            room.peerRooms().forEach { it.peerMuted(room, sid, muted) }
        }
    }
}

enum class CameraPosition { FRONT, BACK }

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

data class LocalVideoTrackOptions(
    val deviceId: String? = null,
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

data class CustomVideoPreset(val capture: VideoCaptureParameter, val encoding: VideoEncoding)

enum class DataPublishReliability { RELIABLE }

sealed class TrackException(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {
    class PublishException(message: String? = null, cause: Throwable? = null) : TrackException(message, cause)
}
