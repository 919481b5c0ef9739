package io.openim.android.ouicalling.livekit

import com.twilio.audioswitch.AudioDevice
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveKitVoiceController internal constructor(
    private val listener: Listener?,
) {

    interface CameraActionCallback {
        fun onError(error: String)
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
    }

    private lateinit var scope: CoroutineScope
    internal val generation = AtomicInteger()
    private val cameraOperationGeneration = AtomicInteger()
    private val cameraOperationMutex = Mutex()
    private var captureMode: CallVideoMode? = null

    internal var room: Room? = null

    private var cameraEnabled = false
    private var cameraRecoveryJob: Job? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var localVideoTrack: LocalVideoTrack? = null
    internal var cameraPosition: CameraPosition = CameraPosition.FRONT
    private var retired = false
    internal var closing = false

    fun switchCamera(callback: CameraActionCallback? = null) {
        val track = localVideoTrack
        if (!cameraEnabled || track == null || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }
        val nextPosition = if (cameraPosition == CameraPosition.FRONT) {
            CameraPosition.BACK
        } else {
            CameraPosition.FRONT
        }
        // Keep the room this switch started with, so a later room swap can be detected.
        val owner = room ?: return
        // Cancel pending recovery so it cannot re-enable the camera while the old track is being
        // torn down.
        cameraRecoveryJob?.cancel()
        cameraRecoveryJob = null
        // Each switch takes a new number, so a switch still waiting on the mutex gives way to any
        // later one.
        val operationGeneration = cameraOperationGeneration.incrementAndGet()
        scope.launch {
            cameraOperationMutex.withLock {
                // Skip when a newer camera operation, another room or shutdown has taken over.
                if (operationGeneration != cameraOperationGeneration.get() ||
                    owner !== room ||
                    closing
                ) {
                    return@withLock
                }
                try {
                    owner.localParticipant.unpublishTrack(track, stopOnUnpublish = true)
                    track.dispose()
                    captureMode = null
                    cameraPosition = nextPosition
                    val enabled = enableCamera(owner, operationGeneration)
                    // enableCamera can suspend, so check again before touching shared state; a
                    // superseded switch leaves everything to the newer one.
                    if (operationGeneration != cameraOperationGeneration.get() ||
                        owner !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    cameraEnabled = enabled
                    updateLocalVideoTrack(owner.takeIf { enabled })
                    // Only the front camera preview is mirrored.
                    localVideoRenderer?.setMirror(cameraPosition == CameraPosition.FRONT)
                    listener?.onLocalCameraStateChanged(enabled, cameraPosition == CameraPosition.FRONT)
                    if (enabled) {
                        callback?.onSuccess(true, cameraPosition == CameraPosition.FRONT)
                    } else {
                        callback?.onError(cameraUnavailableMessage())
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (_: Exception) {
                    // On failure, report only if this room is still current and not closing.
                    if (owner === room && !closing) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(false, cameraPosition == CameraPosition.FRONT)
                        callback?.onError(cameraUnavailableMessage())
                    }
                }
            }
        }
    }

    fun disableCameraForBackground() {
        // The flag can be false while the participant still publishes camera, so check the
        // participant before skipping.
        if (!cameraEnabled) {
            val owner = room ?: return
            if (owner.localParticipant?.isCameraEnabled() != true) {
                return
            }
        }
        cameraEnabled = false
        setCameraEnabled(false)
    }

    fun getCurrentAudioRoute(): AudioRoute {
        // Without a room or with an unlisted device, this reports UNKNOWN.
        return when (room?.audioSwitchHandler?.selectedAudioDevice) {
            is AudioDevice.Speakerphone -> AudioRoute.SPEAKER
            is AudioDevice.BluetoothHeadset -> AudioRoute.BLUETOOTH
            is AudioDevice.WiredHeadset -> AudioRoute.WIRED_HEADSET
            is AudioDevice.Earpiece -> AudioRoute.EARPIECE
            else -> AudioRoute.UNKNOWN
        }
    }

    enum class AudioRoute {
        SPEAKER,
        BLUETOOTH,
        WIRED_HEADSET,
        EARPIECE,
        UNKNOWN,
    }

    fun release() {
        // Set retired and advance generation before releasing.
        retired = true
        generation.incrementAndGet()
        releaseInternal()
    }
}
