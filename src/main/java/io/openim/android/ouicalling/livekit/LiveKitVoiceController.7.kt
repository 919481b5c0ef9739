package io.openim.android.ouicalling.livekit

import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.L
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveKitVoiceController internal constructor(
    private val tokenClient: LiveKitTokenClient,
    private val listener: Listener?,
    private val audioVisualizer: CallAudioLevelVisualizer
) {

    interface MicrophoneActionCallback {
        fun onError(error: String)
        fun onSuccess(enabled: Boolean)
    }

    private class AudioNotReady(val code: String) : IllegalStateException(code)

    private val generation = AtomicInteger()
    private lateinit var scope: CoroutineScope
    private val attempts = CallAttemptGate()
    private val microphoneMutex = Mutex()
    private var recoveryJob: Job? = null

    private var room: Room? = null
    private var localJoined = false
    private var microphoneEnabled = false
    internal var currentAttempt: CallAttemptGate.Attempt? = null
    private var currentRoom: String? = null
    private var currentIdentity: String? = null
    private var expectedPeerIdentity: String = ""
    private var callAuth: String? = null
    private var callChatAuth: String? = null
    private var microphonePublication: LocalTrackPublication? = null
    private var awaitingMicrophoneRepublish = false
    private var pendingMicrophoneIntent = false
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null

    private var recoveryAttempts = 0
    private var recoveryDeadlineJob: Job? = null
    private var initialRetry: InitialCallRetry? = null
    private var closing = false

    /**
     * Runs only for a still-current attempt that is not already recovering. Replacing the attempt
     * retires the old one, so its pending work sees current() return false. Schedule delays are
     * 2000, 4000 and 4000 ms. A fourth attempt happens only as a transport retry and waits 8000
     * ms.
     */
    private fun scheduleManualRecovery(previous: CallAttemptGate.Attempt, reason: String,
                                       transportRetry: Boolean = false) {
        if (!current(previous) || attempts.recovering(previous)) return
        startRecoveryBudget()
        // Transport retries skip this cap. For them, only the 45-second recovery deadline ends the
        // retries.
        if (!transportRetry && recoveryAttempts >= MANUAL_RECOVERY_DELAYS_MS.size) {
            reportAnomaly("reconnect_failed", "attempt_limit_reached")
            endFailedConnection()
            return
        }
        val attempt = attempts.replace(previous) ?: return
        currentAttempt = attempt
        recoveryAttempts += 1
        val operationGeneration = generation.get()
        val roomId = currentRoom
        // Attempts past the fixed schedule wait 8 seconds.
        val delayMs = MANUAL_RECOVERY_DELAYS_MS.getOrElse(recoveryAttempts - 1) { 8_000L }
        diagnostic("manual_recovery_scheduled", attempt)
        L.w("LiveKitVoiceController", "manual recovery attempt=${attempt.id}, reason=$reason")
        listener?.onReconnectStateChanged(true, 4, -3, roomId)
        tokenClient.cancel()
        recoveryJob?.cancel()
        // The old room is torn down before the new attempt starts, but the wanted media state is
        // kept so it can be applied to the next room.
        disposeActiveRoom(preserveMediaIntent = true)
        recoveryJob = scope.launch {
            delay(delayMs)
            // Checked again after the delay, because the call may have been released or replaced
            // while waiting.
            if (closing || generation.get() != operationGeneration || !current(attempt)) return@launch
            try {
                val request = requireNotNull(requestWithAuthorization(roomId)) { "Missing token request" }
                diagnostic("token_request_sent", attempt)
                val authorized = tokenClient.fetchAuthorized(request, generation, this)
                if (!current(attempt)) return@launch
                diagnostic("token_done", attempt)
                val websocketUrl = tokenClient.websocketUrl(authorized.credentials)
                diagnostic("room_connect_start", attempt)
                val next: Room
                try {
                    next = LiveKit.create(BaseApp.inst()).also(::wireAttemptLoss)
                    try {
                        next.connect(
                            url = websocketUrl,
                            token = authorized.credentials.token
                        )
                        // The attempt was retired while connecting, so the new room is dropped
                        // instead of being kept as the active room.
                        if (!current(attempt)) {
                            next.disconnect()
                            return@launch
                        }
                        room = next
                        localJoined = true
                        listener?.onReconnectStateChanged(false, 3, 0, roomId)
                        diagnostic("room_connect_done", attempt)
                    } catch (error: Exception) {
                        next.disconnect()
                        next.release()
                        // A retry is scheduled only if this attempt is still current. A stale
                        // failure is reported but triggers nothing else.
                        val isCurrentAttempt = current(attempt)
                        reportAnomaly("room_connect_fail", "room_connect_fail_exception",
                            extra = error.javaClass.name,
                            error = error)
                        if (!isCurrentAttempt) return@launch
                        scheduleManualRecovery(attempt, "room_connect_failed")
                        return@launch
                    }
                } catch (error: Exception) {
                    reportAnomaly("room_connect_fail", "livekit_url_invalid",
                        extra = error.javaClass.name,
                        error = error)
                    scheduleManualRecovery(attempt, "room_connect_failed")
                    return@launch
                }
                // The microphone is applied before the pending callback is answered, and the
                // deadline stops only once the whole sequence succeeds.
                diagnostic("audio_start", attempt)
                applyDesiredMicrophone(next, attempt)
                syncRemoteMediaReadiness(next)
                completePendingMicrophone()
                finishRecoveryBudget()
                diagnostic("audio_done", attempt)
                diagnostic("recovery_done", attempt)
            } catch (error: CancellationException) {
                return@launch
            } catch (error: Exception) {
                if (current(attempt)) {
                    reportAnomaly("token_fetch_fail", requestErrorCode(error),
                        error = error)
                    scheduleManualRecovery(attempt, "token_failed", isRecoverableRequestFailure(error))
                }
            }
        }
    }

    private fun endFailedConnection() {
        release()
        listener?.onEngineError(-3, BaseApp.inst().getString(R.string.voice_connection_failed))
    }

    /**
     * Besides checking, this has a side effect: a changed login schedules a release and an engine
     * error, while the caller just gets false.
     */
    internal fun current(
        attempt: CallAttemptGate.Attempt,
        activeRoom: Room? = null
    ): Boolean {
        if (closing || !attempts.current(attempt)) return false
        if (activeRoom != null && activeRoom !== room) return false
        // Before the first join, an exhausted initial retry budget retires the attempt.
        if (!localJoined && initialRetry?.remainingMs == 0L) return false
        val currentCertificate = BaseApp.inst().loginCertificate
        // A changed login ends the call.
        if (callAuth != currentCertificate?.imToken.orEmpty() ||
            callChatAuth != currentCertificate?.chatToken.orEmpty() ||
            currentIdentity != currentCertificate?.userID.orEmpty()
        ) {
            // The release runs later and checks again, so it applies only while the attempt is
            // still current.
            scope.launch {
                if (closing || !attempts.current(attempt)) return@launch
                release()
                listener?.onEngineError(-3, "")
            }
            return false
        }
        return true
    }

    /**
     * Pending state is cleared before the callback runs, so a callback that starts a new action is
     * not wiped.
     */
    private fun completePendingMicrophone() {
        val callback = pendingMicrophoneCallback
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
        callback?.onSuccess(microphoneEnabled)
    }

    /**
     * There is one deadline per recovery episode, and further failures do not extend it. A newer
     * generation makes it a no-op.
     */
    private fun startRecoveryBudget() {
        if (recoveryDeadlineJob != null) return
        val operationGeneration = generation.get()
        recoveryDeadlineJob = scope.launch {
            delay(45_000L)
            if (closing || generation.get() != operationGeneration) return@launch
            currentAttempt?.let { diagnostic("recovery_deadline", it, 45_000L) }
            reportAnomaly("reconnect_failed", "total_recovery_deadline")
            endFailedConnection()
        }
    }

    private fun finishRecoveryBudget() {
        recoveryDeadlineJob?.cancel()
        recoveryDeadlineJob = null
    }

    /**
     * An empty expected identity matches no participant.
     */
    internal fun isExpectedPeer(participant: Participant): Boolean {
        return expectedPeerIdentity.isNotEmpty() && participant.identity?.value == expectedPeerIdentity
    }

    /**
     * Ready means the room is connected and the expected peer is active or has a subscribed
     * microphone audio track.
     */
    private fun remoteAudioReady(activeRoom: Room): Boolean {
        if (activeRoom.state != Room.State.CONNECTED) return false
        return activeRoom.remoteParticipants.values.any { participant ->
            isExpectedPeer(participant) &&
                (participant.state == Participant.State.ACTIVE ||
                    participant.trackPublications.values.any {
                        it.source == Track.Source.MICROPHONE && it.subscribed && it.track is AudioTrack
                    })
        }
    }

    private fun syncRemoteMediaReadiness(activeRoom: Room) {
        if (remoteAudioReady(activeRoom)) {
            listener?.onRemoteMediaReady()
        }
    }

    /**
     * The excluded track and participant let callers leave out media that the room still lists.
     */
    private fun syncAudioVisualization(
        excludedTrack: Track? = null,
        excludedParticipant: Participant? = null
    ) {
        val activeRoom = room
        if (closing || !localJoined || activeRoom == null) {
            audioVisualizer.clear()
            return
        }
        if (currentAttempt?.let { attempts.recovering(it) } == true) {
            audioVisualizer.clear()
            return
        }
        // There is no local level while the microphone is unwanted or waiting to be republished.
        val localTrack = if (!microphoneExpected() || awaitingMicrophoneRepublish) {
            null
        } else {
            (activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
                ?.track as? AudioTrack)?.takeIf { it !== excludedTrack }
        }
        val remoteTrack = activeRoom.remoteParticipants.values
            .firstOrNull { isExpectedPeer(it) && it !== excludedParticipant }
            ?.trackPublications?.values
            ?.firstNotNullOfOrNull { publication ->
                (publication.track as? AudioTrack)?.takeIf {
                    publication.source == Track.Source.MICROPHONE &&
                        publication.subscribed &&
                        !publication.muted &&
                        it !== excludedTrack
                }
            }
        audioVisualizer.bind(localTrack, remoteTrack)
    }

    /**
     * The mutex serialises publishes so overlapping calls cannot interleave enable and disable.
     */
    internal suspend fun applyDesiredMicrophone(
        activeRoom: Room,
        attempt: CallAttemptGate.Attempt
    ) {
        microphoneMutex.withLock {
            // Publish again if the wanted microphone state changed during the call.
            while (true) {
                // Retirement is thrown as a cancellation so recovery treats it as a silent exit,
                // not a failure.
                if (!current(attempt, activeRoom) || attempts.recovering(attempt)) {
                    throw CancellationException("Retired microphone operation")
                }
                val desiredEnabled = microphoneExpected()
                diagnostic("microphone_publish_start", attempt)
                val result = activeRoom.localParticipant.setMicrophoneEnabled(desiredEnabled)
                if (!current(attempt, activeRoom)) {
                    throw CancellationException("Retired microphone operation")
                }
                // A false result surfaces in recovery as a token_fetch_fail report and a new
                // attempt.
                if (!result) throw AudioNotReady("local_audio_publish_failed")
                microphonePublication = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
                if (microphoneExpected() == desiredEnabled) {
                    diagnostic("microphone_publish_done", attempt)
                    syncAudioVisualization()
                    return
                }
            }
        }
    }

    companion object {
        /**
         * Its size is the cap on non-transport recovery attempts.
         */
        private val MANUAL_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)
    }
}
