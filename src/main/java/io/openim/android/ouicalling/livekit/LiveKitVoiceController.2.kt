package io.openim.android.ouicalling.livekit

import android.os.SystemClock
import io.livekit.android.renderer.TextureViewRenderer
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.L
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LiveKitVoiceController {
    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(error: String)
    }

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    private fun armInitialDeadline() {
        initialDeadlineJob?.cancel()
        initialDeadlineJob = scope.launch {
            // Without a retry policy the delay is zero, so the deadline fires at once.
            delay(initialRetry?.remainingMs ?: 0L)
            // A join that finished or a close that started before the delay ran out makes this a
            // no-op.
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

    private fun retryInitialJoin(
        previous: CallAttemptGate.Attempt,
        previousCode: Int,
        previousError: String,
        retryable: Boolean,
    ) {
        if (!current(previous) || localJoined) return
        val policy = initialRetry
        // The previous failure is reported unchanged unless it is retryable, a policy exists and
        // that policy still grants a retry.
        if (!retryable || policy == null || !policy.claimRetry()) {
            failInitialJoin(previousCode, previousError); return
        }
        attempts.sdkRecovery(previous, false)
        // A null replacement means the attempt was superseded, so the retry is dropped.
        val attempt = attempts.replace(previous) ?: return
        currentAttempt = attempt
        tokenClient.cancel()
        // Microphone and camera intent survive the teardown so the retried join can reapply them.
        disposeActiveRoom(preserveMediaIntent = true)
        // The new token is requested only after the session status confirms a retry.
        confirmInitialRetry(attempt, previousCode, previousError) {
            diagnostic("initial_retry", attempt)
            tokenClient.useStandbyAfterFailure()
            tokenClient.request(currentRoom, currentIdentity, retryInitialJoinCallback(attempt, previousCode, previousError))
        }
    }

    private fun confirmInitialRetry(
        attempt: CallAttemptGate.Attempt,
        previousCode: Int,
        previousError: String,
        continueRetry: () -> Unit,
    ) {
        if (!current(attempt) || localJoined) return
        val policy = initialRetry ?: return
        // Only the answer to the newest status query is acted on. Earlier queries are ignored
        // through this id.
        val requestId = UUID.randomUUID().toString().also { latestStatusQuery = it }
        val startedAt = SystemClock.elapsedRealtime()
        // The status query may use only the time the retry policy has left.
        statusClient.request(currentRoom, requestId, callChatAuth, policy.remainingMs,
            object : CallSessionStatusClient.Callback {
                override fun onSnapshot(value: java.util.HashMap<*, *>) {
                    // Ignore answers for stale attempts or superseded status queries.
                    if (!current(attempt) || requestId != latestStatusQuery) return
                    when (policy.evaluate(value, currentRoom, requestId, startedAt)) {
                        // The deadline is re-armed for the new attempt. Currency is checked again
                        // before the retry continues.
                        InitialCallRetry.Decision.RETRY -> { armInitialDeadline(); if (current(attempt)) continueRetry() }
                        // The room id is read before release() so the listener gets the room this
                        // call was for.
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

    fun setMicrophoneEnabled(enabled: Boolean, callback: MicrophoneActionCallback? = null) {
        val activeRoom = room
        val attempt = currentAttempt
        if (attempt == null || !current(attempt)) {
            callback?.onError(BaseApp.inst().getString(R.string.voice_reconnecting)); return
        }
        // Only one microphone change may be in flight or pending at a time.
        if (microphoneChangeJob?.isActive == true || pendingMicrophoneCallback != null) {
            callback?.onError(BaseApp.inst().getString(R.string.voice_reconnecting)); return
        }
        // During recovery muting is still allowed and takes effect at once. Unmuting is refused.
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
        // Before the join, the intent and callback are stored instead of being applied here.
        if (activeRoom == null || !localJoined) {
            microphoneEnabled = enabled
            pendingMicrophoneIntent = true
            pendingMicrophoneCallback = callback
            return
        }
        // This value is kept so a failed change can roll back.
        val previous = microphoneEnabled
        microphoneEnabled = enabled
        // Muting updates the visualization right away instead of waiting for the async change.
        if (!enabled) syncAudioVisualization()
        val requestGeneration = generation.get()
        microphoneChangeJob = scope.launch {
            try {
                // A timeout throws and is handled by the rollback below.
                withTimeout(8_000) { applyMicrophoneChange(activeRoom, attempt) }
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
                // Non-operational failures are rethrown after the caller is told.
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

    fun setSpeakerEnabled(enabled: Boolean) {
        // An explicit speaker choice overrides any preferred route.
        preferredAudioRoute = null
        speakerEnabled = enabled
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    fun attachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer,
    ) {
        // Reattaching the same pair would release renderers that are still in use.
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) return
        detachVideoRenderers()
        localVideoRenderer = localRenderer
        remoteVideoRenderer = remoteRenderer
        room?.let(::initializeVideoRenderers)
        syncVideoRenderers()
    }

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

    fun detachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer,
    ) {
        // Only the pair that is currently attached is torn down, so a stale view cannot detach
        // newer renderers.
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) {
            detachVideoRenderers()
        }
    }

    fun refreshVideoRenderers() {
        val activeRoom = room ?: return
        if (localVideoRenderer == null && remoteVideoRenderer == null) return
        initializeVideoRenderers(activeRoom)
        syncVideoRenderers()
        L.i("LiveKitVoiceController", "video renderers refreshed room=$currentRoom")
    }

}
