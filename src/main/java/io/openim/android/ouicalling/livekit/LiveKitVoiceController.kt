package io.openim.android.ouicalling.livekit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.net.AppEndpoints
import io.openim.android.ouicore.utils.L
import io.openim.android.sdk.models.SignalingInfo
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex

/**
 * Runs a one-to-one LiveKit call: it fetches a token, connects, and tracks the network, phone
 * calls, audio routes and peer heartbeats, reporting to an optional listener.
 */
class LiveKitVoiceController(
    context: Context,
    private val listener: Listener?,
) {
    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    enum class AudioRoute {
        SPEAKER,
        BLUETOOTH,
        WIRED_HEADSET,
        EARPIECE,
        UNKNOWN
    }

    /**
     * The application context is kept so the controller does not hold on to the caller's context.
     */
    private val appContext = context.applicationContext
    private val tokenClient = LiveKitTokenClient()
    private val renewalClient = LiveKitTokenClient()
    private val statusClient = CallSessionStatusClient()
    private var rtcSession: PlatformRtcSession? = null
    private var callAuth = ""
    private var callChatAuth = ""
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var latestStatusQuery = ""
    private val generation = AtomicInteger(0)
    private val attempts = CallAttemptGate()
    private var currentAttempt: CallAttemptGate.Attempt? = null
    private var closing = false
    private var retired = false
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
    private var microphonePublication: LocalTrackPublication? = null
    private val microphoneMutex = Mutex()
    private val audioVisualizer = CallAudioLevelVisualizer(
        { level: Float -> listener?.onAudioLevelChanged(level) },
        { message -> L.i(TAG, message.toString()) },
        { message -> L.i(TAG, message.toString()) },
        { message -> L.i(TAG, message.toString()) },
    )
    private var routeLease: AppEndpoints.CallLease? = null

    private var room: Room? = null
    private var currentRoom = ""
    private var currentIdentity = ""
    private var expectedPeerIdentity = ""
    private var localVideoTrack: LocalVideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null
    private var captureMode: CallVideoMode? = null
    private var speakerEnabled = true
    private var microphoneEnabled = true
    private var cameraEnabled = false
    private var cameraPosition: CameraPosition = CameraPosition.BACK
    private val cameraOperationGeneration = AtomicInteger(0)
    private val cameraOperationMutex = Mutex()
    private val remoteIdentities = linkedSetOf<String>()
    private var lastQualityDiagnosticAtMs = -10_000L
    private var recoveryAttempts = 0
    private var initialTransportConnected = false
    private var localJoined = false
    private var localConnectivityLost = false
    private var localNetworkLossJob: Job? = null
    private var lastRemoteHeartbeatAtMs = 0L
    private var remoteHeartbeatLost = false
    private var remoteHeartbeatRecoveryCount = 0
    private var remoteHeartbeatObserved = false
    private var heartbeatJob: Job? = null
    private var systemCallRecoveryJob: Job? = null
    private var systemCallState = SYSTEM_CALL_IDLE
    private var remoteSystemCallState = SYSTEM_CALL_IDLE
    private var preferredAudioRoute: AudioRoute? = null
    private var networkCallbackRegistered = false
    private var phoneStateReceiverRegistered = false
    private var awaitingMicrophoneRepublish = false

    private var pendingCallback: JoinCallback? = null
    private var pendingJoinToken: String? = null
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    private var pendingMicrophoneIntent = false
    private var initialRetry: InitialCallRetry? = null
    private var joinRequested = false
    private var heartbeatInvalidReported = false
    private var heartbeatSendFailureReported = false

    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Every availability, loss or capability change only schedules a check rather than acting
     * directly.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleLocalConnectivityCheck()
        }

        override fun onLost(network: Network) {
            scheduleLocalConnectivityCheck()
        }

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities,
        ) {
            scheduleLocalConnectivityCheck()
        }
    }
    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other broadcast actions are ignored.
            if (intent?.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
            // Unrecognised phone states are dropped so the last known state is kept.
            val nextState = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_RINGING -> SYSTEM_CALL_RINGING
                TelephonyManager.EXTRA_STATE_OFFHOOK -> SYSTEM_CALL_ACTIVE
                TelephonyManager.EXTRA_STATE_IDLE -> SYSTEM_CALL_IDLE
                else -> return
            }
            handleSystemCallState(nextState)
        }
    }
    /**
     * The device list is ignored; any device change reapplies the preferred route and, if a room
     * exists, refreshes voice processing for the current generation.
     */
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, selectedDevice ->
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * Returns an empty string when there is no room or no session id yet.
     */
    fun localParticipantSession(): String =
        room?.localParticipant?.sid?.value.orEmpty()

    fun evidenceEvent(step: String, source: String, reason: String) {
        // No-op until beginEvidence has created a capture.
        callEvidence?.event(step, source, reason, null)
    }

    fun beginEvidence(room: String) {
        // Later calls keep the existing capture, so repeated joins add to one record.
        if (callEvidence == null) {
            callEvidence = TemporaryCallDiagnostics.begin(room)
        }
    }

    fun joinVoiceRoom(
        signalingInfo: SignalingInfo?,
        callback: JoinCallback,
    ) {
        // Only one join is accepted per instance: once joinRequested is set, or after retirement,
        // later calls return without invoking the callback.
        if (retired || joinRequested) return
        val invitation = signalingInfo?.invitation
        val roomName = invitation?.roomID.orEmpty().trim()
        val localUserId = BaseApp.inst().loginCertificate?.userID.orEmpty().trim()
        var peerUserId = invitation?.inviterUserID.orEmpty().trim()
        // When the local user is the inviter, the peer is the first other non-blank invitee.
        if (peerUserId == localUserId) {
            peerUserId = invitation?.inviteeUserIDList
                ?.firstOrNull { !it.isNullOrBlank() && it != localUserId }
                .orEmpty()
                .trim()
        }
        // Missing room, local user or peer fails with code -1 before any state changes, so
        // joinRequested stays false and a corrected join can still be made.
        if (roomName.isEmpty() || localUserId.isEmpty() || peerUserId.isEmpty()) {
            callback.onError(-1, BaseApp.inst().getString(R.string.voice_token_fetch_failed))
            return
        }
        // Set before releasing so a re-entrant join during teardown is rejected.
        joinRequested = true
        // Tears down any previous session but keeps the diagnostics capture, so one evidence trail
        // spans the whole call.
        releaseInternal(finishEvidence = false)
        // A fresh scope is needed because the release above may have cancelled the old one.
        scope = newScope()
        // Bumping the generation makes callbacks from earlier sessions fail their generation check
        // and return.
        val requestGeneration = generation.incrementAndGet()
        closing = false
        routeLease = AppEndpoints.holdCallRoute()
        currentRoom = roomName
        beginEvidence(roomName)
        currentIdentity = localUserId
        expectedPeerIdentity = peerUserId
        callAuth = BaseApp.inst().loginCertificate?.imToken.orEmpty()
        callChatAuth = BaseApp.inst().loginCertificate?.chatToken.orEmpty()
        initialRetry = InitialCallRetry(
            { SystemClock.elapsedRealtime() },
            invitation?.inviterUserID == localUserId,
        )
        armInitialDeadline()
        // Each join gets its own attempt. Token callbacks compare against it so that only the
        // latest attempt can act.
        val attempt = attempts.begin()
        currentAttempt = attempt
        diagnostic("token_start", attempt)
        recoveryAttempts = 0
        pendingCallback = callback
        // Start time for the elapsedMs reported with token anomalies.
        val tokenStartedAt = android.os.SystemClock.elapsedRealtime()
        L.i(TAG, "join start room=$roomName, identity=$localUserId")
        tokenClient.request(
            roomName,
            localUserId,
            object : LiveKitTokenClient.Callback {
                override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
                    // Both the attempt and the generation must still match, otherwise a late token
                    // could connect into a newer session.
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
                    // An error reply from the token service ends the initial join without a retry.
                    failInitialJoin(code, error)
                }

                override fun onFailure(code: Int, error: String, cause: Throwable) {
                    if (!current(attempt)) return
                    reportAnomaly(
                        "rtc_join_failed",
                        "token_request_failed",
                        "rtc_token",
                        elapsedMs = android.os.SystemClock.elapsedRealtime() - tokenStartedAt,
                        cause = cause,
                    )
                    // A transport failure goes to the retry path, which is told from the cause
                    // whether a retry is worthwhile.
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

    companion object {
        private const val TAG = "LiveKitVoiceController"
        private const val CONNECT_TIMEOUT_MS = 30_000L
        /**
         * Three manual recovery waits adding up to 10 s (2 + 4 + 4).
         */
        private val MANUAL_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)
        private const val AUDIO_RECOVERY_TIMEOUT_MS = 8_000L
        private const val HEARTBEAT_INTERVAL_MS = 1_000L
        /**
         * 2.8 s is a little under three 1 s heartbeat intervals, so two missed beats are tolerated
         * before the peer counts as lost.
         */
        private const val HEARTBEAT_TIMEOUT_MS = 2_800L
        private const val HEARTBEAT_RECOVERY_COUNT = 2
        private const val HEARTBEAT_TOPIC = "aiyu.call.heartbeat.v1"
        private const val HEARTBEAT_VERSION: Byte = 1
        private const val LOCAL_NETWORK_LOSS_CONFIRM_MS = 350L
        const val NETWORK_QUALITY_UNKNOWN = 0
        const val NETWORK_QUALITY_GOOD = 1
        const val NETWORK_QUALITY_POOR = 2
        const val NETWORK_QUALITY_LOST = 3
        private const val STATE_CONNECTED = 3
        private const val STATE_RECONNECTING = 4
        const val SYSTEM_CALL_IDLE = 0
        const val SYSTEM_CALL_RINGING = 1
        const val SYSTEM_CALL_ACTIVE = 2
        private const val SYSTEM_CALL_AUDIO_RECOVERY_DELAY_MS = 500L
        private const val SYSTEM_CALL_TOPIC = "aiyu.call.system-phone.v1"
        internal val VOICE_AUDIO_OPTIONS = LocalAudioTrackOptions(true, true, true, true, true)
    }

}
