package io.openim.android.ouicalling.livekit

import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.ClientDiagnostics
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import java.util.concurrent.Future
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Owns the LiveKit room connection of a voice call.
 */
class LiveKitVoiceController(private val appContext: Context) {
    companion object

    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val attempts = CallAttemptGate()
    private var pendingMicrophoneIntent = false
    private var awaitingMicrophoneRepublish = false
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var room: Room? = null

    private var closing = false

    private var currentRoom: String? = null

    private var currentIdentity: String? = null
    private var callAuth: String? = null
    private var callChatAuth: String? = null
    private var microphonePublication: LocalTrackPublication? = null

    enum class AudioRoute { SPEAKER, BLUETOOTH, WIRED_HEADSET, EARPIECE, UNKNOWN }

    private fun applyPendingMicrophoneToPublishedTrack() {
        // Applies the mic state only once a mic publication exists and no republish is pending;
        // otherwise the intent stays pending for a later call.
        if (!pendingMicrophoneIntent || awaitingMicrophoneRepublish) return
        val activeRoom = room ?: return
        val publication = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
            ?: return
        microphonePublication = publication
        // Mute flag and track enabled state are both driven by the same expectation, so the
        // published state and local capture agree.
        publication.setMuted(!microphoneExpected())
        publication.track?.enabled = microphoneExpected()
        syncAudioVisualization()
        completePendingMicrophone()
    }

    /**
     * Disables capture but keeps the publication, caching it so a later apply can re-enable the
     * same track.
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
    private var evidenceSampleJob: Job? = null
    private var callEvidence: TemporaryCallDiagnostics.Capture? =
        null

    private fun isSampleStillCurrent(
        evidence: TemporaryCallDiagnostics.Capture,
        controller: LiveKitVoiceController,
        attempt: CallAttemptGate.Attempt,
        room: Room?
    ): Boolean = evidence.current() && !closing && controller.attempts.current(attempt) &&
        controller.room == room

    private fun startEvidenceSamples(
        attempt: CallAttemptGate.Attempt,
        room: Room?
    ) {
        // Cancels any earlier loop so at most one sample loop runs per controller.
        evidenceSampleJob?.cancel()
        val evidence = callEvidence ?: return
        if (!evidence.current()) return
        evidenceSampleJob = scope.launch {
            val controller = this@LiveKitVoiceController
            while (isSampleStillCurrent(evidence, controller, attempt, room)) {
                delay(5_000L)
                // Re-checked after the wait because the attempt, room or capture may change during
                // the 5 s delay.
                if (!isSampleStillCurrent(evidence, controller, attempt, room)) break
                diagnostic("call_evidence_sample", attempt)
            }
        }
    }

    private fun diagnostic(
        stage: String,
        attempt: CallAttemptGate.Attempt,
        elapsedMs: Long = -1L
    ): Future<*>? {
        // The local trace runs even when client diagnostics are disabled.
        localTrace(stage, attempt, room)
        if (!ClientDiagnostics.enabled()) return null
        val activeEvidence = callEvidence
        // Deadline stages first record an app-side disconnect on the capture, before any stats
        // sampling.
        if (stage in setOf("initial_deadline", "recovery_deadline")) {
            activeEvidence?.event("disconnect_call", "app", "app_deadline", null)
        }
        // The participant SID is read now; the stats callback compares against it so a report
        // reused by a later participant session is not fed.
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
                // A failing audio-manager query only drops the level fact; the route and the rest
                // of the sample are kept.
                runCatching {
                    val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
                    // Guards the division; volume 3 of max 7 gives an outputLevel of about 0.43.
                    if (max > 0) {
                        facts["outputLevel"] =
                            audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL).toDouble() / max
                    }
                }
                // remoteMuted is set only when exactly one expected-peer microphone publication
                // exists; none or several leave it out.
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
                // A missing login certificate compares as empty strings, so a call started without
                // one still matches.
                !closing && attempts.current(attempt) &&
                    room == activeRoom &&
                    callAuth == (BaseApp.inst().loginCertificate?.imToken ?: "") &&
                    callChatAuth == (BaseApp.inst().loginCertificate?.chatToken ?: "") &&
                    currentIdentity == (BaseApp.inst().loginCertificate?.userID ?: "")
            }
        }
        // Periodic samples return here and never produce a recovery event.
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
     * Null without a room; false when the room has no local microphone track.
     */
    private fun localPublicationEvidence(): Boolean? =
        room?.let { it.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track != null }
    /**
     * Null without a room or without any expected-peer mic publication; true if any is subscribed
     * with a track.
     */
    private fun remoteSubscriptionEvidence(): Boolean? = room?.remoteParticipants?.values
        ?.filter(::isExpectedPeer)
        ?.flatMap { it.trackPublications.values }
        ?.filter { it.source == Track.Source.MICROPHONE }
        ?.takeIf { it.isNotEmpty() }
        ?.any { it.subscribed == true && it.track != null }

    private fun networkType(): String {
        return try {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            when {
                capabilities == null -> "none"
                // Wi-Fi is checked first, so a network with both transports reports "wifi".
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
        } catch (e: RuntimeException) {
            "unknown"
        }
    }
}
