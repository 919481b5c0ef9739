package io.openim.android.ouicalling.livekit

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import io.openim.android.ouicore.net.PlatformRtcConfig
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.PeerConnection

/**
 * The server-issued relay (TURN) configuration of one call's LiveKit connection: it connects the
 * room with it and renews it through [requestWithConfig] before it expires. A renewal answer of
 * null is a failure, retried while the session is current.
 */
class PlatformRtcSession(
    config: PlatformRtcConfig?,
    private val isCurrent: () -> Boolean,
    private val verifyReady: () -> Boolean,
    private val requestWithConfig: ((PlatformRtcConfig?) -> Unit) -> Unit,
    private val onRefreshFailed: () -> Unit,
    private val onRefreshSucceeded: () -> Unit,
) {
    private var config: PlatformRtcConfig? = config
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var refreshJob: Job? = null
    private var refreshing = false
    private var closed = false

    /** Connects the room to the LiveKit server [url] with [token]. */
    suspend fun connect(room: Room, url: String, token: String) {
        config?.let { L.i(TAG, "connect with relay ${it.host}, expiresAt=${it.expiresAt}") }
        room.connect(url, token, config.connectOptions())
    }

    /** Starts renewing the configuration at its refreshAfter time. */
    fun start() {
        if (!closed) schedule()
    }

    /** After a reconnect: renews a configuration that is no longer usable. */
    suspend fun reapply() {
        if (closed || !isCurrent()) return
        val current = config
        if (current != null && !current.usableAt(System.currentTimeMillis())) refresh()
        if (!verifyReady()) L.w(TAG, "session not ready after reconnect")
    }

    fun update(next: PlatformRtcConfig) {
        if (closed) return
        config = next
        schedule()
    }

    fun close() {
        closed = true
        refreshJob?.cancel()
        refreshJob = null
        scope.cancel()
    }

    private fun schedule() {
        val current = config ?: return
        refreshJob?.cancel()
        refreshJob = scope.launch {
            delay((current.refreshAfter - System.currentTimeMillis()).coerceAtLeast(0L))
            refresh()
        }
    }

    private fun refresh() {
        if (closed || refreshing || !isCurrent()) return
        refreshing = true
        requestWithConfig { next ->
            scope.launch {
                refreshing = false
                if (closed || !isCurrent()) return@launch
                if (next == null) {
                    onRefreshFailed()
                    // Retried while the old configuration still has time left.
                    val current = config
                    if (current != null && current.usableAt(System.currentTimeMillis())) {
                        refreshJob = scope.launch { delay(RETRY_MS); refresh() }
                    }
                } else {
                    update(next)
                    onRefreshSucceeded()
                }
            }
        }
    }

    private companion object {
        const val TAG = "PlatformRtcSession"
        const val RETRY_MS = 5_000L
    }
}

/** Connect options that add this configuration's relay (TURN) server; none without one. */
internal fun PlatformRtcConfig?.connectOptions() = ConnectOptions(
    iceServers = this?.let {
        listOf(PeerConnection.IceServer.builder(it.urls).setUsername(it.username).setPassword(it.credential).createIceServer())
    }
)
