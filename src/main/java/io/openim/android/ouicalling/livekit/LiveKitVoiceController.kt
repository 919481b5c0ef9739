/*
 * Drives a one-to-one voice and video call in a LiveKit room, from invitation to teardown.
 * joinVoiceRoom resolves the peer and fetches a token for connect. connect creates the room,
 * collects its events and runs a connect job that publishes the microphone and marks the call
 * joined. Failures before joining go through retryInitialJoin and a server status check, and
 * losses afterwards go through scheduleManualRecovery under a 45 s budget. Each asynchronous
 * result is checked against the generation counter, the current attempt and the room object, so
 * stale callbacks do nothing. releaseInternal tears everything down and cancels the coroutine
 * scope.
 */
package io.openim.android.ouicalling.livekit

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackException
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.ClientDiagnostics
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.net.AppDns
import io.openim.android.ouicore.net.AppEndpoints
import io.openim.android.ouicore.utils.L
import io.openim.android.sdk.models.SignalingInfo
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import livekit.org.webrtc.RtpParameters
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wait between checks of whether a 480p camera capture can move back up to an HD mode;
 * scheduleCameraRecovery polls at this pace.
 */
private const val HD_RECOVERY_POLL_MS = 3_000L

/**
 * Runs a one-to-one LiveKit call: it fetches a token, connects, and tracks the network, phone
 * calls, audio routes and peer heartbeats, reporting to an optional listener.
 *
 * Owns the LiveKit room connection of a voice call.
 */
class LiveKitVoiceController(
    context: Context,
    private val listener: Listener?,
) {
    /**
     * Every method has an empty default body, so an implementation overrides only the events it
     * needs. In the interruption, quality and connectivity callbacks, local is true for this
     * device and false for the expected peer.
     */
    interface Listener {
        fun onJoinRoomSuccess(room: String, identity: String) {}
        fun onRejoinRoomSuccess(room: String, identity: String) {}
        /**
         * state is one of the SYSTEM_CALL_* values, for the local phone or for the peer's phone as
         * read from its data messages.
         */
        fun onSystemCallInterruptionChanged(local: Boolean, state: Int, room: String) {}
        /**
         * reconnecting is true while a recovery runs. state is STATE_RECONNECTING,
         * STATE_CONNECTED, or 0 for the SDK reconnect events seen by connect's collector. reason
         * is -3 for a manual recovery and 0 otherwise.
         */
        fun onReconnectStateChanged(reconnecting: Boolean, state: Int, reason: Int, room: String) {}
        fun onRemoteParticipantJoined(identity: String) {}
        fun onRemoteParticipantOffline(identity: String, reason: Int) {}
        fun onRemoteSnapshot(present: Boolean) {}
        fun onLocalCameraStateChanged(enabled: Boolean, frontFacing: Boolean) {}
        fun onRemoteCameraStateChanged(enabled: Boolean) {}
        fun onRemoteMediaReady() {}
        fun onAudioLevelChanged(level: Float) {}
        /**
         * quality is one of the NETWORK_QUALITY_* constants, reported for this device or for the
         * expected peer only.
         */
        fun onConnectionQualityChanged(local: Boolean, quality: Int, room: String) {}
        fun onFastConnectivityChanged(local: Boolean, connected: Boolean, room: String) {}
        fun onEngineError(code: Int, error: String) {}
        fun onMicrophoneRestoreRequiresUserAction() {}
        fun onInitialCallEnded(room: String) {}
        fun onLocalSessionRetired(room: String) {}
        fun onSystemCallSignalPublished(published: Boolean, state: Int, room: String) {}
    }

    /**
     * onSuccess gets the LiveKit token only after the first connect has also published audio and
     * claimed readiness. onError gets -1 for unusable invitation data, -2 for a connect failure or
     * the initial deadline, -3 for an unexpected disconnect before joining, or a code from the
     * token client.
     */
    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    /**
     * onSuccess reports the microphone state that was applied; onError carries a user-facing
     * message.
     */
    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(error: String)
    }

    /**
     * UNKNOWN stands for no room or an unrecognised device, and availableAudioRoutes filters it
     * out.
     */
    enum class AudioRoute {
        SPEAKER,
        BLUETOOTH,
        WIRED_HEADSET,
        EARPIECE,
        UNKNOWN
    }

    /**
     * The code becomes the anomaly code reported when the connect fails.
     * The code doubles as the exception message.
     */
    private class AudioNotReady(val code: String) : IllegalStateException(code)

    internal val appContext = context.applicationContext
    /**
     * tokenClient serves join and recovery tokens. renewalClient is pinned to the route of the
     * current credentials and only feeds configuration renewals to PlatformRtcSession, so
     * cancelling one leaves the other alone.
     */
    internal val tokenClient = LiveKitTokenClient()
    private val renewalClient = LiveKitTokenClient()
    /**
     * Asks the server whether the call still stands before an initial join is retried.
     */
    private val statusClient = CallSessionStatusClient()
    private var rtcSession: PlatformRtcSession? = null
    /**
     * Login tokens captured at join; current() ends the call once the signed-in certificate no
     * longer matches them.
     */
    private var callAuth = ""
    private var callChatAuth = ""
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    /**
     * Id of the newest status query; answers that carry any other id are ignored.
     */
    private var latestStatusQuery = ""
    /**
     * Bumped by each join, release and failed initial join. Coroutines and callbacks compare the
     * value they started with against it to drop work from an older call.
     */
    internal val generation = AtomicInteger(0)
    /**
     * Decides which attempt is current, connecting, ready or recovering; current() consults it on
     * every asynchronous step.
     */
    private val attempts = CallAttemptGate()
    internal var currentAttempt: CallAttemptGate.Attempt? = null
    /**
     * Set by releaseInternal and cleared only in joinVoiceRoom, so current() is false during and
     * after teardown.
     */
    internal var closing = false
    /**
     * Set when the controller is released or retired by a duplicate identity; joinVoiceRoom then
     * returns at once.
     */
    private var retired = false
    /**
     * Replaced on each join because releaseInternal cancels the old scope.
     */
    private var scope = newScope()
    private var eventJob: Job? = null
    private var localQaJob: Job? = null
    private var evidenceSampleJob: Job? = null
    private var connectJob: Job? = null
    private var initialDeadlineJob: Job? = null
    private var recoveryJob: Job? = null
    private var recoveryDeadlineJob: Job? = null
    private var cameraRecoveryJob: Job? = null
    private var microphoneChangeJob: Job? = null
    /**
     * Last known local microphone publication. It is kept across recovery, so its muted flag tells
     * whether the microphone was live and must be republished.
     */
    private var microphonePublication: LocalTrackPublication? = null
    /**
     * Serialises applyDesiredMicrophone so two microphone changes never run against the
     * participant at once.
     */
    private val microphoneMutex = Mutex()
    /**
     * The first lambda forwards audio levels to the listener; the other three only log.
     */
    private val audioVisualizer = CallAudioLevelVisualizer(
        { level: Float -> listener?.onAudioLevelChanged(level) },
        { isLocal -> L.i(TAG, isLocal.toString()) },
        { boundTracks -> L.i(TAG, boundTracks.toString()) },
        { isLocal -> L.i(TAG, isLocal.toString()) },
    )
    /**
     * Held from join to release and closed in releaseInternal, alongside clearing the token
     * clients' routes.
     */
    private var routeLease: AppEndpoints.CallLease? = null

    internal var room: Room? = null
    internal var currentRoom = ""
    private var currentIdentity = ""
    /**
     * Only a participant with this identity counts as the peer for media, heartbeats, data
     * messages and quality.
     */
    private var expectedPeerIdentity = ""
    private var localVideoTrack: LocalVideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null
    /**
     * Mode of the published camera capture, or null when none. A height of 480 keeps the HD
     * recovery loop alive.
     */
    private var captureMode: CallVideoMode? = null
    internal var speakerEnabled = true
    internal var microphoneEnabled = true
    private var cameraEnabled = false
    /**
     * Flipped by switchCamera; renderers mirror the local view only for FRONT.
     */
    var cameraPosition: CameraPosition = CameraPosition.FRONT
        private set
    /**
     * Incremented by every camera operation, room disposal and release. An operation whose number
     * is no longer the latest stops at its next check.
     */
    private val cameraOperationGeneration = AtomicInteger(0)
    private val cameraOperationMutex = Mutex()
    /** 当前通话空间内的远端身份，用在线通知驱动 UI。 */
    private val remoteIdentities = linkedSetOf<String>()
    /**
     * Starts 10 s in the past, so the first poor or lost quality diagnostic is not held back by
     * the 10 s cooldown.
     */
    private var lastQualityDiagnosticAtMs = -10_000L
    /**
     * Counts manual recoveries since the last success; it indexes MANUAL_RECOVERY_DELAYS_MS and
     * caps non-transport retries.
     */
    internal var recoveryAttempts = 0
    /**
     * True once the first connect got the transport up for the current room. An unexpected
     * disconnect before joining is retried only while it is still false.
     */
    internal var initialTransportConnected = false
    /**
     * True from the point the connect job or a manual recovery claims readiness until release;
     * many paths act differently before it.
     */
    internal var localJoined = false
    private var localConnectivityLost = false
    private var localNetworkLossJob: Job? = null
    /**
     * Heartbeat watch: time of the last valid peer heartbeat, whether the peer counts as lost, how
     * many timely heartbeats came since the loss, and whether any heartbeat was ever seen.
     */
    private var lastRemoteHeartbeatAtMs = 0L
    private var remoteHeartbeatLost = false
    private var remoteHeartbeatRecoveryCount = 0
    private var remoteHeartbeatObserved = false
    private var heartbeatJob: Job? = null
    private var systemCallRecoveryJob: Job? = null
    /**
     * Local phone-call state as a SYSTEM_CALL_* value; anything but idle makes microphoneExpected
     * false.
     */
    internal var systemCallState = SYSTEM_CALL_IDLE
    private var remoteSystemCallState = SYSTEM_CALL_IDLE
    /**
     * Route chosen through selectAudioRoute; null lets speakerEnabled decide.
     */
    private var preferredAudioRoute: AudioRoute? = null
    private var networkCallbackRegistered = false
    private var phoneStateReceiverRegistered = false
    /**
     * True while recovery found the microphone live but unpublished. Microphone changes wait until
     * TrackPublished or TrackPublicationFailed clears it.
     */
    private var awaitingMicrophoneRepublish = false

    /**
     * pendingCallback answers the join once; pendingJoinToken keeps the last token handed to
     * connect.
     */
    private var pendingCallback: JoinCallback? = null
    private var pendingJoinToken: String? = null
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    /**
     * Marks a microphone state chosen by the user that still has to reach the published track.
     */
    private var pendingMicrophoneIntent = false
    /**
     * Retry policy for the first join; it owns the deadline budget and is closed once the call
     * joins.
     */
    private var initialRetry: InitialCallRetry? = null
    /**
     * Lets joinVoiceRoom get past validation once per controller; this class never resets it.
     */
    private var joinRequested = false
    /**
     * These limit a diagnostic to one report per monitoring period; stopFastNetworkMonitoring
     * clears them.
     */
    private var heartbeatInvalidReported = false
    private var heartbeatSendFailureReported = false

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // Re-checks local connectivity whenever the default network changes.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Hops onto the main-thread scope, so connectivity state is only touched there.
            scope.launch { scheduleLocalConnectivityCheck() }
        }

        override fun onLost(network: Network) {
            scope.launch { scheduleLocalConnectivityCheck() }
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            scope.launch { scheduleLocalConnectivityCheck() }
        }
    }
    // Maps the telephony broadcast to a CALL_STATE_* value.
    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other actions, and an unrecognised state extra, are ignored.
            if (intent?.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
            val nextState = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_RINGING -> SYSTEM_CALL_RINGING
                TelephonyManager.EXTRA_STATE_OFFHOOK -> SYSTEM_CALL_ACTIVE
                TelephonyManager.EXTRA_STATE_IDLE -> SYSTEM_CALL_IDLE
                else -> return
            }
            handleSystemCallState(nextState)
        }
    }
    // Re-applies the preferred audio route whenever the set of audio devices changes.
    /**
     * The device list is ignored; any device change reapplies the preferred route and, if a room
     * exists, refreshes voice processing for the current generation.
     * Re-applies the route on every device list change, so a newly attached headset or lost
     * Bluetooth link re-targets output.
     */
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, selectedDevice ->
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * Session id of the local participant, or an empty string when there is no room.
     */
    fun localParticipantSession(): String =
        room?.localParticipant?.sid?.value.orEmpty()

    fun evidenceEvent(step: String, source: String, reason: String) {
        callEvidence?.event(step, source, reason, null)
    }

    /**
     * Opens a capture only when none is held, so later calls keep the first one.
     */
    fun beginEvidence(room: String) {
        if (callEvidence == null) {
            callEvidence = TemporaryCallDiagnostics.begin(room)
        }
    }

    fun joinVoiceRoom(
        signalingInfo: SignalingInfo?,
        callback: JoinCallback,
    ) {
        // A released controller, or one that already began a join, ignores further joins.
        if (retired || joinRequested) return
        val invitation = signalingInfo?.invitation
        val roomName = invitation?.roomID.orEmpty().trim()
        val localUserId = BaseApp.inst().loginCertificate?.userID.orEmpty().trim()
        var peerUserId = invitation?.inviterUserID.orEmpty().trim()
        // When the local user is the inviter, the peer is the first other non-blank invitee.
        if (peerUserId == localUserId) {
            // Example: inviter A with invitees [A, B] and local user A gives peer B, while local
            // user B keeps peer A.
            peerUserId = invitation?.inviteeUserIDList
                ?.firstOrNull { !it.isNullOrBlank() && it != localUserId }
                .orEmpty()
                .trim()
        }
        // A missing room, login or peer fails at once with code -1, before any state is touched.
        if (roomName.isEmpty() || localUserId.isEmpty() || peerUserId.isEmpty()) {
            callback.onError(-1, BaseApp.inst().getString(R.string.voice_token_fetch_failed))
            return
        }
        joinRequested = true
        // Tears down leftovers but keeps the evidence capture, then starts a new scope and
        // generation. releaseInternal sets closing, so it is cleared again right after.
        releaseInternal(finishEvidence = false)
        scope = newScope()
        // Token replies are matched to this generation and to the attempt below; a later join or
        // release moves the generation on.
        val requestGeneration = generation.incrementAndGet()
        closing = false
        routeLease = AppEndpoints.holdCallRoute()
        currentRoom = roomName
        beginEvidence(roomName)
        currentIdentity = localUserId
        expectedPeerIdentity = peerUserId
        callAuth = BaseApp.inst().loginCertificate?.imToken.orEmpty()
        callChatAuth = BaseApp.inst().loginCertificate?.chatToken.orEmpty()
        // The retry policy starts its clock here. The second argument tells it whether the local
        // user sent the invitation.
        initialRetry = InitialCallRetry(
            { SystemClock.elapsedRealtime() },
            invitation?.inviterUserID == localUserId,
        )
        armInitialDeadline()
        // Opens a fresh attempt in the gate; current(attempt) guards each later step against it.
        val attempt = attempts.begin()
        currentAttempt = attempt
        diagnostic("token_start", attempt)
        recoveryAttempts = 0
        pendingCallback = callback
        val tokenStartedAt = android.os.SystemClock.elapsedRealtime()
        L.i(TAG, "join start room=$roomName, identity=$localUserId")
        // onSuccess and onError check both attempt and generation, while onFailure checks the
        // attempt only. A failure whose cause InitialCallFailure judges recoverable may lead to a
        // retry instead of an error.
        tokenClient.request(
            roomName,
            localUserId,
            object : LiveKitTokenClient.Callback {
                override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
                    if (!current(attempt) || requestGeneration != generation.get()) return
                    diagnostic("token_ready", attempt)
                    connect(requestGeneration, attempt, credentials, isRecovery = false)
                }

                override fun onError(code: Int, error: String) {
                    if (!current(attempt) || requestGeneration != generation.get()) return
                    diagnostic("token_failed", attempt)
                    reportAnomaly(
                        "rtc_join_failed",
                        "token_request_failed",
                        "rtc_token",
                        elapsedMs = android.os.SystemClock.elapsedRealtime() - tokenStartedAt,
                    )
                    failInitialJoin(code, error)
                }

                override fun onFailure(code: Int, error: String, cause: Throwable) {
                    if (!current(attempt)) return
                    reportAnomaly(
                        "rtc_join_failed",
                        "token_request_failed",
                        "rtc_token",
                        elapsedMs = android.os.SystemClock.elapsedRealtime() - tokenStartedAt,
                        error = cause,
                    )
                    retryInitialJoin(
                        attempt,
                        code,
                        error,
                        recoverable = InitialCallFailure.recoverable(cause),
                    )
                }
            },
        )
    }

    /**
     * Restarts the single deadline timer with whatever time the retry policy has left; without a
     * policy the delay is 0. When it fires on a call that is neither joined nor closing, the join
     * fails with -2 and the timeout message.
     */
    private fun armInitialDeadline() {
        initialDeadlineJob?.cancel()
        initialDeadlineJob = scope.launch {
            delay(initialRetry?.remainingMs ?: 0L)
            if (!closing && !localJoined) {
                currentAttempt?.let {
                    diagnostic("initial_deadline", it, initialRetry?.elapsedMs ?: -1L)
                }
                failInitialJoin(
                    -2,
                    BaseApp.inst().getString(R.string.voice_connection_timeout),
                )
            }
        }
    }

    /**
     * Gives the first join another try when the failure was recoverable and the policy grants one;
     * otherwise the original code and message fail the join. The old attempt is replaced, its
     * token request cancelled and its room disposed, keeping the camera state. The server is then
     * asked whether the call still stands before a new token is requested after
     * useStandbyAfterFailure.
     */
    private fun retryInitialJoin(
        previous: CallAttemptGate.Attempt,
        previousCode: Int,
        previousError: String,
        recoverable: Boolean,
    ) {
        if (!current(previous) || localJoined) return
        val policy = initialRetry
        if (!recoverable || policy == null || !policy.claimRetry()) {
            failInitialJoin(previousCode, previousError); return
        }
        // The gate is told recovery is not running, then the old attempt is swapped out so its
        // late callbacks become stale.
        attempts.sdkRecovery(previous, false)
        // A null replacement means the gate refused the swap, so nothing more happens.
        val attempt = attempts.replace(previous) ?: return
        currentAttempt = attempt
        tokenClient.cancel()
        disposeActiveRoom(preserveMediaIntent = true)
        confirmInitialRetry(attempt, previousCode, previousError) {
            diagnostic("initial_retry", attempt)
            tokenClient.useStandbyAfterFailure()
            tokenClient.request(currentRoom, currentIdentity, retryInitialJoinCallback(attempt, previousCode, previousError))
        }
    }

    /**
     * Queries call status with a fresh UUID and the policy's remaining time; the policy's verdict
     * on the snapshot picks the next step. RETRY re-arms the deadline and continues, ENDED
     * releases and reports the call as ended, DENIED fails with the earlier error, and other
     * verdicts do nothing here. An unavailable status also fails the join.
     */
    private fun confirmInitialRetry(
        attempt: CallAttemptGate.Attempt,
        previousCode: Int,
        previousError: String,
        continueRetry: () -> Unit,
    ) {
        if (!current(attempt) || localJoined) return
        val policy = initialRetry ?: return
        val requestId = UUID.randomUUID().toString().also { latestStatusQuery = it }
        val startedAt = SystemClock.elapsedRealtime()
        statusClient.request(currentRoom, requestId, callChatAuth, policy.remainingMs,
            object : CallSessionStatusClient.Callback {
                override fun onSnapshot(value: java.util.HashMap<*, *>) {
                    // Ignore answers for stale attempts or superseded status queries.
                    if (!current(attempt) || requestId != latestStatusQuery) return
                    when (policy.evaluate(value, currentRoom, requestId, startedAt)) {
                        InitialCallRetry.Decision.RETRY -> { armInitialDeadline(); if (current(attempt)) continueRetry() }
                        // The room id is read before release clears currentRoom.
                        InitialCallRetry.Decision.ENDED -> { val roomId = currentRoom; release(); listener?.onInitialCallEnded(roomId) }
                        InitialCallRetry.Decision.DENIED -> failInitialJoin(previousCode, previousError)
                        else -> Unit
                    }
                }

                override fun onUnavailable() {
                    if (current(attempt) && requestId == latestStatusQuery) {
                        failInitialJoin(previousCode, previousError)
                    }
                }
            })
    }

    /**
     * Outside a current attempt, or while another change runs, the caller gets the reconnecting
     * message. While a joined call recovers or awaits a republish, muting is applied at once by
     * disabling the existing track, but unmuting is refused. Before joining, the wish and callback
     * are stored and answered by connect. Otherwise the change runs with an 8 s limit, and a
     * failure restores the previous state and pushes it to the published track.
     */
    fun setMicrophoneEnabled(enabled: Boolean, callback: MicrophoneActionCallback? = null) {
        val activeRoom = room
        val attempt = currentAttempt
        if (attempt == null || !current(attempt)) {
            callback?.onError(BaseApp.inst().getString(R.string.voice_reconnecting)); return
        }
        if (microphoneChangeJob?.isActive == true || pendingMicrophoneCallback != null) {
            callback?.onError(BaseApp.inst().getString(R.string.voice_reconnecting)); return
        }
        if ((attempts.recovering(attempt) || awaitingMicrophoneRepublish) && localJoined) {
            if (enabled) {
                callback?.onError(BaseApp.inst().getString(R.string.voice_reconnecting))
            } else {
                microphoneEnabled = false
                pendingMicrophoneIntent = true
                silenceExistingMicrophone(activeRoom)
                callback?.onSuccess(false)
            }
            return
        }
        // Not joined yet: completePendingMicrophone in connect answers the stored callback with
        // the final state.
        if (activeRoom == null || !localJoined) {
            microphoneEnabled = enabled
            pendingMicrophoneIntent = true
            pendingMicrophoneCallback = callback
            return
        }
        // previous lets a failed change put back the state the user had.
        val previous = microphoneEnabled
        microphoneEnabled = enabled
        // Muting takes the local track off the level meter at once instead of after the SDK call.
        if (!enabled) syncAudioVisualization()
        val requestGeneration = generation.get()
        microphoneChangeJob = scope.launch {
            try {
                withTimeout(8_000) { applyDesiredMicrophone(activeRoom, attempt) }
                if (!current(attempt, activeRoom)) return@launch
                refreshVoiceProcessing(activeRoom, requestGeneration)
                callback?.onSuccess(enabled)
            } catch (e: Throwable) {
                if (current(attempt, activeRoom)) {
                    microphoneEnabled = previous
                    pendingMicrophoneIntent = true
                    if (!microphoneExpected()) silenceExistingMicrophone(activeRoom)
                    applyPendingMicrophoneToPublishedTrack()
                }
                // Errors that CallFailurePolicy.operational rejects are rethrown after the caller
                // is told. Operational ones are reported as a publish anomaly while the attempt is
                // still current.
                if (!CallFailurePolicy.operational(e)) {
                    callback?.onError(BaseApp.inst().getString(R.string.voice_reconnecting))
                    throw e
                }
                if (!current(attempt, activeRoom)) return@launch
                reportAnomaly("local_audio_publish_failed", "microphone_change_failed")
                callback?.onError(BaseApp.inst().getString(R.string.voice_connection_failed))
            }
        }
    }

    /**
     * Clearing the preferred route lets applyAudioRoute pick purely by the speaker flag.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        preferredAudioRoute = null
        speakerEnabled = enabled
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * Attaching the same pair again does nothing. A different pair releases the old renderers
     * first; the new ones are initialised on the current room, if any, and bound to the active
     * tracks.
     */
    fun attachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer,
    ) {
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) return
        detachVideoRenderers()
        localVideoRenderer = localRenderer
        remoteVideoRenderer = remoteRenderer
        room?.let(::initializeVideoRenderers)
        syncVideoRenderers()
    }

    /**
     * Each step runs inside runCatching, so one failing renderer does not stop the other from
     * being released.
     */
    fun detachVideoRenderers() {
        localVideoRenderer?.let { renderer ->
            runCatching { localVideoTrack?.removeRenderer(renderer) }
            runCatching { renderer.release() }
        }
        remoteVideoRenderer?.let { renderer ->
            runCatching { remoteVideoTrack?.removeRenderer(renderer) }
            runCatching { renderer.release() }
        }
        localVideoRenderer = null
        remoteVideoRenderer = null
    }

    /**
     * Detaches only when both renderers are the attached ones, so a screen dropping stale views
     * cannot detach a newer screen's renderers.
     */
    fun detachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer,
    ) {
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) {
            detachVideoRenderers()
        }
    }

    fun refreshVideoRenderers() {
        val activeRoom = room ?: return
        if (localVideoRenderer == null && remoteVideoRenderer == null) return
        initializeVideoRenderers(activeRoom)
        syncVideoRenderers()
        L.i(TAG, "video renderers refreshed room=$currentRoom")
    }

    /**
     * Refused without a joined room. Any HD recovery loop stops and the operation gets a new
     * number. Under cameraOperationMutex it is checked for staleness before and after the camera
     * call, since either can be overtaken while suspended. If enabling published no track, the
     * camera is reported off with the unavailable message; an exception also turns it off and
     * passes its message on.
     */
    fun setCameraEnabled(enabled: Boolean, callback: CameraActionCallback? = null) {
        val activeRoom = room
        if (activeRoom == null || !localJoined || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }

        // The HD recovery loop would otherwise swap the camera track underneath this operation.
        cameraRecoveryJob?.cancel()
        cameraRecoveryJob = null
        val operationId = cameraOperationGeneration.incrementAndGet()
        scope.launch {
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
                    if (operationId != cameraOperationGeneration.get() ||
                        activeRoom !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    // enableCamera returns false when no capture mode could be published.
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
                    L.i(TAG, "camera enabled=$cameraEnabled, position=$cameraPosition, room=$currentRoom")
                } catch (error: Throwable) {
                    // Only the operation number is checked here, so a failure after the room
                    // changed still resets the camera flag.
                    if (operationId != cameraOperationGeneration.get()) {
                        return@withLock
                    }
                    cameraEnabled = false
                    updateLocalVideoTrack(null)
                    listener?.onLocalCameraStateChanged(
                        cameraEnabled,
                        cameraPosition == CameraPosition.FRONT,
                    )
                    val message = error.message?.takeIf { it.isNotBlank() } ?: cameraUnavailableMessage()
                    L.e(TAG, "set camera failed room=$currentRoom, error=$message")
                    callback?.onError(message)
                }
            }
        }
    }

    /**
     * Switching replaces the track: the current one is unpublished and disposed, the position
     * flipped and a new capture published through enableCamera. The flipped position stays even if
     * publishing fails, and the camera is then reported off.
     */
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
        // Without a room the switch is dropped with no callback.
        val owner = room ?: return
        cameraRecoveryJob?.cancel()
        cameraRecoveryJob = null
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
                    // stopOnUnpublish ends the capture along with the unpublish, so the new
                    // position needs a fresh publication.
                    owner.localParticipant.unpublishTrack(track, stopOnUnpublish = true)
                    track.dispose()
                    captureMode = null
                    cameraPosition = nextPosition
                    val enabled = enableCamera(owner, operationGeneration)
                    if (operationGeneration != cameraOperationGeneration.get() ||
                        owner !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    cameraEnabled = enabled
                    updateLocalVideoTrack(owner.takeIf { enabled })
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

    /**
     * When the flag already says off, the participant is still asked, since the SDK camera may be
     * on. The flag is cleared at once instead of when the async operation finishes.
     */
    fun disableCameraForBackground() {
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
        return when (room?.audioSwitchHandler?.selectedAudioDevice) {
            is AudioDevice.Speakerphone -> AudioRoute.SPEAKER
            is AudioDevice.BluetoothHeadset -> AudioRoute.BLUETOOTH
            is AudioDevice.WiredHeadset -> AudioRoute.WIRED_HEADSET
            is AudioDevice.Earpiece -> AudioRoute.EARPIECE
            else -> AudioRoute.UNKNOWN
        }
    }

    /**
     * Marks the controller retired and bumps the generation before teardown, so in-flight
     * callbacks see a stale generation and joinVoiceRoom refuses to run again.
     */
    fun release() {
        retired = true
        generation.incrementAndGet()
        releaseInternal()
    }

    /**
     * Builds and joins one LiveKit room for an attempt, on the first join or a recovery. The gate
     * must let this attempt connect; the room is created with an OkHttp client using AppDns and
     * stored as room before anything compares against it. A PlatformRtcSession handles connecting
     * and configuration renewal, the event collector routes room events, and the connect job
     * drives the join to readiness.
     */
    internal fun connect(
        requestGeneration: Int,
        attempt: CallAttemptGate.Attempt,
        credentials: LiveKitTokenClient.Credentials,
        isRecovery: Boolean,
    ) {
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
            val message = e.message?.takeIf { it.isNotBlank() }
                ?: BaseApp.inst().getString(R.string.voice_connection_failed)
            L.e(TAG, "create room failed room=$currentRoom, error=$message")
            // A failed creation during recovery schedules another manual recovery; on the first
            // join it fails with -2 and the exception message.
            if (isRecovery) scheduleManualRecovery(attempt, "room_creation_failed") else
                failInitialJoin(-2, message)
            return
        }.also { room = it }
        localTrace("room_created", attempt, activeRoom)
        if (CallLocalTrace.enabled()) {
            val trace = currentRoom
            // Samples media stats every five seconds while this attempt still owns the room.
            localQaJob = scope.launch {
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
        // Audio and video defaults are set before the connect job publishes, since they apply to
        // tracks created afterwards.
        configureAudioDefaults(activeRoom)

        configureVideoDefaults(activeRoom)
        initializeVideoRenderers(activeRoom)
        // The listener reapplies the route whenever audio devices change for this room;
        // disposeActiveRoom removes it.
        activeRoom.audioSwitchHandler?.registerAudioDeviceChangeListener(audioDeviceListener)
        // Events from a room that is no longer current are skipped. Track subscribe and mute
        // events sync video before the shared handler. Reconnecting and Reconnected are handled
        // here and never reach handleRoomEvent; its branches for them serve rooms wired by
        // wireAttemptLoss.
        eventJob = scope.launch {
            activeRoom.events.events.collect { event ->
                if (!current(attempt, activeRoom)) return@collect
                when (event) {
                    is RoomEvent.TrackSubscribed, is RoomEvent.TrackMuted, is RoomEvent.TrackUnmuted -> {
                        syncVideoTracks(activeRoom)
                        handleRoomEvent(event, attempt)
                    }

                    is RoomEvent.Disconnected -> {
                        L.w(TAG, "room disconnected reason=${event.error?.message}")
                        handleDisconnected(event, attempt)
                    }
                    is RoomEvent.Reconnecting -> {
                        attempts.sdkRecovery(attempt, true)
                        listener?.onReconnectStateChanged(true, 0, 0, currentRoom)
                    }
                    is RoomEvent.Reconnected -> {
                        attempts.sdkRecovery(attempt, false)
                        recoveryAttempts = 0
                        applyAudioRoute()
                        syncVideoTracks(activeRoom)
                        listener?.onReconnectStateChanged(false, 0, 0, currentRoom)
                        listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                        startEvidenceSamples(attempt, activeRoom)
                        startFastNetworkMonitoring(activeRoom, requestGeneration)
                    }
                    else -> handleRoomEvent(event, attempt)
                }
            }
        }

        // Created lazily and then started, so connectJob already holds this job when its body
        // begins; on Main.immediate the body could otherwise run inside launch before the
        // assignment.
        connectJob = scope.launch(start = CoroutineStart.LAZY) {
            // phase names the step a failure is blamed on: rtc_join until the transport connects,
            // then microphone.
            var phase = "rtc_join"

            var phaseStartedAt = SystemClock.elapsedRealtime()
            val connectStartedAt = phaseStartedAt
            try {
                callEvidence?.event("connect_start", "app", null, null)

                diagnostic("connect_start", attempt)
                // The DNS lookup runs on the IO dispatcher and its result is ignored.
                credentials.rtcConfig?.host?.let { host ->
                    withContext(Dispatchers.IO) { probeHost(host) }
                }
                if (!current(attempt, activeRoom)) return@launch

                // A recovery, or credentials without fallback entry hosts, get the full 30 s;
                // otherwise the retry policy's connection budget caps the limit. A budget of 12 s
                // gives a 12 s limit, while one of 40 s still gives 30 s.
                val connectTimeout = if (isRecovery) INITIAL_CALL_CONNECTION_TIMEOUT_MS else
                    if (credentials.rtcConfig?.fallbackEntryHosts.isNullOrEmpty()) INITIAL_CALL_CONNECTION_TIMEOUT_MS else minOf(
                        INITIAL_CALL_CONNECTION_TIMEOUT_MS,

                        initialRetry?.connectionBudgetMs(true) ?: INITIAL_CALL_CONNECTION_TIMEOUT_MS

                    )

                withTimeout(connectTimeout) {
                    session.connect(activeRoom, credentials.serverUrl, credentials.token)
                }

                if (!current(attempt, activeRoom)) return@launch
                session.start()
                initialTransportConnected = true
                callEvidence?.evidence?.participant(activeRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                startEvidenceSamples(attempt, activeRoom)
                diagnostic("transport_connected", attempt, SystemClock.elapsedRealtime() - connectStartedAt)
                // The phone receiver is registered only once the transport is up, so a phone call
                // in progress silences a microphone that is about to publish.
                registerPhoneStateReceiver()
                phase = "microphone"
                phaseStartedAt = SystemClock.elapsedRealtime()
                // The microphone is published only when wanted and no phone call is active. A
                // recovery bounds it by 8 s, while the first join relies on the initial deadline.
                if (microphoneExpected()) {
                    if (isRecovery) withTimeout(CALL_AUDIO_PUBLISH_TIMEOUT_MS) {
                        applyDesiredMicrophone(activeRoom, attempt)
                    } else applyDesiredMicrophone(activeRoom, attempt)
                }
                if (!current(attempt, activeRoom)) return@launch
                applyAudioRoute()
                refreshVoiceProcessing(activeRoom, requestGeneration)
                if (!current(attempt, activeRoom)) return@launch
                // claimReady lets only one path mark this attempt ready.
                if (!attempts.claimReady(attempt)) return@launch
                // From here the call counts as joined: the initial deadline and retry policy are
                // retired and network and heartbeat monitoring start.
                localJoined = true
                initialDeadlineJob?.cancel()
                initialDeadlineJob = null
                initialRetry?.close()
                attempts.sdkRecovery(attempt, false)
                startFastNetworkMonitoring(activeRoom, requestGeneration)

                diagnostic("audio_ready", attempt, SystemClock.elapsedRealtime() - connectStartedAt)
                completePendingMicrophone()
                syncRemoteParticipants(activeRoom)
                finishRecoveryBudget()
                listener?.onReconnectStateChanged(false, STATE_CONNECTED, 0, currentRoom)
                if (isRecovery) {

                    recoveryAttempts = 0
                    listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                } else {
                    listener?.onJoinRoomSuccess(currentRoom, currentIdentity)
                    pendingCallback?.onSuccess(credentials.token)
                    pendingCallback = null
                }
                syncVideoTracks(activeRoom)
                // A camera that was on before a recovery is published again on the new room.
                if (cameraEnabled) setCameraEnabled(true)
            } catch (error: Throwable) {
                // Errors that CallFailurePolicy.operational rejects, such as cancellation it does
                // not class as operational, propagate instead of being reported.
                if (!CallFailurePolicy.operational(error)) throw error
                if (!current(attempt, activeRoom)) return@launch
                diagnostic("connect_failed", attempt, SystemClock.elapsedRealtime() - connectStartedAt)
                // An AudioNotReady carries its own code; otherwise the phase decides, so a failure
                // in the microphone phase reports local_audio_publish_failed.
                val audioNotReady = error as? AudioNotReady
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
                // A recovery reschedules, and a recoverable error skips the attempt cap. A first
                // join retries only for recoverable failures during rtc_join, so a microphone
                // failure ends the join.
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

    // Incoming room events and disconnects: these update media state, recovery and the call
    // evidence log.

    // Walks the cause chain looking for a connect timeout.
    internal fun isConnectionTimeout(error: Throwable?): Boolean {
        var cause = error
        while (cause != null) {
            // Both withTimeout's TimeoutCancellationException and a socket timeout count, at any
            // depth of wrapping.
            if (cause is TimeoutCancellationException || cause is SocketTimeoutException) return true
            cause = cause.cause
        }
        return false
    }

    /**
     * Shared handler for events of the current room, in three passes. Events that can change the
     * peer's audio readiness re-check it; a per-event branch updates participants, microphone,
     * video, data, quality and recovery state; a last pass rebinds the audio level meter, leaving
     * out a track or participant the event just removed.
     */
    internal fun handleRoomEvent(event: RoomEvent, attempt: CallAttemptGate.Attempt) {
        if (
            event is RoomEvent.Connected ||
            event is RoomEvent.ParticipantConnected ||
            (event is RoomEvent.ParticipantStateChanged && event.participant is RemoteParticipant) ||
            (event is RoomEvent.TrackPublished && event.publication.source == Track.Source.MICROPHONE) ||
            (event is RoomEvent.TrackSubscribed && event.publication.source == Track.Source.MICROPHONE) ||
            (event is RoomEvent.TrackUnsubscribed && event.publications.source == Track.Source.MICROPHONE) ||
            (event is RoomEvent.TrackMuted && event.publication.source == Track.Source.MICROPHONE) ||
            (event is RoomEvent.TrackUnmuted && event.publication.source == Track.Source.MICROPHONE) ||
            event is RoomEvent.TrackSubscriptionFailed
        ) {
            // onRemoteMediaReady may fire on every such event; nothing here deduplicates it.
            room?.let(::syncRemoteMediaReadiness)
        }
        when (event) {
            is RoomEvent.ParticipantConnected -> remoteConnected(event.participant)
            is RoomEvent.ParticipantDisconnected -> {
                remoteDisconnected(event.participant, 0)
                syncRemoteVideoTrack(room)
            }
            is RoomEvent.TrackPublished -> if (
                event.participant == room?.localParticipant &&
                event.publication.source == Track.Source.MICROPHONE
            ) {
                // The local microphone is published again: the republish wait ends and any stored
                // mute or unmute is applied to it.
                callEvidence?.evidence?.participant(event.participant.sid.value)
                callEvidence?.event("local_published", "sdk", null, null)
                microphonePublication = event.publication as? LocalTrackPublication
                awaitingMicrophoneRepublish = false
                applyPendingMicrophoneToPublishedTrack()
            }
            is RoomEvent.TrackPublicationFailed ->
                if (room != null && current(attempt, event.room) && event.participant == room?.localParticipant &&
                    awaitingMicrophoneRepublish && event.track == microphonePublication?.track
                ) {
                    awaitingMicrophoneRepublish = false
                    microphoneEnabled = false
                    pendingMicrophoneIntent = true
                    event.track.enabled = false
                    listener?.onMicrophoneRestoreRequiresUserAction()
                }
            is RoomEvent.TrackSubscribed -> {
                // Only the expected peer's microphone subscription is logged and only its unmuted
                // camera track is shown.
                if (isExpectedPeer(event.participant) && event.publication.source == Track.Source.MICROPHONE) {
                    callEvidence?.event("remote_subscribed", "sdk", null, null)
                }
                if (
                    isExpectedPeer(event.participant) &&
                    event.publication.source == Track.Source.CAMERA &&
                    !event.publication.muted &&
                    event.track is VideoTrack
                ) {
                    updateRemoteVideoTrack(event.track as VideoTrack)
                }
            }
            is RoomEvent.TrackUnsubscribed -> if (event.track == remoteVideoTrack) {
                updateRemoteVideoTrack(null)
            }
            is RoomEvent.TrackMuted -> if (
                event.publication.source == Track.Source.CAMERA &&
                event.participant is RemoteParticipant &&
                isExpectedPeer(event.participant)
            ) {
                updateRemoteVideoTrack(null)
            }
            is RoomEvent.TrackUnmuted -> if (
                event.publication.source == Track.Source.CAMERA &&
                event.participant is RemoteParticipant &&
                isExpectedPeer(event.participant)
            ) {
                syncRemoteVideoTrack(room)
            }
            is RoomEvent.TrackUnpublished -> {
                // During recovery, an unmuted microphone that gets unpublished must be republished
                // before microphone changes are applied; while muting is wanted the old track is
                // silenced.
                if (event.participant == room?.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    microphonePublication = event.publication as? LocalTrackPublication
                    if (attempts.recovering(attempt)) {
                        awaitingMicrophoneRepublish = microphonePublication?.muted == false
                    }
                    if (!microphoneExpected()) {
                        silenceExistingMicrophone(room)
                    }
                }
                if (
                    event.publication.source == Track.Source.CAMERA &&
                    event.participant is RemoteParticipant &&
                    isExpectedPeer(event.participant)
                ) {
                    updateRemoteVideoTrack(null)
                }
            }
            is RoomEvent.DataReceived -> {
                // Data from anyone but the expected peer is dropped; on the system-call topic the
                // state is the first byte, and an empty payload gives null.
                if (event.participant?.identity?.value != expectedPeerIdentity) return
                val payload = event.data
                if (event.topic == HEARTBEAT_TOPIC) {
                    handleRemoteHeartbeat(payload)
                } else if (event.topic == SYSTEM_CALL_TOPIC) {
                    handleRemoteSystemCallState(payload.firstOrNull()?.toInt())
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                // notifyCurrentQuality returns null for other participants, which skips them. Poor
                // or lost diagnostics are throttled to one per 10 s: with the last at 20 000 ms,
                // one at 25 000 ms is skipped and one at 30 000 ms is sent.
                val quality = notifyCurrentQuality(event.participant) ?: return
                if (quality == NETWORK_QUALITY_POOR || quality == NETWORK_QUALITY_LOST) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastQualityDiagnosticAtMs >= QualityDiagnosticCooldownMs) {
                        lastQualityDiagnosticAtMs = now
                        diagnostic(
                            if (quality == NETWORK_QUALITY_LOST) "quality_lost"
                            else "quality_poor",
                            attempt,
                        )
                    }
                }
            }
            is RoomEvent.Reconnecting -> {
                // An SDK reconnect pauses the manual recovery budget and remembers whether the
                // microphone was live, so its republish can be awaited.
                finishRecoveryBudget()
                room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.let {
                    microphonePublication = it
                }
                awaitingMicrophoneRepublish = microphonePublication?.muted == false
                attempts.sdkRecovery(attempt, true)
                diagnostic("sdk_reconnecting", attempt)
                audioVisualizer.clear()
                listener?.onRemoteSnapshot(false)
                listener?.onReconnectStateChanged(
                    true,
                    STATE_RECONNECTING,
                    0,
                    currentRoom,
                )
            }
            is RoomEvent.Reconnected -> {
                // The session reapplies its configuration in its own coroutine, so the event
                // handler does not wait on it.
                scope.launch { rtcSession?.reapply() }
                attempts.sdkRecovery(attempt, false)
                val joinedRoom = room ?: return
                callEvidence?.evidence?.participant(joinedRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                diagnostic("sdk_transport_restored", attempt)
                syncRemoteParticipants(joinedRoom)
                syncVideoTracks(joinedRoom)
                applyAudioRoute()
                listener?.onReconnectStateChanged(
                    false,
                    STATE_CONNECTED,
                    0,
                    currentRoom,
                )
                // Only a joined call counts as rejoined. A wish to unmute that finds no
                // publication while the last one was muted is dropped, and the user must unmute
                // again.
                if (localJoined) {
                    if (attempts.claimReady(attempt)) {
                        recoveryAttempts = 0
                        listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                    }
                    applyPendingMicrophoneToPublishedTrack()
                    if (pendingMicrophoneIntent && microphoneExpected() &&
                        joinedRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null &&
                        microphonePublication?.muted == true
                    ) {
                        microphoneEnabled = false
                        pendingMicrophoneIntent = false
                        listener?.onMicrophoneRestoreRequiresUserAction()
                    }
                }
            }
            is RoomEvent.Disconnected -> handleDisconnected(event, attempt)
            is RoomEvent.FailedToConnect ->
                L.e(TAG, "failed to connect event room=$currentRoom, error=${event.error.message}")
            else -> Unit
        }
        // Muted, unpublished or unsubscribed tracks and a departed participant are excluded, since
        // the room may still list them while the event is handled.
        when (event) {
            is RoomEvent.TrackMuted -> syncAudioVisualization(event.publication.track)
            is RoomEvent.TrackUnpublished -> syncAudioVisualization(event.publication.track)
            is RoomEvent.TrackUnsubscribed -> syncAudioVisualization(event.track)
            is RoomEvent.ParticipantDisconnected -> syncAudioVisualization(excludedParticipant = event.participant)
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublicationFailed,
            is RoomEvent.Reconnected,
            -> syncAudioVisualization()
            else -> Unit
        }
    }

    /**
     * Disconnects started by the client, or arriving while closing, only reach the evidence log. A
     * duplicate identity retires the controller, and reasons that CallDisconnectPolicy treats as
     * unrecoverable end the call with an engine error. Otherwise a joined call starts manual
     * recovery, and a call not yet joined retries its first join, recoverable only while the
     * transport never connected.
     */
    private fun handleDisconnected(event: RoomEvent.Disconnected, attempt: CallAttemptGate.Attempt) {
        if (current(attempt, event.room)) {
            callEvidence?.event(
                "sdk_disconnected",
                "sdk",
                event.reason.name.lowercase(Locale.ROOT)
                    .replace("join_failure", "join_failed"),
                null,
            )
        }
        if (closing || event.reason == DisconnectReason.CLIENT_INITIATED) return
        if (!current(attempt, event.room)) return
        audioVisualizer.clear()
        attempts.sdkRecovery(attempt, false)
        if (event.reason == DisconnectReason.DUPLICATE_IDENTITY) {
            diagnostic("terminal_duplicate_identity", attempt)
            val roomId = currentRoom
            val endingGeneration = generation.get()
            // closing and retired are set before the listener runs, so no callback from this
            // attempt can restart work.
            closing = true
            retired = true
            attempts.close()
            try {
                listener?.onLocalSessionRetired(roomId)
            } finally {
                // Release only if the listener did not start a newer session meanwhile.
                if (generation.get() == endingGeneration) release()
            }
            return
        }
        if (!CallDisconnectPolicy.recoverable(event.reason)) {
            val reason = event.reason.name.lowercase(Locale.ROOT)
            diagnostic("terminal_$reason", attempt)
            endFailedConnection()
            return
        }
        val reason = event.reason.name
        val error = BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_connection_failed)
        L.e(TAG, "unexpected disconnect room=$currentRoom, reason=${event.reason}, error=$reason")
        if (localJoined) {
            scheduleManualRecovery(attempt, reason)
        } else {
            retryInitialJoin(attempt, -3, error, recoverable = !initialTransportConnected)
        }
    }

    /**
     * Tears down the room and rejoins after a delay with a fresh token, under a new attempt. The
     * 45 s budget starts on the first call. Without transportRetry, the fourth attempt ends the
     * call. Attempts 1, 2 and 3 wait 2, 4 and 4 s, and a transport retry past them waits 8 s.
     * Failures inside the job reschedule it.
     */
    private fun scheduleManualRecovery(previous: CallAttemptGate.Attempt, reason: String,
                                       transportRetry: Boolean = false) {
        if (!current(previous) || attempts.recovering(previous)) return
        startRecoveryBudget()
        if (!transportRetry && recoveryAttempts >= MANUAL_RECOVERY_DELAYS_MS.size) {
            reportAnomaly("reconnect_failed", "attempt_limit_reached")
            endFailedConnection()
            return
        }
        val attempt = attempts.replace(previous) ?: return
        currentAttempt = attempt
        recoveryAttempts += 1
        // Captured so the delayed job can tell whether a join or release happened during the wait.
        val operationGeneration = generation.get()
        val roomId = currentRoom
        // Attempts past the fixed schedule wait 8 seconds.
        val delayMs = MANUAL_RECOVERY_DELAYS_MS.getOrElse(recoveryAttempts - 1) { 8_000L }
        diagnostic("manual_recovery_scheduled", attempt)
        L.w(TAG, "manual recovery attempt=${attempt.id}, reason=$reason")
        listener?.onReconnectStateChanged(true, STATE_RECONNECTING, -3, roomId)
        tokenClient.cancel()
        recoveryJob?.cancel()
        // The room is disposed before the wait, keeping camera and phone-call state, so the call
        // is silent until the new room joins.
        disposeActiveRoom(preserveMediaIntent = true)
        recoveryJob = scope.launch {
            delay(delayMs)
            if (closing || generation.get() != operationGeneration || !current(attempt)) return@launch
            try {
                // requireNotNull throws when the identity or chat session is gone, and the outer
                // catch treats that as a token failure.
                val request = requireNotNull(requestWithAuthorization(roomId)) { "Missing token request" }
                diagnostic("token_request_sent", attempt)
                // Suspends until the token client answers; a reply for a moved generation resumes
                // with CancellationException.
                val authorized = tokenClient.fetchAuthorized(request, generation, this)
                if (!current(attempt)) return@launch
                diagnostic("token_done", attempt)
                val websocketUrl = tokenClient.websocketUrl(authorized.credentials)
                diagnostic("room_connect_start", attempt)
                val next: Room
                try {
                    // wireAttemptLoss points the event collector at the new room before connect,
                    // so none of its events are missed.
                    next = LiveKit.create(BaseApp.inst()).also(::wireAttemptLoss)
                    configureAudioDefaults(next)
                    try {
                        next.connect(
                            url = websocketUrl,
                            token = authorized.credentials.token,
                            options = authorized.credentials.rtcConfig.connectOptions()
                        )
                        if (!current(attempt)) {
                            next.disconnect()
                            return@launch
                        }
                        // The new room is joined; the microphone is restored afterwards, outside
                        // the connect try.
                        room = next
                        localJoined = true
                        next.audioSwitchHandler?.registerAudioDeviceChangeListener(audioDeviceListener)
                        startFastNetworkMonitoring(next, operationGeneration)
                        listener?.onReconnectStateChanged(false, STATE_CONNECTED, 0, roomId)
                        diagnostic("room_connect_done", attempt)
                    } catch (error: Exception) {
                        next.disconnect()
                        next.release()
                        val isCurrentAttempt = current(attempt)
                        reportAnomaly("room_connect_fail", "room_connect_fail_exception",
                            error = error)
                        // A stale attempt still reports the anomaly but does not reschedule.
                        if (!isCurrentAttempt) return@launch
                        scheduleManualRecovery(attempt, "room_connect_failed")
                        return@launch
                    }
                } catch (error: Exception) {
                    reportAnomaly("room_connect_fail", "livekit_url_invalid",
                        error = error)
                    scheduleManualRecovery(attempt, "room_connect_failed")
                    return@launch
                }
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

    /**
     * release runs first, so the listener hears the error after teardown.
     */
    private fun endFailedConnection() {
        release()
        listener?.onEngineError(-3, BaseApp.inst().getString(R.string.voice_connection_failed))
    }

    /**
     * Central staleness check. It fails while closing, for an attempt the gate no longer treats as
     * current, for a room other than the active one, and before joining once the retry budget is
     * spent. A login change also fails it and schedules a release with engine error -3 and an
     * empty message, unless the call already ended.
     */
    internal fun current(
        attempt: CallAttemptGate.Attempt,
        activeRoom: Room? = null
    ): Boolean {
        if (closing || !attempts.current(attempt)) return false
        if (activeRoom != null && activeRoom !== room) return false
        // A spent budget before joining makes every attempt stale, so late callbacks cannot revive
        // a join the deadline ended.
        if (!localJoined && initialRetry?.remainingMs == 0L) return false
        val currentCertificate = BaseApp.inst().loginCertificate
        // A changed login ends the call.
        if (callAuth != currentCertificate?.imToken.orEmpty() ||
            callChatAuth != currentCertificate?.chatToken.orEmpty() ||
            currentIdentity != currentCertificate?.userID.orEmpty()
        ) {
            // Launched instead of run inline, so the caller is not torn down in the middle of its
            // own check.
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
     * The stored wish is cleared before calling back, so a callback that starts another change is
     * not answered twice.
     */
    private fun completePendingMicrophone() {
        val callback = pendingMicrophoneCallback
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
        callback?.onSuccess(microphoneEnabled)
    }

    /**
     * One budget timer runs per recovery episode; a second call keeps the first deadline. After 45
     * s without finishRecoveryBudget, the call ends with a reconnect_failed anomaly.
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

    internal fun isExpectedPeer(participant: Participant): Boolean {
        return expectedPeerIdentity.isNotEmpty() && participant.identity?.value == expectedPeerIdentity
    }

    /**
     * True once the room is connected and the expected peer is active or has a subscribed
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
     * Clears the meter while closing, before joining or during recovery. The local track shows
     * only while the microphone is expected and not awaiting republish; the remote one is the
     * first subscribed, unmuted microphone track of the expected peer.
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
     * Sets the SDK microphone to the wanted state under the microphone mutex. The wish is read
     * again after each SDK call: if the user unmutes while muting is in flight, the next pass
     * applies the unmute. A false result throws AudioNotReady, and a stale or recovering attempt
     * throws CancellationException.
     */
    internal suspend fun applyDesiredMicrophone(
        activeRoom: Room,
        attempt: CallAttemptGate.Attempt
    ) {
        microphoneMutex.withLock {
            // Publish again if the wanted microphone state changed during the call.
            while (true) {
                if (!current(attempt, activeRoom) || attempts.recovering(attempt)) {
                    throw CancellationException("Retired microphone operation")
                }
                val desiredEnabled = microphoneExpected()
                diagnostic("microphone_publish_start", attempt)
                val result = activeRoom.localParticipant.setMicrophoneEnabled(desiredEnabled)
                if (!current(attempt, activeRoom)) {
                    throw CancellationException("Retired microphone operation")
                }
                if (!result) throw AudioNotReady("local_audio_publish_failed")
                microphonePublication = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
                // Equal states mean no change arrived during the SDK call, so the loop ends.
                if (microphoneExpected() == desiredEnabled) {
                    diagnostic("microphone_publish_done", attempt)
                    syncAudioVisualization()
                    return
                }
            }
        }
    }

    /**
     * Applies a stored wish through the publication's mute flag and the track's enabled flag,
     * without republishing. It waits while a republish is pending and answers any stored callback.
     */
    private fun applyPendingMicrophoneToPublishedTrack() {
        if (!pendingMicrophoneIntent || awaitingMicrophoneRepublish) return
        val activeRoom = room ?: return
        val publication = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?: return
        microphonePublication = publication
        publication.setMuted(!microphoneExpected())
        publication.track?.enabled = microphoneExpected()
        syncAudioVisualization()
        completePendingMicrophone()
    }

    /**
     * Only disables the track, so the publication stays and can be re-enabled without a new
     * publish.
     */
    private fun silenceExistingMicrophone(activeRoom: Room?) {
        activeRoom?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
            ?.let { microphonePublication = it }
        microphonePublication?.track?.enabled = false
        syncAudioVisualization()
    }

    // ── periodic call evidence sample ────────────────────
    // Re-records a WebRTC snapshot every 5 s while the capture, the attempt and the room
    // stay current; the loop stops as soon as any of them changes or the controller closes.
    private fun isSampleStillCurrent(
        evidence: TemporaryCallDiagnostics.Capture,
        controller: LiveKitVoiceController,
        attempt: CallAttemptGate.Attempt,
        room: Room?
    ): Boolean = evidence.current() && !closing && controller.attempts.current(attempt) &&
        controller.room == room

    /**
     * Called after connect and on each SDK reconnect. Restarting cancels the previous loop, so one
     * sampler runs per room, and nothing starts without a current capture.
     */
    private fun startEvidenceSamples(
        attempt: CallAttemptGate.Attempt,
        room: Room?
    ) {
        evidenceSampleJob?.cancel()
        val evidence = callEvidence ?: return
        if (!evidence.current()) return
        evidenceSampleJob = scope.launch {
            val controller = this@LiveKitVoiceController
            while (isSampleStillCurrent(evidence, controller, attempt, room)) {
                delay(5_000L)
                if (!isSampleStillCurrent(evidence, controller, attempt, room)) break
                diagnostic("call_evidence_sample", attempt)
            }
        }
    }

    /**
     * Writes a local trace line, then, only with client diagnostics on, records WebRTC candidate
     * and audio facts for a fixed set of stages and sends a recovery event. Both reports carry a
     * guard that drops them once the attempt, room or login changes. The returned future is null
     * unless a candidate recording was started.
     */
    private fun diagnostic(
        stage: String,
        attempt: CallAttemptGate.Attempt,
        elapsedMs: Long = -1L
    ): Future<*>? {
        localTrace(stage, attempt, room)
        if (!ClientDiagnostics.enabled()) return null
        val activeEvidence = callEvidence
        // A deadline stage also logs the app's own disconnect into the evidence capture.
        if (stage in setOf("initial_deadline", "recovery_deadline")) {
            activeEvidence?.event("disconnect_call", "app", "app_deadline", null)
        }
        // Captured now, so audio facts gathered later only reach the report of this participant
        // session.
        val participantSid = activeEvidence?.evidence?.participantSID()
        var future: Future<*>? = null
        if (stage in setOf(
                "audio_ready", "sdk_audio_ready", "heartbeat_send_start", "heartbeat_send_failed",
                "initial_deadline", "recovery_deadline", "sdk_reconnecting",
                "sdk_transport_restored", "quality_poor", "quality_lost",
                "heartbeat_missing", "call_evidence_sample"
            )
        ) {
            val activeRoom = room
            future = RtcCandidateDiagnostics.record(activeRoom, stage, attempt.id, elapsedMs, { _, stats ->
                val route = when (currentAudioRoute) {
                    AudioRoute.SPEAKER -> "speaker"
                    AudioRoute.EARPIECE -> "earpiece"
                    AudioRoute.BLUETOOTH -> "bluetooth"
                    AudioRoute.WIRED_HEADSET -> "wired"
                    else -> "unknown"
                }
                val facts = mutableMapOf<String, Any>("route" to route)
                runCatching {
                    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    // outputLevel is the voice-call volume as a fraction: level 3 of a maximum of
                    // 6 gives 0.5. A maximum of 0 leaves it out.
                    if (max > 0) {
                        facts["outputLevel"] =
                            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL).toDouble() / max
                    }
                }
                // remoteMuted is reported only when the peer has exactly one microphone
                // publication.
                val remoteMicrophone = activeRoom?.remoteParticipants?.values
                    ?.filter(::isExpectedPeer)
                    ?.flatMap { it.trackPublications.values }
                    ?.filter { it.source == Track.Source.MICROPHONE }
                    ?.singleOrNull()
                if (remoteMicrophone != null) facts["remoteMuted"] = remoteMicrophone.muted
                activeEvidence?.evidence?.let { report ->
                    synchronized(report) {
                        // Only feed the report that still belongs to the same participant session.
                        if (report.participantSID() == participantSid) {
                            RtcCandidateDiagnostics.observeAudio(report, stats, facts)
                        }
                    }
                }
            }) {
                !closing && attempts.current(attempt) &&
                    room == activeRoom &&
                    callAuth == (BaseApp.inst().loginCertificate?.imToken ?: "") &&
                    callChatAuth == (BaseApp.inst().loginCertificate?.chatToken ?: "") &&
                    currentIdentity == (BaseApp.inst().loginCertificate?.userID ?: "")
            }
        }
        // Sampling stages feed candidate diagnostics only, not recovery events.
        if (stage == "call_evidence_sample") return future
        CallRecoveryDiagnostics.event(
            appContext, currentRoom, attempt.id, stage, elapsedMs,
            localPublicationEvidence(), remoteSubscriptionEvidence(),
            !microphoneExpected(),
            currentAudioRoute.name,
            networkType()
        ) {
            // Report only while the attempt and the signed-in session still match the call.
            !closing && attempts.current(attempt) &&
                callAuth == (BaseApp.inst().loginCertificate?.imToken ?: "") &&
                callChatAuth == (BaseApp.inst().loginCertificate?.chatToken ?: "") &&
                currentIdentity == (BaseApp.inst().loginCertificate?.userID ?: "")
        }
        return future
    }

    /**
     * null without a room; otherwise whether a local microphone track exists.
     */
    private fun localPublicationEvidence(): Boolean? =
        room?.let { it.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track != null }
    /**
     * null without a room or without any peer microphone publication; otherwise whether one is
     * subscribed with a track.
     */
    private fun remoteSubscriptionEvidence(): Boolean? = room?.remoteParticipants?.values
        ?.filter(::isExpectedPeer)
        ?.flatMap { it.trackPublications.values }
        ?.filter { it.source == Track.Source.MICROPHONE }
        ?.takeIf { it.isNotEmpty() }
        ?.any { it.subscribed == true && it.track != null }

    /**
     * A RuntimeException from the platform yields unknown.
     */
    private fun networkType(): String {
        return try {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            when {
                capabilities == null -> "none"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (e: RuntimeException) {
            "unknown"
        }
    }

    /**
     * The stage defaults from the code, so reconnect_failed goes to reconnect. Each report also
     * carries the recovery count, publication evidence, mute state, route and network type.
     */
    private fun reportAnomaly(
        code: String,
        detail: String,
        stage: String = when (code) {
            "reconnect_failed" -> "reconnect"
            "local_audio_publish_failed" -> "microphone"
            "remote_audio_subscribe_failed" -> "subscription"
            else -> "rtc_join"
        },
        reason: String = "unknown",
        elapsedMs: Long = -1L,
        error: Throwable? = null,
    ) = CallRecoveryDiagnostics.report(
        currentRoom,
        code,
        detail,
        recoveryAttempts,
        localPublicationEvidence(),
        remoteSubscriptionEvidence(),
        !microphoneExpected(),
        currentAudioRoute.name,
        stage,
        reason,
        elapsedMs,
        networkType(),
        error,
    )

    /**
     * Reconciles remoteIdentities with the peers in the room: identities that left get an offline
     * callback with reason 0, new ones a joined callback. With {B} remembered and no peer in the
     * room, B goes offline and the snapshot is false.
     */
    private fun syncRemoteParticipants(activeRoom: Room) {
        syncConnectionQuality(activeRoom)
        val currentIdentities = activeRoom.remoteParticipants.values
            .filter { isExpectedPeer(it) }
            .map(::participantIdentity)
            .filter { it.isNotEmpty() }
            .toSet()
        val staleIdentities = remoteIdentities.filterNot(currentIdentities::contains)
        staleIdentities.forEach { identity ->
            remoteIdentities.remove(identity)
            listener?.onRemoteParticipantOffline(identity, 0)
        }
        currentIdentities.forEach { identity ->
            if (remoteIdentities.add(identity)) {
                L.i(TAG, "remote joined room=$currentRoom, identity=$identity")
                listener?.onRemoteParticipantJoined(identity)
            }
        }
        listener?.onRemoteSnapshot(currentIdentities.isNotEmpty())
        syncRemoteMediaReadiness(activeRoom)
        syncAudioVisualization()
    }

    /**
     * Accepts the local participant or the room's current object for the expected peer; anything
     * else returns null with no callback. EXCELLENT and GOOD both map to NETWORK_QUALITY_GOOD.
     */
    private fun notifyCurrentQuality(participant: Participant): Int? {
        val activeRoom = room ?: return null
        val local = participant === activeRoom.localParticipant
        val identity = participant.identity
        if (!local && (identity?.value != expectedPeerIdentity || activeRoom.remoteParticipants[identity] !== participant)) {
            return null
        }
        val quality = when (participant.connectionQuality) {
            ConnectionQuality.EXCELLENT -> NETWORK_QUALITY_GOOD
            ConnectionQuality.GOOD -> NETWORK_QUALITY_GOOD
            ConnectionQuality.POOR -> NETWORK_QUALITY_POOR
            ConnectionQuality.LOST -> NETWORK_QUALITY_LOST
            else -> NETWORK_QUALITY_UNKNOWN
        }
        listener?.onConnectionQualityChanged(local, quality, currentRoom)
        return quality
    }

    private fun syncConnectionQuality(activeRoom: Room) {
        if (activeRoom !== room) return
        activeRoom.localParticipant?.let(::notifyCurrentQuality)
        activeRoom.remoteParticipants.values.forEach(::notifyCurrentQuality)
    }

    /**
     * Restarts monitoring for a room while keeping the phone-call and heartbeat state from before.
     * It registers the phone receiver and the default network callback, then loops every second,
     * publishing a heartbeat and checking the peer's, until the generation or room changes.
     */
    private fun startFastNetworkMonitoring(activeRoom: Room, requestGeneration: Int) {
        stopFastNetworkMonitoring(resetSystemCallState = false, clearHeartbeatState = false)
        localConnectivityLost = false
        registerPhoneStateReceiver()
        // A registration failure does not stop the heartbeat loop; only the flag set on success
        // lets stopFastNetworkMonitoring unregister.
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            scheduleLocalConnectivityCheck()
        }.onFailure {
            L.w(TAG, "register network callback failed: ${it.message}")
        }
        heartbeatJob = scope.launch {
            // Sends our heartbeat and watches for the peer's while this room is current.
            while (isActive && requestGeneration == generation.get() && room === activeRoom) {
                try {
                    publishHeartbeat(activeRoom)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // A send failure is logged once per monitoring period and does not stop the
                    // loop.
                    if (!heartbeatSendFailureReported) {
                        heartbeatSendFailureReported = true
                        L.w(TAG, "send heartbeat failed: ${e.message}")
                        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_send_failed", "control_channel")
                    }
                }
                checkRemoteHeartbeatTimeout()
                delay(HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    internal suspend fun publishHeartbeat(activeRoom: Room) {
        // An 8 s limit keeps a stalled send from holding the loop longer than that.
        withTimeout(8_000) {
            activeRoom.localParticipant.publishData(
                // type=1 heartbeat, byte[1]=system call state.
                byteArrayOf(HEARTBEAT_VERSION, systemCallState.toByte()),
                DataPublishReliability.RELIABLE,
                HEARTBEAT_TOPIC,
            )
        }
    }

    /**
     * Accepts only payloads of at least two bytes that start with HEARTBEAT_VERSION; the second
     * byte is the peer's phone-call state. After a loss, two heartbeats must arrive within 2.8 s
     * of each other: the first after the gap resets the count to 1, and one a second later makes
     * it 2 and clears the loss.
     */
    private fun handleRemoteHeartbeat(data: ByteArray) {
        if (data.size < 2 || data[0] != HEARTBEAT_VERSION) {
            if (!heartbeatInvalidReported) {
                heartbeatInvalidReported = true
                CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_invalid", "version_or_size")
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Measured from the previous valid heartbeat, or from 0 for the first one.
        val interval = now - lastRemoteHeartbeatAtMs
        lastRemoteHeartbeatAtMs = now
        if (data.size >= 2 && data[0] == HEARTBEAT_VERSION) {
            handleRemoteSystemCallState(data[1].toInt())
        }
        if (!remoteHeartbeatObserved) {
            remoteHeartbeatObserved = true
            CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_received", "v1")
            L.i(TAG, "call heartbeat active room=$currentRoom")
        }
        if (!remoteHeartbeatLost) {
            remoteHeartbeatRecoveryCount = 0
            return
        }
        if (interval >= HEARTBEAT_TIMEOUT_MS) remoteHeartbeatRecoveryCount = 0
        remoteHeartbeatRecoveryCount += 1
        if (remoteHeartbeatRecoveryCount < HEARTBEAT_RECOVERY_COUNT) return
        remoteHeartbeatLost = false
        remoteHeartbeatRecoveryCount = 0
        L.i(TAG, "remote heartbeat recovered room=$currentRoom")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_recovered", "control_channel")
    }

    /**
     * Nothing is judged before a first heartbeat, while already lost, or with no peer present.
     * With the last beat at 10 000 ms, a check at 12 900 ms sees 2 900 ms and marks the peer lost.
     */
    internal fun checkRemoteHeartbeatTimeout() {
        if (!remoteHeartbeatObserved || remoteHeartbeatLost || remoteIdentities.isEmpty()) {
            return
        }
        val elapsed = SystemClock.elapsedRealtime() - lastRemoteHeartbeatAtMs
        if (elapsed < HEARTBEAT_TIMEOUT_MS) return
        remoteHeartbeatLost = true
        remoteHeartbeatRecoveryCount = 0
        L.w(TAG, "remote heartbeat timeout room=$currentRoom, elapsedMs=$elapsed")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_missing", "control_channel")
        currentAttempt?.let { diagnostic("heartbeat_missing", it, elapsed) }
    }

    /**
     * Debounces network changes: each change cancels the pending check. Only transitions are
     * logged, and they do not trigger recovery.
     */
    private fun scheduleLocalConnectivityCheck() {
        if (closing || !localJoined) return
        localNetworkLossJob?.cancel()
        localNetworkLossJob = scope.launch {
            // With a network present the check runs at once; without one it waits 350 ms, so a
            // brief handover is not recorded as a loss.
            if (!hasUsableNetwork()) delay(LOCAL_NETWORK_LOSS_CONFIRM_MS)
            if (closing || !localJoined) return@launch
            val available = hasUsableNetwork()
            L.i(TAG, "local connectivity available=$available, room=$currentRoom")
            if (!available && !localConnectivityLost) {
                localConnectivityLost = true
                CallRecoveryDiagnostics.lifecycle(currentRoom, "device_network_unavailable", "diagnostic_only")
            } else if (available && localConnectivityLost) {
                localConnectivityLost = false
                CallRecoveryDiagnostics.lifecycle(currentRoom, "device_network_available", "diagnostic_only")
            }
        }
    }

    private fun hasUsableNetwork(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The flags let a restart keep what was known; a full stop resets the phone-call state and
     * heartbeat history.
     */
    private fun stopFastNetworkMonitoring(
        resetSystemCallState: Boolean = true,
        clearHeartbeatState: Boolean = true,
    ) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        localNetworkLossJob?.cancel()
        localNetworkLossJob = null
        systemCallRecoveryJob?.cancel()
        systemCallRecoveryJob = null
        unregisterPhoneStateReceiver()
        if (networkCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
        if (clearHeartbeatState) {
            remoteHeartbeatObserved = false
            remoteHeartbeatLost = false
            remoteHeartbeatRecoveryCount = 0
            lastRemoteHeartbeatAtMs = 0L
            heartbeatSendFailureReported = false
            heartbeatInvalidReported = false
            lastQualityDiagnosticAtMs = -10_000L
        }
        localConnectivityLost = false
        if (resetSystemCallState) {
            systemCallState = TelephonyManager.CALL_STATE_IDLE
            remoteSystemCallState = TelephonyManager.CALL_STATE_IDLE
        }
    }

    /**
     * Needs READ_PHONE_STATE. After registering it seeds the current phone state, so a call
     * already in progress silences the microphone; a registration failure undoes itself.
     */
    private fun registerPhoneStateReceiver() {
        if (phoneStateReceiverRegistered || ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            L.i(TAG, "phone state monitor unavailable: permission not granted")
            return
        }
        runCatching {
            val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            appContext.registerReceiver(phoneStateReceiver, filter, Context.RECEIVER_EXPORTED)
            phoneStateReceiverRegistered = true
            val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // The three known states map to themselves and any other counts as idle.
            val state = when (telephonyManager.callState) {
                TelephonyManager.CALL_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                TelephonyManager.CALL_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                else -> TelephonyManager.CALL_STATE_IDLE
            }
            handleSystemCallState(state)
        }.onFailure {
            L.w(TAG, "register phone state receiver failed: ${it.message}")
            unregisterPhoneStateReceiver()
        }
    }

    private fun unregisterPhoneStateReceiver() {
        if (!phoneStateReceiverRegistered) return
        runCatching { appContext.unregisterReceiver(phoneStateReceiver) }
        phoneStateReceiverRegistered = false
    }

    /**
     * Duplicate or out-of-range states are dropped; the platform's idle, ringing and off-hook
     * values 0 to 2 line up with SYSTEM_CALL_IDLE, RINGING and ACTIVE. Each change is reported and
     * sent to the peer. During recovery only the wish is kept and the microphone silenced;
     * otherwise a ringing or active call silences at once, while a return to idle restores audio
     * after 500 ms in a job that a newer change cancels.
     */
    private fun handleSystemCallState(nextState: Int) {
        if (nextState !in TelephonyManager.CALL_STATE_IDLE..TelephonyManager.CALL_STATE_OFFHOOK ||
            nextState == systemCallState
        ) return
        systemCallState = nextState
        // Leaving idle makes microphoneExpected false, so the meter is rebound without the local
        // microphone.
        if (nextState != TelephonyManager.CALL_STATE_IDLE) syncAudioVisualization()
        systemCallRecoveryJob?.cancel()
        systemCallRecoveryJob = null
        L.i(TAG, "system call state=$nextState, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(true, nextState, currentRoom)
        publishSystemCallState(nextState)
        val activeRoom = room ?: return
        val attempt = currentAttempt
        if ((attempt?.let(attempts::recovering) == true) || awaitingMicrophoneRepublish) {
            pendingMicrophoneIntent = true
            if (nextState != TelephonyManager.CALL_STATE_IDLE) {
                silenceExistingMicrophone(activeRoom)
            }
            return
        }
        val requestGeneration = generation.get()
        if (nextState != TelephonyManager.CALL_STATE_IDLE) {
            scope.launch { recoverSystemCallActive(requestGeneration, activeRoom) }
        } else {
            systemCallRecoveryJob = scope.launch {
                recoverSystemCallEnded(requestGeneration, activeRoom)
            }
        }
    }

    /**
     * Sends the new state at once in heartbeat layout rather than waiting for the next heartbeat;
     * the listener learns whether it went out within 4 s.
     */
    private fun publishSystemCallState(state: Int) {
        val activeRoom = room ?: return
        val requestGeneration = generation.get()
        scope.launch {
            if (requestGeneration != generation.get() || room !== activeRoom) return@launch
            runCatching {
                withTimeout(4_000) {
                    activeRoom.localParticipant.publishData(
                        // Same layout as the heartbeat so the peer reads the new state at once.
                        byteArrayOf(HEARTBEAT_VERSION, state.toByte()),
                        DataPublishReliability.RELIABLE,
                        HEARTBEAT_TOPIC,
                    )
                }
                listener?.onSystemCallSignalPublished(true, state, currentRoom)
            }.onFailure {
                L.w(TAG, "publish system call state failed: ${it.message}")
                listener?.onSystemCallSignalPublished(false, state, currentRoom)
            }
        }
    }

    /**
     * null, values outside 0 to 2 and an unchanged state are ignored.
     */
    private fun handleRemoteSystemCallState(state: Int?) {
        if (state == null || state !in SYSTEM_CALL_IDLE..SYSTEM_CALL_ACTIVE || state == remoteSystemCallState) return
        remoteSystemCallState = state
        L.i(TAG, "remote system call state=$state, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(false, state, currentRoom)
    }

    /**
     * Publishes at the speech preset's bitrate with DTX, which sends little during silence, and
     * RED, which adds redundant audio against packet loss.
     */
    private fun configureAudioDefaults(activeRoom: Room) {
        // Capture with noise suppression, echo cancellation and gain control on.
        activeRoom.audioTrackCaptureDefaults = VOICE_AUDIO_OPTIONS
        activeRoom.audioTrackPublishDefaults = AudioTrackPublishDefaults(
            audioBitrate = AudioPresets.SPEECH.maxBitrate,
            dtx = true,
            red = true,
        )
    }

    /**
     * Turns native voice processing off only while the microphone is muted in a current, connected
     * room; closing, staleness or a disconnect leave it on. A muted call in its current room
     * disables it, and the next refresh after unmuting re-enables it.
     */
    private fun refreshVoiceProcessing(activeRoom: Room, generation: Int) {
        scope.launch {
            val shouldEnable = closing || activeRoom != room ||
                generation != voiceProcessingRefreshGeneration.get() ||
                activeRoom.state == Room.State.DISCONNECTED ||
                !muted
            activeRoom.audioProcessingController.setVoiceProcessingEnabled(shouldEnable)
            if (!shouldEnable)
                L.d(TAG, "disabled native voice processing while muted")
        }
    }

    /**
     * Re-enables a published camera track if one exists, and restarts HD recovery when it runs at
     * 480p. Otherwise capabilities for the current position are read on the IO dispatcher and a
     * new track is published. The operation number defaults to the current camera generation.
     */
    @Throws(TrackException.PublishException::class)
    private suspend fun enableCamera(
        activeRoom: Room,
        generation: Int? = null,
    ): Boolean {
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
            val capabilities = withContext(Dispatchers.IO) {
                CallVideoQuality.available(appContext, cameraPosition)
            }
            publishCamera(activeRoom, ownerGeneration, capabilities)
        }
    }

    private fun ownsCamera(activeRoom: Room, generation: Int): Boolean {
        return activeRoom === room && !closing && generation == cameraOperationGeneration.get()
    }

    /**
     * Tries the modes in order until one publishes while the operation still owns the camera. Each
     * try sets capture and publish defaults for its mode. Ending on 480p while the device is hot,
     * or while an HD mode exists, starts the HD recovery loop.
     */
    private suspend fun publishCamera(
        activeRoom: Room,
        generation: Int,
        capabilities: CallVideoCapabilities,
    ): Boolean {
        val local = activeRoom.localParticipant
        for (mode in capabilities.modes) {
            if (!ownsCamera(activeRoom, generation)) return false
            configureVideoDefaults(activeRoom, mode, capabilities.deviceId)
            var createdTrack: LocalVideoTrack? = null
            var published = false
            try {
                val track = local.createVideoTrack().also { createdTrack = it }
                track.start()
                track.startCapture()
                // A publish that succeeds after ownership was lost counts as failed and is cleaned
                // up in finally.
                if (local.publishVideoTrack(track) && ownsCamera(activeRoom, generation)) {
                    published = true
                    captureMode = mode
                    if (mode.height == 480 &&
                        (capabilities.hot || capabilities.modes.any { it.height >= 720 })
                    )
                        scheduleCameraRecovery(activeRoom, generation)
                    return true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                L.w(TAG, "camera profile unavailable: ${mode.width}x${mode.height}@${mode.fps}")
            } finally {
                // Drop the track of a mode that did not end up in use.
                if (!published)
                    createdTrack?.let { track ->
                        local.unpublishTrack(track)
                        track.dispose()
                    }
            }
        }
        return false
    }

    /**
     * Polls every 3 s while a 480p capture is live and the operation owns the camera. When
     * CameraHdRecovery reports readiness, fresh capabilities are read; a hot device or bad health
     * reports not ready and waits, and no HD mode ends the loop. Under the camera mutex the track
     * is replaced, trying the listed modes first and the current one last: [1080p, 720p] with
     * current 480p becomes [1080p, 720p, 480p].
     */
    private fun scheduleCameraRecovery(activeRoom: Room, owner: Int) {
        if (cameraRecoveryJob?.isActive == true) return
        cameraRecoveryJob = scope.launch {
            val recovery = CameraHdRecovery()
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
                    withContext(Dispatchers.IO) { CallVideoQuality.available(appContext, cameraPosition) }
                if (!ownsCamera(activeRoom, owner)) return@launch
                if (capabilities.hot || !isHealthy(local, activeRoom)) {
                    recovery.ready(SystemClock.elapsedRealtime(), false)
                    continue
                }
                // Without any mode of 720 lines or more there is nothing to move up to, so the
                // loop ends.
                if (capabilities.modes.none { it.height >= 720 }) return@launch

                cameraOperationMutex.withLock {
                    if (!ownsCamera(activeRoom, owner) || !cameraEnabled) return@withLock
                    val current = captureMode
                    if (current?.height != 480 || !isHealthy(local, activeRoom)) {
                        return@withLock
                    }
                    val track = local.getTrackPublication(Track.Source.CAMERA)
                        ?.track as? LocalVideoTrack ?: return@withLock
                    val mode = captureMode ?: return@withLock
                    // Recorded before switching, so a failed HD publish still counts.
                    recovery.attempted(SystemClock.elapsedRealtime())
                    local.unpublishTrack(track)
                    track.dispose()
                    captureMode = null
                    val secondTryCapabilities = capabilities.copy(
                        modes = (capabilities.modes + mode).distinct()
                    )
                    val published = publishCamera(
                        activeRoom, owner,
                        secondTryCapabilities
                    )
                    if (!ownsCamera(activeRoom, owner)) return@withLock
                    // The flag follows the outcome, so a failed HD switch with no fallback leaves
                    // the camera reported off.
                    cameraEnabled = published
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
     * Healthy means connected, with local connectivity and EXCELLENT or GOOD quality.
     */
    private fun isHealthy(local: LocalParticipant, room: Room): Boolean {
        val quality = local.connectionQuality
        return room.state == Room.State.CONNECTED && !localConnectivityLost &&
                (quality == ConnectionQuality.EXCELLENT || quality == ConnectionQuality.GOOD)
    }

    /**
     * Without a mode the fallback quality is used. Simulcast layers come from the mode, and the
     * encoder keeps resolution when it has to degrade.
     */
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
        activeRoom.setVideoTrackPublishDefaults(
            VideoTrackPublishDefaults(
                simulcast = true,
                videoEncoding = VideoEncoding(mode.bitrate, mode.fps),
                degradationPreference = RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION,
                videoSimulcastLayers = mode.simulcastLayers(),
            )
        )
    }

    /**
     * Each renderer is released before initVideoRenderer, so one set up for an earlier room is
     * initialised again for this one; only the local view is mirrored, and only for the front
     * camera.
     */
    private fun initializeVideoRenderers(activeRoom: Room) {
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

    /**
     * Shows the published camera track only while cameraEnabled is true, so a track left after
     * disabling is not rendered.
     */
    private fun updateLocalVideoTrack(activeRoom: Room?) {
        val publication =
            activeRoom?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
        setLocalVideoTrack(
            (publication?.track as? LocalVideoTrack)?.takeIf { cameraEnabled }
        )
    }

    private fun setLocalVideoTrack(track: LocalVideoTrack?) {
        // Setting the same track again returns early, so its renderer is not removed and re-added.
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
                L.e(TAG, "attach local camera renderer failed: ${it.message}")
            }
        }
    }

    /**
     * Picks the first unmuted camera video track of the expected peer, or null.
     */
    private fun syncRemoteVideoTrack(activeRoom: Room?) {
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
        // The listener hears the camera state even for an unchanged track, so repeated mute or
        // subscribe events still refresh it.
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
                    L.e(TAG, "attach remote camera renderer failed: ${it.message}")
                }
            }
        }
        listener?.onRemoteCameraStateChanged(track != null)
    }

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

    private fun cameraUnavailableMessage(): String {
        return BaseApp.inst().getString(io.openim.android.ouicalling.R.string.call_camera_unavailable)
    }

    /**
     * A participant the room no longer holds makes notifyCurrentQuality return null, which skips
     * it; an identity already known is not announced twice.
     */
    private fun remoteConnected(participant: RemoteParticipant) {
        if (!isExpectedPeer(participant)) return
        notifyCurrentQuality(participant) ?: return
        val identity = participantIdentity(participant)
        if (identity.isEmpty() || !remoteIdentities.add(identity)) return
        L.i(TAG, "remote joined room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantJoined(identity)
    }

    /**
     * Ignored when the room already holds a newer participant under the same identity. The
     * snapshot is cleared before the identity check, so the listener hears of the absence even for
     * a peer never announced.
     */
    private fun remoteDisconnected(
        participant: RemoteParticipant,
        reason: Int,
    ) {
        if (!isExpectedPeer(participant)) {
            return
        }
        val currentParticipant = participant.identity?.let { identity ->
            room?.remoteParticipants?.get(identity)
        }
        // A newer participant with the same identity is already in the room.
        if (currentParticipant != null && currentParticipant !== participant) {
            return
        }
        listener?.onRemoteSnapshot(false)
        val identity = participantIdentity(participant)
        if (identity.isEmpty() || !remoteIdentities.remove(identity)) return
        L.i(TAG, "remote offline room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantOffline(identity, reason)
    }

    /**
     * Falls back to the participant's session id when it has no identity.
     */
    private fun participantIdentity(
        participant: RemoteParticipant,
    ): String = participant.identity?.value ?: participant.sid.value

    fun availableAudioRoutes(): List<AudioRoute> {
        return room?.audioSwitchHandler?.availableAudioDevices.orEmpty()
            .map { audioRouteOf(it) }
            .filter { it != AudioRoute.UNKNOWN }
    }

    /**
     * Unavailable routes are ignored. The choice is kept as the preferred route, and
     * speakerEnabled follows whether it is the speaker.
     */
    fun selectAudioRoute(route: AudioRoute) {
        if (route !in availableAudioRoutes()) {
            return
        }
        preferredAudioRoute = route
        speakerEnabled = route == AudioRoute.SPEAKER
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    private fun audioRouteOf(device: AudioDevice): AudioRoute {
        return when (device) {
            is AudioDevice.Speakerphone -> AudioRoute.SPEAKER
            is AudioDevice.BluetoothHeadset -> AudioRoute.BLUETOOTH
            is AudioDevice.WiredHeadset -> AudioRoute.WIRED_HEADSET
            is AudioDevice.Earpiece -> AudioRoute.EARPIECE
            else -> AudioRoute.UNKNOWN
        }
    }

    /**
     * Uses the user's chosen route when present; otherwise the speaker when enabled, else
     * Bluetooth, wired headset, then earpiece. With no preference, speaker off and devices
     * [Earpiece, BluetoothHeadset], Bluetooth is selected. The device is switched only when it
     * differs from the current one.
     */
    internal fun applyAudioRoute() {
        val audioSwitch = room?.audioSwitchHandler ?: return
        val devices = audioSwitch.availableAudioDevices
        val preferred = preferredAudioRoute
        val target = devices.firstOrNull { device ->
            preferred != null && audioRouteOf(device) == preferred
        } ?: if (speakerEnabled) {
            devices.firstOrNull { it is AudioDevice.Speakerphone }
        } else {
            devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
                ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
                ?: devices.firstOrNull { it is AudioDevice.Earpiece }
        }
        if (target != null && audioSwitch.selectedAudioDevice != target) {
            audioSwitch.selectDevice(target)
            L.i(
                TAG,
                "audio route=${target::class.java.simpleName}, speaker=$speakerEnabled",
            )
        }
    }

    /**
     * The generation is bumped before teardown so callbacks still in flight see a stale join, and
     * the caller's callback runs last, once state is cleared.
     */
    internal fun failInitialJoin(code: Int, error: String) {
        val callback = pendingCallback
        pendingCallback = null
        generation.incrementAndGet()
        releaseInternal()
        callback?.onError(code, error)
    }

    /**
     * Writes one JSON line to logcat under CallLocalQA when local tracing is on. Room details are
     * filled in only while the room still belongs to this attempt, and errors while building the
     * line are swallowed.
     */
    internal fun localTrace(
        event: String,
        attempt: CallAttemptGate.Attempt?,
        roomObject: Room?,
        reason: String = "",
    ) {
        if (!CallLocalTrace.enabled()) {
            return
        }
        runCatching {
            val currentRoom = roomObject
                ?.takeIf { ownsForLocalTrace(attempt, it) }
            val publication = currentRoom?.localParticipant
                ?.getTrackPublication(Track.Source.MICROPHONE)
            val state = currentRoom?.state
            Log.i(
                "CallLocalQA",
                JSONObject()
                    .put("event", event)
                    .put("room", this.currentRoom)
                    .put("owner", System.identityHashCode(this))
                    .put("roomObject", System.identityHashCode(roomObject))
                    .put("attempt", attempt?.id)
                    .put("generation", generation.get())
                    .put("current", ownsForLocalTrace(attempt, roomObject))
                    .put("state", state?.name)
                    .put("sid", currentRoom?.localParticipant?.sid?.value)
                    .put(
                        "peers",
                        JSONArray(
                            currentRoom?.remoteParticipants?.values?.map { it.sid.value }.orEmpty(),
                        ),
                    )
                    .put("localPublished", publication != null)
                    .put("muted", publication?.muted)
                    .put("microphoneExpected", microphoneExpected())
                    .put("pendingIntent", pendingMicrophoneIntent)
                    .put("awaitingRepublish", awaitingMicrophoneRepublish)
                    .put("reason", reason)
                    .toString(),
            )
        }
    }

    /**
     * Checks closing, room, attempt and login like current(), but requires a non-null room and
     * never schedules a release on a login change.
     */
    internal fun ownsForLocalTrace(
        attempt: CallAttemptGate.Attempt?,
        roomObject: Room?,
    ): Boolean {
        return !closing && roomObject != null && roomObject === room &&
            attempts.current(attempt) &&
            callAuth == BaseApp.inst().loginCertificate?.imToken.orEmpty() &&
            callChatAuth == BaseApp.inst().loginCertificate?.chatToken.orEmpty() &&
            currentIdentity == BaseApp.inst().loginCertificate?.userID.orEmpty()
    }

    /**
     * Releases the active room and its jobs; the camera state is kept when
     * [preserveMediaIntent] is true.
     */
    private fun disposeActiveRoom(preserveMediaIntent: Boolean = false) {
        localTrace("dispose_room", currentAttempt, room)
        localQaJob?.cancel()
        localQaJob = null
        evidenceSampleJob?.cancel()
        evidenceSampleJob = null
        // The evidence capture is ended only when a room existed.
        if (room != null) {
            callEvidence?.end("cleanup")
        }
        audioVisualizer.clear()
        renewalClient.cancel()
        rtcSession?.close()
        rtcSession = null
        initialTransportConnected = false
        cameraRecoveryJob?.cancel()
        cameraRecoveryJob = null
        captureMode = null
        // room is cleared before jobs are cancelled and the SDK room disconnected, so code resumed
        // by those cancellations already sees another room and stops.
        val disposedRoom = room
        room = null
        // Invalidates camera operations still in flight.
        cameraOperationGeneration.incrementAndGet()
        microphoneChangeJob?.cancel()
        microphoneChangeJob = null
        // A preserved intent keeps phone-call state and heartbeat history for the next room;
        // otherwise both reset.
        stopFastNetworkMonitoring(!preserveMediaIntent)
        connectJob?.cancel()
        connectJob = null
        eventJob?.cancel()
        eventJob = null
        setLocalVideoTrack(null)
        updateRemoteVideoTrack(null)
        if (!preserveMediaIntent) {
            cameraEnabled = false
            listener?.onLocalCameraStateChanged(false, cameraPosition == CameraPosition.FRONT)
        }
        // The device listener is removed before disconnecting, so it cannot reapply a route to a
        // room being torn down.
        disposedRoom?.audioSwitchHandler?.unregisterAudioDeviceChangeListener(audioDeviceListener)
        runCatching { disposedRoom?.disconnect() }
        runCatching { disposedRoom?.release() }
        room = null
        microphonePublication = null
        awaitingMicrophoneRepublish = false
        // The peer list is emptied and the listener told no peer is present, so the next room
        // starts its own join announcements.
        remoteIdentities.clear()
        listener?.onRemoteSnapshot(false)
    }

    fun isCameraEnabled(): Boolean = cameraEnabled

    fun setMicrophoneEnabled(enabled: Boolean) {
        setMicrophoneEnabled(enabled, null)
    }

    // A system call state of 0 means no phone call is interrupting the session.
    private fun microphoneExpected(): Boolean = microphoneEnabled && systemCallState == SYSTEM_CALL_IDLE

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; Main.immediate runs
     * work at once when already on the main thread.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * closing is set first so every current() check fails during teardown. A stored microphone
     * callback gets an error; timers, status queries and token requests stop; the room is
     * disposed; call identity and login tokens are cleared. finishEvidence false keeps the capture
     * for a join that reuses it.
     */
    private fun releaseInternal(finishEvidence: Boolean = true) {
        closing = true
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
        cameraOperationGeneration.incrementAndGet()
        detachVideoRenderers()
        // Cancelled last, after each job was cancelled on its own; joinVoiceRoom creates a new
        // scope.
        scope.cancel()
    }

    /**
     * The JvmName avoids a JVM signature clash between this property's getter and
     * getCurrentAudioRoute().
     */
    private val currentAudioRoute: AudioRoute
        @JvmName("currentAudioRouteValue") get() = getCurrentAudioRoute()

    /** A voice-processing refresh is the latest while the call generation it was made for holds. */
    private val voiceProcessingRefreshGeneration: AtomicInteger
        get() = generation

    /**
     * True when the user muted or a phone call is active.
     */
    private val muted: Boolean
        get() = !microphoneExpected()

    private fun isCallPeer(participant: Participant): Boolean = isExpectedPeer(participant)

    /** The token callback of a retried initial join; a failure retries again or ends the join. */
    private fun retryInitialJoinCallback(
        attempt: CallAttemptGate.Attempt,
        previousCode: Int,
        previousError: String,
    ) = object : LiveKitTokenClient.Callback {
        override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
            if (!current(attempt)) return
            diagnostic("token_ready", attempt)
            // Takes the generation at answer time, since a retry keeps the generation of the
            // original join.
            connect(generation.get(), attempt, credentials, isRecovery = false)
        }

        // A plain token error on a retry ends the join with the first failure's code and message.
        override fun onError(code: Int, error: String) {
            if (current(attempt)) failInitialJoin(previousCode, previousError)
        }

        override fun onFailure(code: Int, error: String, cause: Throwable) {
            if (!current(attempt)) return
            retryInitialJoin(attempt, code, error, recoverable = InitialCallFailure.recoverable(cause))
        }
    }

    /** Connected, with a participant session, and with the microphone published when expected. */
    private fun sessionHealth(activeRoom: Room): Boolean =
        activeRoom === room && activeRoom.state == Room.State.CONNECTED &&
            activeRoom.localParticipant.sid.value.isNotEmpty() &&
            (!microphoneExpected() ||
                activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null)

    /** Hands a renewed relay configuration to [done], or null when the renewal failed. */
    private fun renewCallback(
        attempt: CallAttemptGate.Attempt,
        activeRoom: Room,
        done: (io.openim.android.ouicore.net.PlatformRtcConfig?) -> Unit,
    ) = object : LiveKitTokenClient.Callback {
        override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
            if (!current(attempt, activeRoom)) return
            done(credentials.rtcConfig)
        }

        override fun onError(code: Int, error: String) {
            CallRecoveryDiagnostics.credentialRenewal(currentRoom, false, null)
            done(null)
        }

        override fun onFailure(code: Int, error: String, cause: Throwable) {
            CallRecoveryDiagnostics.credentialRenewal(currentRoom, !InitialCallFailure.recoverable(cause), cause)
            done(null)
        }
    }

    /** Warms the DNS answer of the relay host; a failure is left to the connect itself. */
    private fun probeHost(host: String) {
        runCatching { AppDns.INSTANCE.lookup(host) }
    }

    /** A phone call began: the microphone is silenced and the route reapplied. */
    private suspend fun recoverSystemCallActive(requestGeneration: Int, activeRoom: Room) {
        if (requestGeneration != generation.get() || room !== activeRoom) return
        silenceExistingMicrophone(activeRoom)
        applyAudioRoute()
        refreshVoiceProcessing(activeRoom, requestGeneration)
    }

    /** A phone call ended: after a short wait the wanted microphone and route come back. */
    private suspend fun recoverSystemCallEnded(requestGeneration: Int, activeRoom: Room) {
        delay(SYSTEM_CALL_AUDIO_RECOVERY_DELAY_MS)
        if (requestGeneration != generation.get() || room !== activeRoom) return
        // Without a current attempt there is nothing to restore.
        val attempt = currentAttempt ?: return
        applyDesiredMicrophone(activeRoom, attempt)
        applyPendingMicrophoneToPublishedTrack()
        applyAudioRoute()
        refreshVoiceProcessing(activeRoom, requestGeneration)
    }

    private class TokenRequest(val room: String, val identity: String)

    private class Authorized(val credentials: LiveKitTokenClient.Credentials)

    /** Null when the call has no identity or chat session left to ask with. */
    private fun requestWithAuthorization(roomId: String): TokenRequest? =
        if (roomId.isEmpty() || currentIdentity.isEmpty() || callChatAuth.isEmpty()) null
        else TokenRequest(roomId, currentIdentity)

    /** Requests a token; a generation that moved on while waiting cancels the answer. */
    private suspend fun LiveKitTokenClient.fetchAuthorized(
        request: TokenRequest,
        generation: AtomicInteger,
        scope: CoroutineScope,
    ): Authorized {
        val requestGeneration = generation.get()
        // Cancelling the coroutine cancels the token client. A reply after the generation moved or
        // the scope stopped resumes with CancellationException, which recovery treats as a quiet
        // stop; onError wraps the message in IllegalStateException and onFailure passes the cause
        // through.
        return suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { cancel() }
            request(request.room, request.identity, object : LiveKitTokenClient.Callback {
                override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
                    if (generation.get() != requestGeneration || !scope.isActive) {
                        continuation.resumeWithException(CancellationException("stale token"))
                    } else {
                        continuation.resume(Authorized(credentials))
                    }
                }

                override fun onError(code: Int, error: String) {
                    continuation.resumeWithException(IllegalStateException(error))
                }

                override fun onFailure(code: Int, error: String, cause: Throwable) {
                    continuation.resumeWithException(cause)
                }
            })
        }
    }

    private fun LiveKitTokenClient.websocketUrl(credentials: LiveKitTokenClient.Credentials): String =
        credentials.serverUrl

    /** Routes the events of a room joined by manual recovery, so its loss is seen as well. */
    private fun wireAttemptLoss(next: Room) {
        // The previous collector is cancelled. The attempt is read per event because recovery may
        // replace it, and only events of the room that is current are handled.
        eventJob?.cancel()
        eventJob = scope.launch {
            next.events.events.collect { event ->
                val attempt = currentAttempt ?: return@collect
                if (room === next && current(attempt, next)) handleRoomEvent(event, attempt)
            }
        }
    }

    /**
     * Uses the category from RtcRequestEvidence, or the exception's class name when it gives none.
     */
    private fun requestErrorCode(error: Throwable): String =
        io.openim.android.ouicore.diagnostics.RtcRequestEvidence.failure(error)?.category
            ?: error.javaClass.simpleName

    private fun isRecoverableRequestFailure(error: Throwable): Boolean =
        InitialCallFailure.recoverable(error)

    companion object {
        private const val TAG = "LiveKitVoiceController"
        private const val CONNECT_TIMEOUT_MS = 30_000L
        /**
         * Three manual recovery waits adding up to 10 s (2 + 4 + 4).
         * Its size is the cap on non-transport recovery attempts.
         */
        private val MANUAL_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)
        private const val AUDIO_RECOVERY_TIMEOUT_MS = 8_000L
        private const val HEARTBEAT_INTERVAL_MS = 1_000L
        // 2.8 s is just under three missed 1 s heartbeats.
        private const val HEARTBEAT_TIMEOUT_MS = 2_800L
        // Timely heartbeats needed in a row before a lost peer counts as back.
        private const val HEARTBEAT_RECOVERY_COUNT = 2
        // Heartbeats and immediate phone-state updates share this topic and its two-byte layout.
        private const val HEARTBEAT_TOPIC = "aiyu.call.heartbeat.v1"
        private const val HEARTBEAT_VERSION: Byte = 1
        // How long a missing network must last before the local loss is recorded.
        private const val LOCAL_NETWORK_LOSS_CONFIRM_MS = 350L
        // Quality values passed to onConnectionQualityChanged.
        const val NETWORK_QUALITY_UNKNOWN = 0
        const val NETWORK_QUALITY_GOOD = 1
        const val NETWORK_QUALITY_POOR = 2
        const val NETWORK_QUALITY_LOST = 3
        // State values passed to onReconnectStateChanged.
        private const val STATE_CONNECTED = 3
        private const val STATE_RECONNECTING = 4
        // Same numbers as TelephonyManager's CALL_STATE_IDLE, RINGING and OFFHOOK, and carried in
        // the second heartbeat byte.
        const val SYSTEM_CALL_IDLE = 0
        const val SYSTEM_CALL_RINGING = 1
        const val SYSTEM_CALL_ACTIVE = 2
        private const val SYSTEM_CALL_AUDIO_RECOVERY_DELAY_MS = 500L
        private const val SYSTEM_CALL_TOPIC = "aiyu.call.system-phone.v1"
        // Capture defaults set by configureAudioDefaults on every room this class creates,
        // including those from manual recovery.
        internal val VOICE_AUDIO_OPTIONS = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            typingNoiseDetection = true,
            highPassFilter = true,
        )
        private const val INITIAL_CALL_CONNECTION_TIMEOUT_MS = 30_000L

        // Limit for publishing the microphone during a recovery connect.
        private const val CALL_AUDIO_PUBLISH_TIMEOUT_MS = 8_000L

        // Minimum gap between two poor or lost quality diagnostics.
        private const val QualityDiagnosticCooldownMs = 10_000L
    }
}
