package io.openim.android.ouicalling.livekit

import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.openim.android.ouicalling.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.utils.L
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject

class LiveKitVoiceController(private val listener: Listener?) {
    private var awaitingMicrophoneRepublish = false
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var cameraEnabled = false
    private var cameraRecoveryJob: Job? = null
    private var captureMode: CallVideoMode? = null
    internal var closing = false
    private var connectJob: Job? = null
    internal var currentAttempt: CallAttemptGate.Attempt? = null
    private var eventJob: Job? = null
    private var evidenceSampleJob: Job? = null
    private var initialTransportConnected = false
    private var localQaJob: Job? = null
    private var microphoneChangeJob: Job? = null
    private var microphonePublication: LocalTrackPublication? = null
    private var pendingCallback: JoinCallback? = null
    private var pendingMicrophoneIntent = false
    private var preferredAudioRoute: AudioRoute? = null
    internal var room: Room? = null
    private var rtcSession: PlatformRtcSession? = null
    private val renewalClient = LiveKitTokenClient()
    private var callChatAuth: String = ""
    internal val generation = AtomicInteger()
    private val attempts = CallAttemptGate()
    private var callAuth: String = ""
    private val audioVisualizer = CallAudioLevelVisualizer()
    internal var currentRoom: String = ""
    private var currentIdentity: String = ""
    internal var speakerEnabled = false
    internal var cameraPosition = CameraPosition.FRONT
    private val cameraOperationGeneration = AtomicInteger()
    /** 当前通话空间内的远端身份，用在线通知驱动 UI。 */
    private val remoteIdentities = LinkedHashSet<String>()
    /**
     * Re-applies the route on every device list change, so a newly attached headset or lost
     * Bluetooth link re-targets output.
     */
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ ->
        applyAudioRoute()
    }

    companion object

    private fun cameraUnavailableMessage(): String {
        return BaseApp.inst().getString(R.string.call_camera_unavailable)
    }

    private fun remoteConnected(participant: RemoteParticipant) {
        if (!isExpectedPeer(participant)) return
        notifyCurrentQuality(participant) ?: return
        val identity = participantIdentity(participant)
        // Set insertion rejects duplicates, so a peer that reconnects under the same identity is
        // announced only once.
        if (identity.isEmpty() || !remoteIdentities.add(identity)) return
        L.i("LiveKitVoiceController", "remote joined room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantJoined(identity)
    }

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
        // The snapshot is cleared before the identity check, so it goes false even for a peer that
        // was never recorded as joined.
        listener?.onRemoteSnapshot(false)
        val identity = participantIdentity(participant)
        // The offline notice fires only for an identity that was recorded as joined, so a repeated
        // disconnect reports once.
        if (identity.isEmpty() || !remoteIdentities.remove(identity)) return
        L.i("LiveKitVoiceController", "remote offline room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantOffline(identity, reason)
    }

    private fun participantIdentity(
        participant: RemoteParticipant,
    ): String = participant.identity?.value ?: participant.sid.value

    enum class AudioRoute {
        SPEAKER,
        BLUETOOTH,
        WIRED_HEADSET,
        EARPIECE,
        UNKNOWN,
    }

    fun availableAudioRoutes(): List<AudioRoute> {
        // Empty when there is no room; UNKNOWN devices are dropped, so callers only see routes
        // they can select.
        return room?.audioSwitchHandler?.availableAudioDevices.orEmpty()
            .map { audioRouteOf(it) }
            .filter { it != AudioRoute.UNKNOWN }
    }

    fun selectAudioRoute(route: AudioRoute) {
        // Routes not currently available are ignored, leaving the preference and speaker flag
        // unchanged.
        if (route !in availableAudioRoutes()) {
            return
        }
        preferredAudioRoute = route
        // Keeps the speaker flag consistent with the choice, so the fallback in applyAudioRoute
        // agrees if the preferred device later disappears.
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

    internal fun applyAudioRoute() {
        val audioSwitch = room?.audioSwitchHandler ?: return
        val devices = audioSwitch.availableAudioDevices
        val preferred = preferredAudioRoute
        // An available preferred device wins. Otherwise, with speaker on, the speakerphone is
        // used. With speaker off, the order is Bluetooth, then wired headset, then earpiece.
        val target = devices.firstOrNull { device ->
            preferred != null && audioRouteOf(device) == preferred
        } ?: if (speakerEnabled) {
            devices.firstOrNull { it is AudioDevice.Speakerphone }
        } else {
            devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
                ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
                ?: devices.firstOrNull { it is AudioDevice.Earpiece }
        }
        // Selection is skipped when the target is already active, avoiding a redundant switch and
        // log line.
        if (target != null && audioSwitch.selectedAudioDevice != target) {
            audioSwitch.selectDevice(target)
            L.i(
                "LiveKitVoiceController",
                "audio route=${target::class.java.simpleName}, speaker=$speakerEnabled",
            )
        }
    }

    internal fun failInitialJoin(code: Int, error: String) {
        // The callback is taken and cleared before release, so it is invoked once and any later
        // read during teardown finds null.
        val callback = pendingCallback
        pendingCallback = null
        generation.incrementAndGet()
        releaseInternal()
        callback?.onError(code, error)
    }

    internal fun localTrace(
        event: String,
        attempt: CallAttemptGate.Attempt?,
        roomObject: Room?,
        reason: String = "",
    ) {
        // Tracing is opt-in. runCatching below keeps a failed trace from affecting the call.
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

    internal fun ownsForLocalTrace(
        attempt: CallAttemptGate.Attempt?,
        roomObject: Room?,
    ): Boolean {
        // A room counts as current only while not closing, for the active attempt, and while the
        // stored credentials and user id still match the logged-in account.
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
        if (room != null) {
            // The capture is only ended when a room existed, so a second dispose does not end it
            // again.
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
        val disposedRoom = room
        // The field is cleared before teardown so code reading room during disconnect sees no
        // active room.
        room = null
        // Invalidates camera operations still in flight.
        cameraOperationGeneration.incrementAndGet()
        microphoneChangeJob?.cancel()
        microphoneChangeJob = null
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
        // The device listener is removed before disconnect so route changes during teardown do not
        // reach applyAudioRoute.
        disposedRoom?.audioSwitchHandler?.unregisterAudioDeviceChangeListener(audioDeviceListener)
        // Each call is guarded separately so a failing disconnect still lets release and the
        // remaining state reset run.
        runCatching { disposedRoom?.disconnect() }
        runCatching { disposedRoom?.release() }
        room = null
        microphonePublication = null
        awaitingMicrophoneRepublish = false
        remoteIdentities.clear()
        listener?.onRemoteSnapshot(false)
    }

    interface JoinCallback {
        fun onSuccess(token: String)

        fun onError(code: Int, error: String)
    }

}
