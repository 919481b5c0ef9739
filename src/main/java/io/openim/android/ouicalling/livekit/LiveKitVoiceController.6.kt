package io.openim.android.ouicalling.livekit

import android.os.SystemClock
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.utils.L
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch

// This file shows part 6 of 13 of the LiveKitVoiceController class. This part handles incoming
// room events and disconnects: it updates media state, recovery and the call evidence log.
// Members used here but declared in other parts:
//   private fun retryInitialJoin(previous: CallAttemptGate.Attempt, code: Int, error: String, recoverable: Boolean)
//   fun release()
//   fun scheduleManualRecovery(previous: CallAttemptGate.Attempt, reason: String, transportRetry: Boolean = true)
//   private fun endFailedConnection()
//   fun current(attempt: CallAttemptGate.Attempt, activeRoom: Room): Boolean
//   private fun finishRecoveryBudget()
//   fun isExpectedPeer(participant: Participant): Boolean
//   private fun syncRemoteMediaReadiness(activeRoom: Room)
//   fun syncAudioVisualization(track: Track? = null, participant: Participant? = null)
//   private fun silenceExistingMicrophone(activeRoom: Room?)
//   private fun applyPendingMicrophoneToPublishedTrack()
//   fun diagnostic(s: String, attempt: CallAttemptGate.Attempt, l: Long = 0L): Future<*>
//   private fun syncRemoteParticipants(activeRoom: Room)
//   private fun notifyCurrentQuality(participant: Participant): Int?
//   private fun handleRemoteHeartbeat(data: ByteArray)
//   private fun handleRemoteSystemCallState(state: Int?)
//   private fun syncVideoTracks(activeRoom: Room)
//   private fun syncRemoteVideoTrack(activeRoom: Room?)
//   private fun updateRemoteVideoTrack(remoteVideoTrack: VideoTrack?)
//   private fun remoteConnected(participant: RemoteParticipant)
//   private fun remoteDisconnected(participant: RemoteParticipant, reason: Int)
//   fun applyAudioRoute()
//   private fun microphoneExpected(): Boolean
//   interface Listener
class LiveKitVoiceController {

    private lateinit var generation: AtomicInteger

    internal var room: Room? = null

    private lateinit var attempts: CallAttemptGate
    private lateinit var audioVisualizer: CallAudioLevelVisualizer
    private lateinit var scope: CoroutineScope
    private var rtcSession: PlatformRtcSession? = null

    private var listener: Listener? = null
    internal var currentRoom: String? = null
    private var currentIdentity: String? = null
    private var expectedPeerIdentity: String? = null

    internal var localJoined = false
    private var remoteVideoTrack: VideoTrack? = null
    private var microphoneEnabled = false

    private var pendingMicrophoneIntent = false
    private var awaitingMicrophoneRepublish = false
    private var microphonePublication: LocalTrackPublication? = null

    internal var initialTransportConnected = false
    internal var closing = false
    private var retired = false
    internal var recoveryAttempts = 0

    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var lastQualityDiagnosticAtMs = 0L

    // Walks the cause chain looking for a connect timeout.
    internal fun isConnectionTimeout(error: Throwable?): Boolean {
        var cause = error
        while (cause != null) {
            // Both coroutine timeouts and socket timeouts count, at any depth in the cause chain.
            if (cause is TimeoutCancellationException || cause is SocketTimeoutException) return true
            cause = cause.cause
        }
        return false
    }

    internal fun handleRoomEvent(event: RoomEvent, attempt: CallAttemptGate.Attempt) {
        // Readiness is re-synced before the per-event handling below, so it reflects the room as
        // the SDK reports it, not this controller's updated fields.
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
                callEvidence?.evidence?.participant(event.participant.sid.value)
                callEvidence?.event("local_published", "sdk", null, null)
                // A publication that is not a LocalTrackPublication leaves this null.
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
                    // The intent stays pending, so the microphone can be restored after the user
                    // acts.
                    pendingMicrophoneIntent = true
                    event.track.enabled = false
                    listener?.onMicrophoneRestoreRequiresUserAction()
                }
            is RoomEvent.TrackSubscribed -> {
                if (isExpectedPeer(event.participant) && event.publication.source == Track.Source.MICROPHONE) {
                    callEvidence?.event("remote_subscribed", "sdk", null, null)
                }
                // Only an unmuted camera video track from the expected peer is shown.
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
                if (event.participant == room?.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    microphonePublication = event.publication as? LocalTrackPublication
                    // An unpublish arms the republish wait only during recovery.
                    if (attempts.recovering(attempt)) {
                        awaitingMicrophoneRepublish = microphonePublication?.muted == false
                    }
                    // If the microphone is not expected after the unpublish, the existing track is
                    // silenced.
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
                // Data from any identity other than the expected peer is dropped. If both
                // identities are null, the comparison passes.
                if (event.participant?.identity?.value != expectedPeerIdentity) return
                val payload = event.data
                if (event.topic == TopicHeartbeat) {
                    handleRemoteHeartbeat(payload)
                } else if (event.topic == TopicSystemCallState) {
                    // Only the first byte is read. An empty payload passes null.
                    handleRemoteSystemCallState(payload.firstOrNull()?.toInt())
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                val quality = notifyCurrentQuality(event.participant) ?: return
                // Only qualities 2 and 3 produce a diagnostic.
                if (quality == 2 || quality == 3) {
                    val now = SystemClock.elapsedRealtime()
                    // The two qualities share one 10 s cooldown, and the stamp moves only when a
                    // diagnostic is sent. If one is sent at 20_000 ms, an event at 25_000 is
                    // suppressed and one at 30_000 is sent.
                    if (now - lastQualityDiagnosticAtMs >= QualityDiagnosticCooldownMs) {
                        lastQualityDiagnosticAtMs = now
                        diagnostic(
                            if (quality == 3) "quality_lost"
                            else "quality_poor",
                            attempt,
                        )
                    }
                }
            }
            is RoomEvent.Reconnecting -> {
                finishRecoveryBudget()
                // If the local participant has no microphone publication now, the last known one
                // is kept.
                room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.let {
                    microphonePublication = it
                }
                // A republish is awaited only if the known publication is unmuted. With no
                // publication this is false.
                awaitingMicrophoneRepublish = microphonePublication?.muted == false
                attempts.sdkRecovery(attempt, true)
                diagnostic("sdk_reconnecting", attempt)
                audioVisualizer.clear()
                listener?.onRemoteSnapshot(false)
                listener?.onReconnectStateChanged(
                    true,
                    4,
                    0,
                    currentRoom,
                )
            }
            is RoomEvent.Reconnected -> {
                // reapply is launched and not awaited, so the steps below run before it finishes.
                scope.launch { rtcSession?.reapply() }
                attempts.sdkRecovery(attempt, false)
                // Without a room, the rest of reconnect handling and the audio visualization sync
                // are skipped.
                val joinedRoom = room ?: return
                callEvidence?.evidence?.participant(joinedRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                diagnostic("sdk_transport_restored", attempt)
                syncRemoteParticipants(joinedRoom)
                syncVideoTracks(joinedRoom)
                applyAudioRoute()
                listener?.onReconnectStateChanged(
                    false,
                    3,
                    0,
                    currentRoom,
                )
                if (localJoined) {
                    // The success callback and the counter reset happen only when claimReady
                    // returns true for this attempt.
                    if (attempts.claimReady(attempt)) {
                        recoveryAttempts = 0
                        listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                    }
                    applyPendingMicrophoneToPublishedTrack()
                    // The user must act only when the microphone is wanted and expected, no
                    // publication exists after reconnecting, and the last known publication was
                    // muted. The intent is cleared here, unlike after a publication failure.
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
                L.e(Tag, "failed to connect event room=$currentRoom, error=${event.error.message}")
            else -> Unit
        }
        // This runs after the first when, so visualization sees the updated publication and video
        // state. Branches that return early skip it, such as Reconnected with no room.
        when (event) {
            is RoomEvent.TrackMuted -> syncAudioVisualization(event.publication.track)
            is RoomEvent.TrackUnpublished -> syncAudioVisualization(event.publication.track)
            is RoomEvent.TrackUnsubscribed -> syncAudioVisualization(event.track)
            is RoomEvent.ParticipantDisconnected -> syncAudioVisualization(participant = event.participant)
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublicationFailed,
            is RoomEvent.Reconnected,
            -> syncAudioVisualization()
            else -> Unit
        }
    }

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
        // Evidence is recorded before this check, so a current attempt that the client itself
        // disconnects still logs sdk_disconnected. A closing controller or a client-initiated
        // disconnect stops here, with no recovery and no release.
        if (closing || event.reason == DisconnectReason.CLIENT_INITIATED) return
        if (!current(attempt, event.room)) return
        audioVisualizer.clear()
        attempts.sdkRecovery(attempt, false)
        if (event.reason == DisconnectReason.DUPLICATE_IDENTITY) {
            diagnostic("terminal_duplicate_identity", attempt)
            val roomId = currentRoom
            // The generation is read before the listener callback, which may start a newer session
            // and advance it.
            val endingGeneration = generation.get()
            // closing and retired are set before the listener runs, so any later Disconnected for
            // this attempt returns early at the closing check above.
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
        // The raw reason name goes to the log and to recovery. The retry gets the localized
        // failure text.
        val reason = event.reason.name
        val error = BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_connection_failed)
        L.e(Tag, "unexpected disconnect room=$currentRoom, reason=${event.reason}, error=$reason")
        // localJoined chooses the path. A joined call gets manual recovery, and a call still
        // joining retries the initial join.
        if (localJoined) {
            scheduleManualRecovery(attempt, reason)
        } else {
            // An initial join counts as recoverable only if the transport never connected. A join
            // that drops after the transport came up goes to retryInitialJoin as non-recoverable.
            retryInitialJoin(attempt, -3, error, recoverable = !initialTransportConnected)
        }
    }

    companion object {
        private const val Tag = "LiveKitVoiceController"
        private const val TopicHeartbeat = "aiyu.call.heartbeat.v1"
        private const val TopicSystemCallState = "aiyu.call.system-phone.v1"

        private const val QualityDiagnosticCooldownMs = 10_000L
    }
}
