package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.openim.android.ouicore.utils.L
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveKitVoiceController(
    private val listener: Listener?,
) {
    private var room: Room? = null
    private var currentRoom: String? = null
    private val cameraOperationGeneration = AtomicInteger()
    private val cameraOperationMutex = Mutex()
    private var scope: CoroutineScope = MainScope()
    
    private var cameraEnabled: Boolean = false
    private var cameraPosition = CameraPosition.FRONT
    private var closing: Boolean = false
    private var localJoined: Boolean = false
    private var cameraRecoveryJob: Job? = null

    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(error: String)
    }

    fun setCameraEnabled(enabled: Boolean, callback: CameraActionCallback?) {
        val activeRoom = room
        if (activeRoom == null || !localJoined || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }

        // A user request replaces any pending camera recovery, so the recovery cannot override the
        // explicit choice.
        cameraRecoveryJob?.cancel()
        cameraRecoveryJob = null
        // Each call bumps the generation, so only the most recent request may apply its result. An
        // older one that is still queued or running becomes stale and is dropped without calling
        // its callback.
        val operationId = cameraOperationGeneration.incrementAndGet()
        scope.launch {
            // The mutex runs operations one at a time, so enable and disable never interleave on
            // the same participant.
            cameraOperationMutex.withLock {
                // A newer camera operation, a room change or closing makes this one stale.
                if (operationId != cameraOperationGeneration.get() ||
                    activeRoom !== room ||
                    closing
                ) {
                    return@withLock
                }
                try {
                    val cameraReady = if (enabled) {
                        enableCamera(activeRoom, operationId)
                    } else {
                        activeRoom.localParticipant.setCameraEnabled(false)
                    }
                    // Checked again because the camera call suspends, and a newer request, a room
                    // change or closing can happen meanwhile.
                    if (operationId != cameraOperationGeneration.get() ||
                        activeRoom !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    // If enabling does not produce a ready camera, the state is reported as off
                    // and the callback gets an error.
                    if (enabled && !cameraReady) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            cameraEnabled,
                            cameraPosition == CameraPosition.FRONT,
                        )
                        callback?.onError(cameraUnavailableMessage())
                        return@withLock
                    }
                    cameraEnabled = enabled
                    updateLocalVideoTrack(activeRoom)
                    listener?.onLocalCameraStateChanged(
                        cameraEnabled,
                        cameraPosition == CameraPosition.FRONT,
                    )
                    callback?.onSuccess(cameraEnabled, cameraPosition == CameraPosition.FRONT)
                    L.i("LiveKitVoiceController", "camera enabled=$cameraEnabled, position=$cameraPosition, room=$currentRoom")
                } catch (error: Throwable) {
                    if (operationId != cameraOperationGeneration.get()) {
                        return@withLock
                    }
                    cameraEnabled = false
                    updateLocalVideoTrack(null)
                    listener?.onLocalCameraStateChanged(
                        cameraEnabled,
                        cameraPosition == CameraPosition.FRONT,
                    )
                    // A null or blank exception message falls back to the generic unavailable
                    // message.
                    val message = error.message?.takeIf { it.isNotBlank() } ?: cameraUnavailableMessage()
                    L.e("LiveKitVoiceController", "set camera failed room=$currentRoom, error=$message")
                    callback?.onError(message)
                }
            }
        }
    }

}
