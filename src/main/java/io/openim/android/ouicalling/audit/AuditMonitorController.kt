package io.openim.android.ouicalling.audit

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.alibaba.android.arouter.launcher.ARouter
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicalling.CallingServiceImp
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.net.AppEndpoints
import io.openim.android.ouicore.net.PlatformRtcConfig
import io.openim.android.ouicore.repository.CustomerServiceRepository
import io.openim.android.ouicore.repository.MessageAuditRepository
import io.openim.android.ouicore.utils.L
import io.reactivex.disposables.Disposable
import java.util.concurrent.CopyOnWriteArraySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The reviewer's live monitor of one ongoing audited call. Monitoring runs under a server lease:
 * [start] asks for it, a heartbeat renews it (see [HeartbeatCallback]), and the monitor ends when
 * the lease can't be renewed, runs out, or the reviewer stops. Media comes from joining the call's
 * room with the lease's listen-only token. Everything here runs on the main thread.
 */
object AuditMonitorController {
    enum class Status { IDLE, CONNECTING, PLAYING, PAUSED }

    data class State(
        val status: Status = Status.IDLE,
        val roomID: String = "",
        val sessionID: String = "",
        val conversationID: String = "",
        val mediaType: String = "",
        val paused: Boolean = false,
        val videoMonitorSupported: Boolean = false,
        /** Why the last monitor ended, when it didn't end at the reviewer's request. */
        val error: String = "",
    )

    fun interface Listener {
        fun onMonitorChanged(state: State)
    }

    private const val DEFAULT_HEARTBEAT_MS = 10_000L

    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal var state = State()
        private set
    internal var leaseGeneration = 0L
    internal var heartbeatRunnable: Runnable? = null
    internal var heartbeatInFlight = false
    /** Bumped whenever what the lease should say changes (pause), so replies to older heartbeats are discarded. */
    internal var authorizationRevision = 0L
    /** When the lease runs out, on the elapsedRealtime clock. */
    internal var leaseDeadline = 0L
    internal var heartbeatFailures = 0
    internal var pausedForOwnCall = false
    internal var rtcSession: AuditMonitorSession? = null

    private var owner: CustomerServiceRepository.AuditSession? = null
    private var leaseCall: Disposable? = null
    private var heartbeatCall: Disposable? = null
    private var heartbeatInterval = DEFAULT_HEARTBEAT_MS
    private var audioOnly = false
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val ownCallGuard = OwnCallGuardRunnable()
    private val leaseExpiry = Runnable {
        if (state.status != Status.IDLE && SystemClock.elapsedRealtime() >= leaseDeadline) fail(friendlyError(1004, ""))
    }

    @JvmStatic
    fun snapshot(): State = state

    @JvmStatic
    fun addListener(listener: Listener) {
        listeners += listener
        listener.onMonitorChanged(state)
    }

    @JvmStatic
    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    /**
     * Starts monitoring the call in [roomID] of [conversationID], as listed with [startedAt]. A
     * monitor of another call ends first; the same call already monitored is left as it is.
     */
    @JvmStatic
    fun start(roomID: String, startedAt: Long, conversationID: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { start(roomID, startedAt, conversationID) }
            return
        }
        if (roomID.isEmpty()) return
        if (state.status != Status.IDLE && state.roomID == roomID && ownerCurrent()) return
        stopInternal(true, false)
        val session = CustomerServiceRepository.getInstance().captureAuditSession()
        owner = session
        val generation = ++leaseGeneration
        publish(State(Status.CONNECTING, roomID, "", conversationID))
        leaseCall = MessageAuditRepository.getInstance().acquireMonitorLease(session, roomID, startedAt, conversationID,
            object : MessageAuditRepository.Callback<MessageAuditRepository.MonitorLease> {
                override fun onSuccess(value: MessageAuditRepository.MonitorLease) {
                    granted(generation, value)
                }

                override fun onError(code: Int, message: String) {
                    if (generation == leaseGeneration && ownerCurrent()) fail(friendlyError(code, message))
                }
            })
    }

    /** Pauses a playing monitor or resumes a paused one. */
    @JvmStatic
    fun togglePause() {
        when (state.status) {
            Status.PLAYING -> setPaused(true, false)
            Status.PAUSED -> setPaused(false, false)
            else -> {}
        }
    }

    /** Ends monitoring at the reviewer's request and gives the lease back. */
    @JvmStatic
    fun stop() {
        stopInternal(true, false)
    }

    /** Opens the monitor's video screen when the monitored call has video. */
    @JvmStatic
    fun openVideo(context: Context) {
        audioOnly = false
        syncSubscriptions()
        AuditVideoActivity.open(context, state.roomID)
    }

    private fun granted(generation: Long, lease: MessageAuditRepository.MonitorLease) {
        leaseCall = null
        val current = owner
        if (generation != leaseGeneration || current == null || !current.isCurrent() || state.status != Status.CONNECTING) {
            // A lease that came too late is given back at once.
            if (current != null && current.isCurrent()) MessageAuditRepository.getInstance().releaseMonitorLease(current, lease.sessionID)
            wipe(lease)
            return
        }
        if (!renewLeaseDeadline(lease.expiresAt)) {
            wipe(lease)
            return
        }
        heartbeatInterval = if (lease.heartbeatIntervalMs > 0) lease.heartbeatIntervalMs else DEFAULT_HEARTBEAT_MS
        audioOnly = false
        publish(state.copy(status = Status.PLAYING, sessionID = lease.sessionID.orEmpty(), mediaType = lease.mediaType.orEmpty(),
            paused = false, videoMonitorSupported = lease.mediaType == "video" && lease.videoMonitorSupported))
        val config = try {
            PlatformRtcConfig.parse(lease.rtcConfig, AppEndpoints.host(), System.currentTimeMillis())
        } catch (_: Exception) {
            L.w("AuditMonitor", "monitor RTC configuration invalid")
            null
        }
        val session = AuditMonitorSession(BaseApp.inst(), state.conversationID)
        rtcSession = session
        val url = lease.serverUrl.orEmpty()
        val token = lease.token.orEmpty()
        wipe(lease)
        scope.launch {
            try {
                session.connect(url, token, config)
                syncSubscriptions()
            } catch (error: Exception) {
                if (rtcSession === session) fail("无法连接通话，监听已停止")
            }
        }
        val runnable = Runnable { sendHeartbeat(heartbeatInterval) }
        heartbeatRunnable = runnable
        mainHandler.postDelayed(runnable, heartbeatInterval)
        mainHandler.post(ownCallGuard)
    }

    private fun wipe(lease: MessageAuditRepository.MonitorLease) {
        lease.rtcConfig = null
        lease.token = ""
    }

    internal fun ownerCurrent(): Boolean = owner?.isCurrent() == true

    internal fun sendHeartbeat(interval: Long) {
        val current = owner ?: return
        val runnable = heartbeatRunnable ?: return
        if (state.status == Status.IDLE) return
        mainHandler.removeCallbacks(runnable)
        heartbeatCall?.dispose()
        heartbeatInFlight = true
        heartbeatCall = MessageAuditRepository.getInstance().renewMonitorLease(current, state.sessionID, state.paused,
            HeartbeatCallback(leaseGeneration, state.sessionID, authorizationRevision, interval))
    }

    /** Moves the deadline to the lease's new end (server time); false, and the monitor ends, when it has passed. */
    internal fun renewLeaseDeadline(expiresAt: Long): Boolean {
        val remaining = expiresAt - System.currentTimeMillis()
        if (remaining <= 0) {
            fail(friendlyError(1004, ""))
            return false
        }
        leaseDeadline = SystemClock.elapsedRealtime() + remaining
        heartbeatFailures = 0
        mainHandler.removeCallbacks(leaseExpiry)
        mainHandler.postDelayed(leaseExpiry, remaining)
        return true
    }

    internal fun publish(next: State) {
        state = next
        for (listener in listeners) listener.onMonitorChanged(next)
    }

    /** Plays what the reviewer should hear and see: nothing while paused, video only when watched. */
    internal fun syncSubscriptions() {
        if (AuditVideoActivity.consumeAudioOnly(state.sessionID)) audioOnly = true
        rtcSession?.sync(!state.paused, !state.paused && state.videoMonitorSupported && !audioOnly)
    }

    /** The room's tracks changed: listeners look again. */
    internal fun tracksChanged(session: AuditMonitorSession) {
        if (session !== rtcSession) return
        syncSubscriptions()
        publish(state)
    }

    /** The video of one side of the monitored call (1 or 2), when it is there. */
    internal fun videoTrack(position: Int): VideoTrack? = rtcSession?.videoTrack(position)

    internal fun initRenderer(renderer: TextureViewRenderer) {
        rtcSession?.initRenderer(renderer)
    }

    /** Ends monitoring with [message] shown to the reviewer. */
    internal fun fail(message: String) {
        L.w("AuditMonitor", "monitor ended: $message")
        stopInternal(true, false)
        publish(State(error = message))
    }

    internal fun friendlyError(code: Int, message: String): String = when (code) {
        1004 -> "通话已结束，监听已停止"
        403, 1002 -> "没有监听该通话的权限"
        401, 1501, 1502, 1503, 1504 -> "登录已失效，请重新登录"
        -1 -> "网络连接失败，监听已停止"
        else -> message.ifBlank { "监听失败" }
    }

    /** The reviewer's own call: the app's call service is in a call, or a phone call is. */
    internal fun isOwnCallActive(): Boolean {
        val service = try {
            ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation()
        } catch (_: RuntimeException) {
            null
        }
        if (service is CallingServiceImp && service.isCalling) return true
        val audio = BaseApp.inst().getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        return audio?.mode == AudioManager.MODE_IN_CALL
    }

    /** ownCall marks a pause made for the reviewer's own call, which only the own-call guard lifts. */
    internal fun setPaused(paused: Boolean, ownCall: Boolean) {
        if (state.status != Status.PLAYING && state.status != Status.PAUSED) return
        pausedForOwnCall = paused && ownCall
        if (state.paused == paused) return
        authorizationRevision++
        publish(state.copy(status = if (paused) Status.PAUSED else Status.PLAYING, paused = paused))
        syncSubscriptions()
        // The server hears of the change now rather than at the next beat; a reply in flight is
        // answered by a fresh heartbeat for the new revision.
        if (!heartbeatInFlight) sendHeartbeat(heartbeatInterval)
    }

    /**
     * Ends monitoring. releaseLease gives the lease back to the server; ownerChanged says the
     * account that started it is gone, which the reviewer is told.
     */
    internal fun stopInternal(releaseLease: Boolean, ownerChanged: Boolean) {
        val previous = state
        val previousOwner = owner
        leaseGeneration++
        heartbeatRunnable?.let(mainHandler::removeCallbacks)
        heartbeatRunnable = null
        mainHandler.removeCallbacks(leaseExpiry)
        mainHandler.removeCallbacks(ownCallGuard)
        leaseCall?.dispose()
        leaseCall = null
        heartbeatCall?.dispose()
        heartbeatCall = null
        heartbeatInFlight = false
        heartbeatFailures = 0
        pausedForOwnCall = false
        audioOnly = false
        rtcSession?.release()
        rtcSession = null
        owner = null
        if (releaseLease && previous.sessionID.isNotEmpty() && previousOwner != null && previousOwner.isCurrent()) {
            MessageAuditRepository.getInstance().releaseMonitorLease(previousOwner, previous.sessionID)
        }
        if (previous.status != Status.IDLE) publish(State(error = if (ownerChanged) "账号已变化，监听已停止" else ""))
    }
}
