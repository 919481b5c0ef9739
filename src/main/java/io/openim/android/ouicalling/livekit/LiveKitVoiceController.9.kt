package io.openim.android.ouicalling.livekit

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.DataPublishReliability
import io.openim.android.ouicore.utils.L
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LiveKitVoiceController(
    context: Context,
    parentScope: CoroutineScope,
    private val listener: Listener?,
) {
    private val appContext = context.applicationContext
    private val generation = AtomicInteger()
    private var closing = false
    private var room: Room? = null
    private var currentAttempt: CallAttemptGate.Attempt? = null
    /**
     * The child of the parent's Job is cancelled with it. SupervisorJob keeps one failed task from
     * cancelling the others, and Main.immediate keeps all fields on the main thread.
     */
    private var scope = CoroutineScope(
        SupervisorJob(parentScope.coroutineContext[Job]) + Dispatchers.Main.immediate
    )

    private var currentRoom: String? = null
    private var expectedPeerIdentity: String? = null
    private val remoteIdentities = linkedSetOf<String>()
    private var remoteHeartbeatObserved = false
    private var remoteHeartbeatLost = false
    private var remoteHeartbeatRecoveryCount = 0
    private var lastRemoteHeartbeatAtMs = 0L
    private var heartbeatJob: Job? = null
    private var localNetworkLossJob: Job? = null
    private val connectivityManager =
        appContext.getSystemService(ConnectivityManager::class.java)
    private var networkCallbackRegistered = false
    private var phoneStateReceiverRegistered = false
    private var localConnectivityLost = false
    private var systemCallState = TelephonyManager.CALL_STATE_IDLE
    private var remoteSystemCallState = TelephonyManager.CALL_STATE_IDLE
    private var systemCallRecoveryJob: Job? = null
    private var awaitingMicrophoneRepublish = false
    private var pendingMicrophoneIntent = false
    private var heartbeatSendFailureReported = false
    private var heartbeatInvalidReported = false
    private var lastQualityDiagnosticAtMs = -10_000L

    private var localJoined = false

    private var recoveryAttempts = 0
    private val attempts = CallAttemptGate()

    // Re-checks local connectivity whenever the default network changes.
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // The network check runs on the controller's scope, on the main thread, like the rest
            // of the state.
            scope.launch { scheduleLocalConnectivityCheck() }
        }

        override fun onLost(network: Network) {
            scope.launch { scheduleLocalConnectivityCheck() }
        }
    }

    // Maps the telephony broadcast to a CALL_STATE_* value.
    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val state = when (intent.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                TelephonyManager.EXTRA_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                TelephonyManager.EXTRA_STATE_IDLE -> TelephonyManager.CALL_STATE_IDLE
                else -> return
            }
            handleSystemCallState(state)
        }
    }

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
        audioRoute = currentAudioRoute.name,
        stage = stage,
        reason = reason,
        elapsedMs = elapsedMs,
        networkType = networkType(),
        error = error,
    )

    private fun syncRemoteParticipants(activeRoom: Room) {
        syncConnectionQuality(activeRoom)
        val currentIdentities = activeRoom.remoteParticipants.values
            .filter { isExpectedPeer(it) }
            .map(::participantIdentity)
            .filter { it.isNotEmpty() }
            .toSet()
        // Departed identities are reported offline before new ones join. A join fires only when an
        // identity is added to the set for the first time.
        val staleIdentities = remoteIdentities.filterNot(currentIdentities::contains)
        staleIdentities.forEach { identity ->
            remoteIdentities.remove(identity)
            listener?.onRemoteParticipantOffline(identity, 0)
        }
        currentIdentities.forEach { identity ->
            if (remoteIdentities.add(identity)) {
                L.i("LiveKitVoiceController", "remote joined room=$currentRoom, identity=$identity")
                listener?.onRemoteParticipantJoined(identity)
            }
        }
        // The snapshot is sent on every sync, even when membership did not change.
        listener?.onRemoteSnapshot(currentIdentities.isNotEmpty())
        syncRemoteMediaReadiness(activeRoom)
        syncAudioVisualization()
    }

    private fun notifyCurrentQuality(participant: Participant): Int? {
        val activeRoom = room ?: return null
        val local = participant === activeRoom.localParticipant
        val identity = participant.identity
        // A remote participant counts only if it is the expected peer and is still the instance
        // the room maps to that identity. Stale participant objects are ignored.
        if (!local && (identity?.value != expectedPeerIdentity || activeRoom.remoteParticipants[identity] !== participant)) {
            return null
        }
        // EXCELLENT and GOOD both map to 1, POOR to 2 and LOST to 3. Any other quality, including
        // unknown, maps to 0.
        val quality = when (participant.connectionQuality) {
            ConnectionQuality.EXCELLENT -> 1
            ConnectionQuality.GOOD -> 1
            ConnectionQuality.POOR -> 2
            ConnectionQuality.LOST -> 3
            else -> 0
        }
        listener?.onConnectionQualityChanged(local, quality, currentRoom)
        return quality
    }

    private fun syncConnectionQuality(activeRoom: Room) {
        if (activeRoom !== room) return
        activeRoom.localParticipant?.let(::notifyCurrentQuality)
        activeRoom.remoteParticipants.values.forEach(::notifyCurrentQuality)
    }

    private fun startFastNetworkMonitoring(activeRoom: Room, requestGeneration: Int) {
        // Clearing first keeps callbacks and receivers from being registered twice. The call state
        // and heartbeat history survive this restart.
        stopFastNetworkMonitoring(resetSystemCallState = false, clearHeartbeatState = false)
        localConnectivityLost = false
        registerPhoneStateReceiver()
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            scheduleLocalConnectivityCheck()
        }.onFailure {
            L.w("LiveKitVoiceController", "register network callback failed: ${it.message}")
        }
        heartbeatJob = scope.launch {
            // Sends our heartbeat and watches for the peer's while this room is current.
            while (isActive && requestGeneration == generation.get() && room === activeRoom) {
                try {
                    publishHeartbeat(activeRoom)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    // Only the first send failure per session is logged. The flag resets only when
                    // heartbeat state is cleared.
                    if (!heartbeatSendFailureReported) {
                        heartbeatSendFailureReported = true
                        L.w("LiveKitVoiceController", "send heartbeat failed: ${e.message}")
                        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_send_failed", "control_channel")
                    }
                }
                checkRemoteHeartbeatTimeout()
                delay(1_000)
            }
        }
    }

    internal suspend fun publishHeartbeat(activeRoom: Room) {
        // A stalled send is cut off at 8 s, so the loop resumes checking and sending.
        withTimeout(8_000) {
            activeRoom.localParticipant.publishData(
                // type=1 heartbeat, byte[1]=system call state.
                byteArrayOf(1, systemCallState.toByte()),
                DataPublishReliability.RELIABLE,
            )
        }
    }

    private fun handleRemoteHeartbeat(data: ByteArray) {
        // Packets shorter than two bytes or with a type other than 1 are ignored. This is reported
        // once per session.
        if (data.size < 2 || data[0].toInt() != 1) {
            if (!heartbeatInvalidReported) {
                heartbeatInvalidReported = true
                CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_invalid", "version_or_size")
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The first heartbeat measures against 0, so its interval is huge. That is harmless
        // because recovery counting only runs while the peer is marked lost.
        val interval = now - lastRemoteHeartbeatAtMs
        lastRemoteHeartbeatAtMs = now
        if (data.size >= 2 && data[0].toInt() == 1) {
            handleRemoteSystemCallState(data[1].toInt())
        }
        if (!remoteHeartbeatObserved) {
            remoteHeartbeatObserved = true
            CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_received", "v1")
            L.i("LiveKitVoiceController", "call heartbeat active room=$currentRoom")
        }
        if (!remoteHeartbeatLost) {
            remoteHeartbeatRecoveryCount = 0
            return
        }
        // While the peer is marked lost, recovery needs two heartbeats in a row, each under 2.8 s
        // after the one before. Example: beats at t and t+1000 recover; a beat 3000 ms after the
        // last restarts the count at 1.
        if (interval >= 2_800L) remoteHeartbeatRecoveryCount = 0
        remoteHeartbeatRecoveryCount += 1
        if (remoteHeartbeatRecoveryCount < 2) return
        remoteHeartbeatLost = false
        remoteHeartbeatRecoveryCount = 0
        L.i("LiveKitVoiceController", "remote heartbeat recovered room=$currentRoom")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_recovered", "control_channel")
    }

    internal fun checkRemoteHeartbeatTimeout() {
        // Timeouts are judged only after a first heartbeat has arrived and while an expected peer
        // is in the room. This keeps a peer without heartbeats from being flagged.
        if (!remoteHeartbeatObserved || remoteHeartbeatLost || remoteIdentities.isEmpty()) {
            return
        }
        val elapsed = SystemClock.elapsedRealtime() - lastRemoteHeartbeatAtMs
        // Heartbeats go out every second, so 2800 ms of silence means about two missed beats. The
        // peer is marked lost once, and this is not re-raised until heartbeats recover.
        if (elapsed < 2_800L) return
        remoteHeartbeatLost = true
        remoteHeartbeatRecoveryCount = 0
        L.w("LiveKitVoiceController", "remote heartbeat timeout room=$currentRoom, elapsedMs=$elapsed")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_missing", "control_channel")
        currentAttempt?.let { diagnostic("heartbeat_missing", it, elapsed) }
    }

    private fun scheduleLocalConnectivityCheck() {
        if (closing || !localJoined) return
        // Only the newest check may decide, so a check still pending is cancelled.
        localNetworkLossJob?.cancel()
        localNetworkLossJob = scope.launch {
            // With no usable network, wait 350 ms and check again. This lets a handover between
            // networks settle before loss is reported.
            if (!hasUsableNetwork()) delay(350)
            // Closing or leaving may have happened during the delay.
            if (closing || !localJoined) return@launch
            val available = hasUsableNetwork()
            L.i("LiveKitVoiceController", "local connectivity available=$available, room=$currentRoom")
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
        // Passing false keeps heartbeat history across a monitoring restart for the same call.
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

    private fun registerPhoneStateReceiver() {
        // Registers at most once, and only with READ_PHONE_STATE granted.
        if (phoneStateReceiverRegistered || ContextCompat.checkSelfPermission(
                appContext,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            L.i("LiveKitVoiceController", "phone state monitor unavailable: permission not granted")
            return
        }
        runCatching {
            val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            ContextCompat.registerReceiver(
                appContext,
                phoneStateReceiver,
                filter,
                ContextCompat.RECEIVER_EXPORTED
            )
            phoneStateReceiverRegistered = true
            // Registration alone does not report a call already in progress, so the current state
            // is applied right away.
            val telephonyManager = appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            val state = when (telephonyManager.callState) {
                TelephonyManager.CALL_STATE_RINGING -> TelephonyManager.CALL_STATE_RINGING
                TelephonyManager.CALL_STATE_OFFHOOK -> TelephonyManager.CALL_STATE_OFFHOOK
                else -> TelephonyManager.CALL_STATE_IDLE
            }
            handleSystemCallState(state)
        }.onFailure {
            L.w("LiveKitVoiceController", "register phone state receiver failed: ${it.message}")
            // Rolls back a partial registration so the flag matches reality.
            unregisterPhoneStateReceiver()
        }
    }

    private fun unregisterPhoneStateReceiver() {
        if (!phoneStateReceiverRegistered) return
        runCatching { appContext.unregisterReceiver(phoneStateReceiver) }
        phoneStateReceiverRegistered = false
    }

    private fun handleSystemCallState(nextState: Int) {
        // Out-of-range values and repeats of the current state are dropped. This keeps one state
        // change from being published or recovered twice.
        if (nextState !in TelephonyManager.CALL_STATE_IDLE..TelephonyManager.CALL_STATE_OFFHOOK ||
            nextState == systemCallState
        ) return
        systemCallState = nextState
        // Only entering a ringing or off-hook state refreshes the audio visualization.
        if (nextState != TelephonyManager.CALL_STATE_IDLE) syncAudioVisualization()
        systemCallRecoveryJob?.cancel()
        systemCallRecoveryJob = null
        L.i("LiveKitVoiceController", "system call state=$nextState, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(true, nextState, currentRoom)
        publishSystemCallState(nextState)
        val activeRoom = room ?: return
        val attempt = currentAttempt
        // While a recovery or microphone republish is in flight, no new recovery is started. The
        // intent is only recorded, and the microphone is silenced if a system call began.
        if ((attempt?.let(attempts::recovering) == true) || awaitingMicrophoneRepublish) {
            pendingMicrophoneIntent = true
            if (nextState != TelephonyManager.CALL_STATE_IDLE) {
                silenceExistingMicrophone(activeRoom)
            }
            return
        }
        val requestGeneration = generation.get()
        // Only the call-ended recovery is kept in systemCallRecoveryJob. A later state change
        // therefore cancels it before it can unmute into a new call.
        if (nextState != TelephonyManager.CALL_STATE_IDLE) {
            scope.launch { recoverSystemCallActive(requestGeneration, activeRoom) }
        } else {
            systemCallRecoveryJob = scope.launch {
                recoverSystemCallEnded(requestGeneration, activeRoom)
            }
        }
    }

    private fun publishSystemCallState(state: Int) {
        val activeRoom = room ?: return
        val requestGeneration = generation.get()
        scope.launch {
            // Skipped if the room was replaced or the generation advanced before this runs.
            if (requestGeneration != generation.get() || room !== activeRoom) return@launch
            runCatching {
                // Delivery is reported to the listener as true or false either way, bounded at 4
                // s.
                withTimeout(4_000) {
                    activeRoom.localParticipant.publishData(
                        // Same layout as the heartbeat so the peer reads the new state at once.
                        byteArrayOf(1, state.toByte()),
                        DataPublishReliability.RELIABLE,
                    )
                }
                listener?.onSystemCallSignalPublished(true, state, currentRoom)
            }.onFailure {
                L.w("LiveKitVoiceController", "publish system call state failed: ${it.message}")
                listener?.onSystemCallSignalPublished(false, state, currentRoom)
            }
        }
    }

}
