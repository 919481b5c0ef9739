package io.openim.android.ouicalling.livekit

import android.content.Context
import android.os.SystemClock
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RtpParameters

private const val HD_RECOVERY_POLL_MS = 3_000L

class LiveKitVoiceController(
    private val context: Context,
    private val listener: Listener?
) {
    lateinit var cameraPosition: CameraPosition
        private set

    private var room: Room? = null
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val cameraOperationMutex = Mutex()

    private var localVideoTrack: LocalVideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null

    private var captureMode: CallVideoMode? = null

    private var cameraEnabled = false
    private var localConnectivityLost = false
    private var cameraRecoveryJob: Job? = null

    private fun scheduleCameraRecovery(activeRoom: Room, owner: Int) {
        // Only one recovery loop runs at a time; a call while one is still active does nothing.
        if (cameraRecoveryJob?.isActive == true) return
        cameraRecoveryJob = scope.launch {
            val recovery = CameraHdRecovery()
            // The loop ends as soon as this room and owner no longer hold the camera.
            while (ownsCamera(activeRoom, owner)) {
                // Only a 480p capture is a candidate for moving back up to HD.
                if (captureMode?.height != 480) return@launch
                delay(HD_RECOVERY_POLL_MS)
                val local = activeRoom.localParticipant
                if (!recovery.ready(
                        SystemClock.elapsedRealtime(),
                        isHealthy(local, activeRoom)
                    )
                ) continue

                val capabilities =
                    withContext(Dispatchers.IO) { queryCallVideoCapabilities() }
                // Ownership can change while the capability query runs off the main thread, so it
                // is checked again before any camera work.
                if (!ownsCamera(activeRoom, owner)) return@launch
                // A hot device or a poor link is fed back to recovery as an unhealthy sample, and
                // polling continues.
                if (capabilities.hot || !isHealthy(local, activeRoom)) {
                    recovery.ready(SystemClock.elapsedRealtime(), false)
                    continue
                }
                // No mode of 720 or more is offered, so there is nothing to recover to and the
                // loop stops.
                if (capabilities.modes.none { it.height >= 720 }) return@launch

                cameraOperationMutex.withLock {
                    // State is checked again under the lock, since another camera operation may
                    // have changed it while this one waited.
                    if (!ownsCamera(activeRoom, owner) || !cameraEnabled) return@withLock
                    val current = captureMode
                    if (current?.height != 480 || !isHealthy(local, activeRoom)) {
                        return@withLock
                    }
                    val track = local.getTrackPublication(Track.Source.CAMERA)
                        ?.track as? LocalVideoTrack ?: return@withLock
                    // The current 480p mode is kept before captureMode is cleared, so it can still
                    // serve as a fallback.
                    val mode = captureMode ?: return@withLock
                    // Recorded before switching, so a failed HD publish still counts.
                    recovery.attempted(SystemClock.elapsedRealtime())
                    // The 480p track is unpublished and disposed before the new publish, so two
                    // camera tracks are never published at once.
                    local.unpublishTrack(track)
                    track.dispose()
                    captureMode = null
                    // The current mode is added so publishCamera can fall back to 480p; distinct
                    // drops it if it is already listed.
                    val secondTryCapabilities = capabilities.copy(
                        modes = (capabilities.modes + mode).distinct()
                    )
                    val published = publishCamera(
                        activeRoom, owner,
                        secondTryCapabilities
                    )
                    // Ownership is checked again because publishing can suspend.
                    if (!ownsCamera(activeRoom, owner)) return@withLock
                    cameraEnabled = published
                    // A failed publish passes null, which detaches the local renderer.
                    updateLocalVideoTrack(activeRoom.takeIf { published })
                    if (!published) {
                        listener?.onLocalCameraStateChanged(
                            false, cameraPosition == CameraPosition.FRONT
                        )
                    }
                }
            }
        }
    }

    /**
     * Healthy means connected, no local loss of connectivity, and quality GOOD or EXCELLENT.
     */
    private fun isHealthy(local: LocalParticipant, room: Room): Boolean {
        val quality = local.connectionQuality
        return room.state == Room.State.CONNECTED && !localConnectivityLost &&
                (quality == ConnectionQuality.EXCELLENT || quality == ConnectionQuality.GOOD)
    }

    private fun configureVideoDefaults(
        activeRoom: Room,
        mode: CallVideoMode = CallVideoQuality.fallback,
        deviceId: String? = null
    ) {
        activeRoom.setVideoTrackCaptureDefaults(
            LocalVideoTrackOptions(
                deviceId = deviceId,
                position = cameraPosition,
                captureParams = VideoCaptureParameter(mode.width, mode.height, mode.fps),
            )
        )
        // MAINTAIN_RESOLUTION lets WebRTC lower the frame rate before the resolution when
        // bandwidth or CPU is short.
        activeRoom.setVideoTrackPublishDefaults(
            VideoTrackPublishDefaults(
                simulcast = true,
                videoEncoding = VideoEncoding(mode.bitrate, mode.fps),
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
                videoSimulcastLayers = mode.simulcastLayers(),
            )
        )
    }

    private fun initializeVideoRenderers(activeRoom: Room) {
        // Each renderer is released before it is initialized for this room; a failed release is
        // ignored so initialization still runs.
        localVideoRenderer?.let { renderer ->
            runCatching { renderer.release() }
            activeRoom.initVideoRenderer(renderer)
            renderer.setMirror(cameraPosition == CameraPosition.FRONT)
        }
        remoteVideoRenderer?.let { renderer ->
            runCatching { renderer.release() }
            activeRoom.initVideoRenderer(renderer)
            renderer.setMirror(false)
        }
    }

    private fun syncVideoTracks(activeRoom: Room?) {
        updateLocalVideoTrack(activeRoom)
        syncRemoteVideoTrack(activeRoom)
    }

    private fun updateLocalVideoTrack(activeRoom: Room?) {
        val publication =
            activeRoom?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        setLocalVideoTrack(
            (publication?.track as? LocalVideoTrack)?.takeIf { cameraEnabled }
        )
    }

    private fun setLocalVideoTrack(track: LocalVideoTrack?) {
        // The same track is not detached and attached again.
        if (localVideoTrack === track) return
        localVideoRenderer?.let { renderer ->
            runCatching { localVideoTrack?.removeRenderer(renderer) }
        }
        localVideoTrack = track
        localVideoRenderer?.let { renderer ->
            runCatching {
                track?.addRenderer(renderer)
                renderer.setMirror(cameraPosition == CameraPosition.FRONT)
            }.onFailure {
                L.e("LiveKitVoiceController", "attach local camera renderer failed: ${it.message}")
            }
        }
    }

    private fun syncRemoteVideoTrack(activeRoom: Room?) {
        // Picks the first unmuted camera video track published by a call peer.
        val nextTrack = activeRoom?.remoteParticipants?.values?.asSequence()
            ?.filter { participant -> isCallPeer(participant) }
            ?.flatMap { participant ->
                participant.trackPublications.values.asSequence().map { it to it.track }
            }
            ?.firstOrNull { (publication, remoteTrack) ->
                publication.source == Track.Source.CAMERA && !publication.muted &&
                        remoteTrack is VideoTrack
            }
        updateRemoteVideoTrack(nextTrack?.second as? VideoTrack)
    }

    private fun updateRemoteVideoTrack(track: VideoTrack?) {
        // The listener is told the state even when the track is unchanged, so each sync reports
        // it.
        if (remoteVideoTrack === track) {
            listener?.onRemoteCameraStateChanged(track != null)
            return
        }
        remoteVideoRenderer?.let { renderer ->
            runCatching { remoteVideoTrack?.removeRenderer(renderer) }
        }
        remoteVideoTrack = track
        remoteVideoRenderer?.let { renderer ->
            track?.let {
                runCatching {
                    it.addRenderer(renderer)
                }.onFailure {
                    L.e("LiveKitVoiceController", "attach remote camera renderer failed: ${it.message}")
                }
            }
        }
        listener?.onRemoteCameraStateChanged(track != null)
    }

    /**
     * Attaches the current tracks again without detaching them first.
     */
    private fun syncVideoRenderers() {
        localVideoRenderer?.let { renderer ->
            localVideoTrack?.addRenderer(renderer)
            renderer.setMirror(cameraPosition == CameraPosition.FRONT)
        }
        remoteVideoRenderer?.let { renderer ->
            remoteVideoTrack?.addRenderer(renderer)
            renderer.setMirror(false)
        }
    }

}
