package io.openim.android.ouicalling.livekit

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackException
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

class LiveKitVoiceController(
    context: Context,
    private val listener: Listener?,
) {
    private val appContext = context.applicationContext
    private var scope: CoroutineScope = MainScope()
    private var room: Room? = null
    private var currentRoom: String? = null
    private var closing = false
    private val cameraOperationGeneration = AtomicInteger()
    private var captureMode: CallVideoMode? = null
    private var remoteSystemCallState = 0
    private var cameraPosition: CameraPosition? = null

    private fun handleRemoteSystemCallState(state: Int?) {
        // Null, values outside 0..2 and repeats are dropped, so the listener only hears about
        // changes.
        if (state == null || state !in 0..2 || state == remoteSystemCallState) return
        remoteSystemCallState = state
        L.i("LiveKitVoiceController", "remote system call state=$state, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(false, state, currentRoom)
    }

    private fun configureAudioDefaults(activeRoom: Room) {
        // Capture with noise suppression, echo cancellation and gain control on.
        activeRoom.audioTrackCaptureDefaults = VOICE_AUDIO_OPTIONS
        activeRoom.audioTrackPublishDefaults = AudioTrackPublishDefaults(
            audioBitrate = AudioPresets.SPEECH.maxBitrate,
            dtx = true,
            red = true,
        )
    }

    private fun refreshVoiceProcessing(activeRoom: Room, generation: Int) {
        scope.launch {
            // Voice processing is turned off only while this room is current, still connected, not
            // closing, muted, and this refresh is the latest one; any other case turns it back on.
            val shouldEnable = closing || activeRoom != room ||
                generation != voiceProcessingRefreshGeneration.get() ||
                activeRoom.state == Room.State.DISCONNECTED ||
                !muted
            activeRoom.audioProcessingController.setVoiceProcessingEnabled(shouldEnable)
            if (!shouldEnable)
                L.d("LiveKitVoiceController", "disabled native voice processing while muted")
        }
    }

    @Throws(TrackException.PublishException::class)
    private suspend fun enableCamera(
        activeRoom: Room,
        generation: Int? = null,
    ): Boolean {
        // Without an explicit generation, the current one is captured here, so a later camera
        // operation makes this one stale.
        val ownerGeneration = generation ?: cameraOperationGeneration.get()
        val local = activeRoom.localParticipant
        val publication =
            local.getTrackPublication(Track.Source.CAMERA)
        return if (publication?.track is LocalVideoTrack) {
            // Reuse the existing camera track.
            local.setCameraEnabled(true).also { enabled ->
                if (enabled && captureMode?.height == 480)
                    scheduleCameraRecovery(activeRoom, ownerGeneration)
            }
        } else {
            // The capability lookup runs on the IO dispatcher, keeping it off the main thread.
            val capabilities = withContext(Dispatchers.IO) {
                CallVideoQuality.available(appContext, cameraPosition)
            }
            publishCamera(activeRoom, ownerGeneration, capabilities)
        }
    }

    private fun ownsCamera(activeRoom: Room, generation: Int): Boolean {
        // Compares by identity, so a replaced room never counts as the owner.
        return activeRoom === room && !closing && generation == cameraOperationGeneration.get()
    }

    private suspend fun publishCamera(
        activeRoom: Room,
        generation: Int,
        capabilities: CallVideoCapabilities,
    ): Boolean {
        val local = activeRoom.localParticipant
        // Modes are tried in order, and the first one that publishes while still owned wins.
        for (mode in capabilities.modes) {
            // Checked before each attempt so a superseded operation stops creating tracks.
            if (!ownsCamera(activeRoom, generation)) return false
            configureVideoDefaults(activeRoom, mode, capabilities.deviceId)
            var createdTrack: LocalVideoTrack? = null
            var published = false
            try {
                val track = local.createVideoTrack().also { createdTrack = it }
                track.start()
                track.startCapture()
                // If ownership is lost after publishing, published stays false and finally removes
                // the track.
                if (local.publishVideoTrack(track) && ownsCamera(activeRoom, generation)) {
                    published = true
                    captureMode = mode
                    // Recovery is scheduled only when running at 480 while capabilities.hot is set
                    // or a mode of 720 or more exists.
                    if (mode.height == 480 &&
                        (capabilities.hot || capabilities.modes.any { it.height >= 720 })
                    )
                        scheduleCameraRecovery(activeRoom, generation)
                    return true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                L.w("LiveKitVoiceController", "camera profile unavailable: ${mode.width}x${mode.height}@${mode.fps}")
            } finally {
                // Drop the track of a mode that did not end up in use.
                if (!published)
                    createdTrack?.let { track ->
                        local.unpublishTrack(track)
                        track.dispose()
                    }
            }
        }
        // Reached when no mode published, or when every published track lost ownership.
        return false
    }

    companion object {
        private val VOICE_AUDIO_OPTIONS = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            typingNoiseDetection = true,
            highPassFilter = true,
        )
    }
}
