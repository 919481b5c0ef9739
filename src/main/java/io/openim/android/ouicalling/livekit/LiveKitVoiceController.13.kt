package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.net.AppEndpoints
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class LiveKitVoiceController {

    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var cameraEnabled = false
    internal var closing = false
    internal var currentAttempt: CallAttemptGate.Attempt? = null
    private var initialDeadlineJob: Job? = null
    private var initialRetry: InitialCallRetry? = null
    private var localJoined = false
    private var pendingCallback: JoinCallback? = null
    private var pendingJoinToken: String? = null
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    private var pendingMicrophoneIntent = false
    internal var recoveryAttempts = 0
    private var recoveryJob: Job? = null
    internal var room: Room? = null
    private var routeLease: AppEndpoints.CallLease? = null
    internal var systemCallState = 0
    internal val tokenClient = LiveKitTokenClient()
    private val renewalClient = LiveKitTokenClient()
    private val statusClient = CallSessionStatusClient()
    private var callChatAuth = ""
    private var latestStatusQuery = ""
    private val attempts = CallAttemptGate()
    private var callAuth = ""
    private var scope: CoroutineScope = newScope()
    internal var currentRoom = ""
    private var currentIdentity = ""
    private var expectedPeerIdentity = ""
    internal var microphoneEnabled = false
    private val cameraOperationGeneration = AtomicInteger()

    interface Listener {
        fun onJoinRoomSuccess(room: String, identity: String) {}
        fun onRejoinRoomSuccess(room: String, identity: String) {}
        fun onSystemCallInterruptionChanged(local: Boolean, state: Int, room: String) {}
        fun onReconnectStateChanged(reconnecting: Boolean, state: Int, reason: Int, room: String) {}
        fun onRemoteParticipantJoined(identity: String) {}
        fun onRemoteParticipantOffline(identity: String, reason: Int) {}
        fun onRemoteSnapshot(present: Boolean) {}
        fun onLocalCameraStateChanged(enabled: Boolean, frontFacing: Boolean) {}
        fun onRemoteCameraStateChanged(enabled: Boolean) {}
        fun onRemoteMediaReady() {}
        fun onAudioLevelChanged(level: Float) {}
        fun onConnectionQualityChanged(local: Boolean, quality: Int, room: String) {}
        fun onFastConnectivityChanged(local: Boolean, connected: Boolean, room: String) {}
        fun onEngineError(code: Int, error: String) {}
        fun onMicrophoneRestoreRequiresUserAction() {}
        fun onInitialCallEnded(room: String) {}
        fun onLocalSessionRetired(room: String) {}
    }

    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(error: String)
    }

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    enum class AudioRoute {
        SPEAKER,
        BLUETOOTH,
        WIRED_HEADSET,
        EARPIECE,
        UNKNOWN
    }

    /**
     * The code doubles as the exception message.
     */
    private class AudioNotReady(val code: String) : IllegalStateException(code)

    companion object

    fun isCameraEnabled(): Boolean = cameraEnabled

    /**
     * A null callback means the result of this change is not reported to anyone.
     */
    fun setMicrophoneEnabled(enabled: Boolean) {
        setMicrophoneEnabled(enabled, null)
    }

    // A system call state of 0 means no phone call is interrupting the session.
    private fun microphoneExpected(): Boolean = microphoneEnabled && systemCallState == 0

    /**
     * SupervisorJob keeps one failing child from cancelling the scope and its siblings, and
     * Main.immediate runs work inline when already on the main thread.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * This tears down all per-call state: it rejects pending work, disposes the room, drops routes
     * and credentials, and resets counters.
     */
    private fun releaseInternal(finishEvidence: Boolean) {
        // This is set first, so anything reading closing while callbacks run during teardown
        // already sees the controller as closing.
        closing = true
        // The callback is taken and cleared before it is invoked, so a re-entrant microphone
        // request made from onError cannot see or fire the same callback a second time.
        val cancelledMicrophoneCallback = pendingMicrophoneCallback
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
        cancelledMicrophoneCallback?.onError(
            BaseApp.inst().getString(R.string.voice_connection_failed)
        )
        finishRecoveryBudget()
        attempts.close()
        initialRetry?.close()
        initialRetry = null
        initialDeadlineJob?.cancel()
        initialDeadlineJob = null
        statusClient.cancel()
        latestStatusQuery = ""
        currentAttempt = null
        tokenClient.cancel()
        pendingCallback = null
        pendingJoinToken = null
        recoveryJob?.cancel()
        recoveryJob = null
        disposeActiveRoom()
        // With finishEvidence false, the capture is left open for the caller to end or continue.
        if (finishEvidence) {
            callEvidence?.end("cleanup")
        }
        localJoined = false
        recoveryAttempts = 0
        tokenClient.clearRoute()
        renewalClient.clearRoute()
        routeLease?.close()
        routeLease = null
        currentRoom = ""
        currentIdentity = ""
        expectedPeerIdentity = ""
        callAuth = ""
        callChatAuth = ""
        // Advancing the generation means a value read before release no longer matches any value
        // read after it.
        cameraOperationGeneration.incrementAndGet()
        detachVideoRenderers()
        // This is cancelled last, and a cancelled scope launches nothing new, so reusing the
        // controller needs a fresh scope from newScope().
        scope.cancel()
    }

}
