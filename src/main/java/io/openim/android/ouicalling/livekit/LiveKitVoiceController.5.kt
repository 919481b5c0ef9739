package io.openim.android.ouicalling.livekit

import android.content.Context
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.net.AppDns
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

class LiveKitVoiceController(
    internal val appContext: Context,
    private var scope: CoroutineScope,
    private val renewalClient: LiveKitTokenClient,
    private val attempts: CallAttemptGate,
    private val listener: Listener?,
) {
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var cameraEnabled = false

    internal var room: Room? = null

    private var rtcSession: PlatformRtcSession? = null


    private var connectJob: Job? = null

    private var pendingJoinToken: String? = null
    private var eventJob: Job? = null
    private var localJoined = false
    private var initialDeadlineJob: Job? = null
    private var initialRetry: InitialCallRetry? = null
    private var initialTransportConnected = false
    private var localQaJob: Job? = null
    private var pendingCallback: JoinCallback? = null
    internal var recoveryAttempts = 0
    internal var currentRoom: String? = null
    private var currentIdentity: String? = null

    // Re-applies the preferred audio route whenever the set of audio devices changes.
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ ->
        applyAudioRoute()
    }

    /**
     * The code becomes the anomaly code reported when the connect fails.
     */
    private class AudioNotReady(val code: String) : IllegalStateException(code)

    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    internal fun connect(
        requestGeneration: Int,
        attempt: CallAttemptGate.Attempt,
        credentials: LiveKitTokenClient.Credentials,
        isRecovery: Boolean,
    ) {
        // A stale attempt, or one the gate refuses a connect claim, returns here before any state
        // is touched.
        if (!current(attempt) || !attempts.claimConnect(attempt)) return
        callEvidence = callEvidence?.bindRoom()
        callEvidence?.event("token_received", "app", null, null)
        pendingJoinToken = credentials.token
        val activeRoom = try {
            val client = OkHttpClient.Builder().dns(AppDns.INSTANCE).build()
            LiveKit.create(
                appContext = appContext,
                overrides = LiveKitOverrides(okHttpClient = client),
            )
        } catch (e: Throwable) {
            // A missing or blank error message is replaced by the localized connection-failed
            // text.
            val message = e.message?.takeIf { it.isNotBlank() }
                ?: BaseApp.inst().getString(R.string.voice_connection_failed)
            L.e(TAG, "create room failed room=$currentRoom, error=$message")
            if (isRecovery) scheduleManualRecovery(attempt, "room_creation_failed") else
                failInitialJoin(-2, message)
            return
        }.also { room = it }
        localTrace("room_created", attempt, activeRoom)
        if (CallLocalTrace.enabled()) {
            // The room name is captured once, so samples keep this value even if currentRoom later
            // changes.
            val trace = currentRoom
            // Samples media stats every five seconds while this attempt still owns the room.
            localQaJob = scope.launch {
                // Ownership is checked before the first wait and again after each sample. A
                // superseded attempt therefore stops within one cycle.
                if (!ownsForLocalTrace(attempt, activeRoom)) return@launch
                delay(5_000)
                while (ownsForLocalTrace(attempt, activeRoom)) {
                    localTrace("media_snapshot", attempt, activeRoom)
                    if (activeRoom.state == Room.State.CONNECTED) {
                        CallLocalStats.sample(activeRoom, trace) {
                            ownsForLocalTrace(attempt, activeRoom)
                        }
                    }
                    if (!ownsForLocalTrace(attempt, activeRoom)) return@launch
                    delay(5_000)
                }
            }
        }
        // The route is pinned before the session is built, because the session's renewal requests
        // go through renewalClient.
        renewalClient.pinRoute(credentials.route)
        val session = PlatformRtcSession(
            credentials.rtcConfig,
            isCurrent = { current(attempt, activeRoom) },
            verifyReady = { sessionHealth(activeRoom) },
            requestWithConfig = { done ->
                renewalClient.request(currentRoom, currentIdentity, renewCallback(attempt, activeRoom, done))
            },
            onRefreshFailed = { diagnostic("rtc_config_refresh_failed", attempt) },
            onRefreshSucceeded = {
                CallRecoveryDiagnostics.credentialRenewal(currentRoom, true, null)
            },
        ).also { rtcSession = it }
        configureAudioDefaults(activeRoom)

        configureVideoDefaults(activeRoom)
        initializeVideoRenderers(activeRoom)
        activeRoom.audioSwitchHandler?.registerAudioDeviceChangeListener(audioDeviceListener)
        eventJob = scope.launch {
            activeRoom.events.events.collect { event ->
                if (!current(attempt, activeRoom)) return@collect
                when (event) {
                    is RoomEvent.TrackSubscribed -> syncVideoTracks(activeRoom)

                    is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> syncVideoTracks(activeRoom)

                    is RoomEvent.Disconnected -> {
                        L.w(TAG, "room disconnected reason=${event.error?.message}")
                        attempts.sdkRecovery(attempt, true)
                        // Before the local join completes, a disconnect does not schedule manual
                        // recovery here. The join's own failure handling covers that case.
                        if (localJoined) {
                            listener?.onReconnectStateChanged(true, 0, 0, currentRoom)
                            scheduleManualRecovery(attempt, "room_disconnected")
                        }
                    }
                    is RoomEvent.Reconnecting -> {
                        attempts.sdkRecovery(attempt, true)
                        listener?.onReconnectStateChanged(true, 0, 0, currentRoom)
                    }
                    is RoomEvent.Reconnected -> {
                        attempts.sdkRecovery(attempt, false)
                        // A successful SDK reconnect resets the manual recovery counter.
                        recoveryAttempts = 0
                        applyAudioRoute()
                        syncVideoTracks(activeRoom)
                        listener?.onReconnectStateChanged(false, 0, 0, currentRoom)
                        listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                        startEvidenceSamples(attempt, activeRoom)
                        startFastNetworkMonitoring(activeRoom, requestGeneration)
                    }
                    else -> Unit
                }
            }
        }

        // Started lazily so that connectJob is assigned before any of the body runs, whatever the
        // dispatcher. Anything that reads or cancels connectJob then always sees this job.
        connectJob = scope.launch(start = CoroutineStart.LAZY) {
            var phase = "rtc_join"

            // phaseStartedAt restarts for each phase, while connectStartedAt stays fixed so total
            // elapsed time can be logged.
            var phaseStartedAt = SystemClock.elapsedRealtime()
            val connectStartedAt = phaseStartedAt
            try {
                callEvidence?.event("connect_start", "app", null, null)

                diagnostic("connect_start", attempt)
                credentials.rtcConfig?.host?.let { host ->
                    withContext(Dispatchers.IO) { probeHost(host) }
                }
                if (!current(attempt, activeRoom)) return@launch

                // Recovery, and an initial join without fallback entry hosts, get the full 30 s.
                // An initial join with fallback hosts gets the smaller of 30 s and the retry
                // budget left. For example, a 12_000 ms budget gives a 12 s timeout.
                val connectTimeout = if (isRecovery) INITIAL_CALL_CONNECTION_TIMEOUT_MS else
                    if (credentials.rtcConfig?.fallbackEntryHosts.isNullOrEmpty()) INITIAL_CALL_CONNECTION_TIMEOUT_MS else minOf(
                        INITIAL_CALL_CONNECTION_TIMEOUT_MS,

                        initialRetry?.connectionBudgetMs(true) ?: INITIAL_CALL_CONNECTION_TIMEOUT_MS

                    )

                withTimeout(connectTimeout) {
                    session.connect(activeRoom, credentials.token)
                }

                // The attempt may have been superseded while connect was suspended, so ownership
                // is checked again before the session starts.
                if (!current(attempt, activeRoom)) return@launch
                session.start()
                initialTransportConnected = true
                callEvidence?.evidence?.participant(activeRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                startEvidenceSamples(attempt, activeRoom)
                diagnostic("transport_connected", attempt, SystemClock.elapsedRealtime() - connectStartedAt)
                registerPhoneStateReceiver()
                phase = "microphone"
                phaseStartedAt = SystemClock.elapsedRealtime()
                if (microphoneExpected()) {
                    // Only recovery bounds microphone publishing to 8 s. On the initial join no
                    // timeout wraps this call.
                    if (isRecovery) withTimeout(CALL_AUDIO_PUBLISH_TIMEOUT_MS) {
                        applyDesiredMicrophone(activeRoom, attempt)
                    } else applyDesiredMicrophone(activeRoom, attempt)
                }
                if (!current(attempt, activeRoom)) return@launch
                applyAudioRoute()
                refreshVoiceProcessing(activeRoom, requestGeneration)
                if (!current(attempt, activeRoom)) return@launch
                // The attempt is marked joined only after the gate grants the ready claim, so a
                // refused claim leaves localJoined and the listeners untouched.
                if (!attempts.claimReady(attempt)) return@launch
                localJoined = true
                // The initial deadline is cancelled once joined, so it cannot fail a call that
                // already succeeded.
                initialDeadlineJob?.cancel()
                initialDeadlineJob = null
                initialRetry?.close()
                attempts.sdkRecovery(attempt, false)
                startFastNetworkMonitoring(activeRoom, requestGeneration)

                diagnostic("audio_ready", attempt, SystemClock.elapsedRealtime() - connectStartedAt)
                completePendingMicrophone()
                syncRemoteParticipants(activeRoom)
                finishRecoveryBudget()
                listener?.onReconnectStateChanged(false, 3, 0, currentRoom)
                if (isRecovery) {

                    recoveryAttempts = 0
                    listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                } else {
                    listener?.onJoinRoomSuccess(currentRoom, currentIdentity)
                    pendingCallback?.onSuccess(credentials.token)
                    // The callback is cleared so success is delivered at most once.
                    pendingCallback = null
                }
                syncVideoTracks(activeRoom)
                // A camera request made while the join was in progress is applied once the room is
                // ready.
                if (cameraEnabled) setCameraEnabled(true)
            } catch (error: Throwable) {
                // Errors the policy does not count as operational propagate unchanged and skip the
                // failure reporting and retry below.
                if (!CallFailurePolicy.operational(error)) throw error
                // A failure from a superseded attempt or room is dropped without reporting or
                // retrying.
                if (!current(attempt, activeRoom)) return@launch
                diagnostic("connect_failed", attempt, SystemClock.elapsedRealtime() - connectStartedAt)
                val audioNotReady = error as? AudioNotReady
                // An AudioNotReady error supplies its own code. Otherwise the code depends on
                // whether the microphone phase had begun.
                val code = audioNotReady?.code ?: if (phase == "microphone")
                    "local_audio_publish_failed" else "rtc_join_failed"

                val diagnosticStage = when {

                    code == "remote_audio_subscribe_failed" -> "subscription"

                    phase == "heartbeat" -> "rtc_join"

                    else -> phase

                }
                reportAnomaly(
                    code,
                    "connect_or_audio_failed",
                    diagnosticStage,

                    when {
                        isConnectionTimeout(error) -> "deadline"
                        audioNotReady != null -> "track_failed"

                        else -> "unknown"
                    }, SystemClock.elapsedRealtime() - phaseStartedAt,

                    error
                )
                val detail = when {
                    isConnectionTimeout(error) -> BaseApp.inst().getString(R.string.voice_connection_timeout)
                    audioNotReady != null -> BaseApp.inst().getString(R.string.voice_connection_failed)
                    else -> error.message?.takeIf { it.isNotBlank() }
                        ?: BaseApp.inst().getString(R.string.voice_connection_failed)
                }

                L.e(
                    TAG,
                    "join failed room=$currentRoom, stage=$phase, stageElapsedMs=${SystemClock.elapsedRealtime() - phaseStartedAt}, connectElapsedMs=${SystemClock.elapsedRealtime() - connectStartedAt}, cause=${error.javaClass.simpleName}, error=$detail"
                )
                if (isRecovery) scheduleManualRecovery(
                    attempt,
                    "connect_failed",
                    InitialCallFailure.recoverable(error)
                ) else retryInitialJoin(
                    attempt,
                    -2,
                    detail,
                    phase == "rtc_join" && InitialCallFailure.recoverable(error)
                )
            }
        }
        connectJob?.start()
    }

    private companion object {
        const val TAG = "LiveKitVoiceController"
        const val INITIAL_CALL_CONNECTION_TIMEOUT_MS = 30_000L

        private const val CALL_AUDIO_PUBLISH_TIMEOUT_MS = 8_000L
    }

}
