/*
 * Merges the audio of an optional local and remote track into one 0..1 level for onLevel. The
 * level is dispatched on the main looper at most every 32 ms and drops to zero 120 ms after
 * samples stop. bind swaps the bindings under lock, and a worker task attaches or detaches sinks
 * to match. Each sink computes pcmLevel off the lock and schedules dispatchLevel, which also
 * reports each binding's first frame and first non-zero frame once.
 */
package io.openim.android.ouicalling.livekit

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.livekit.android.room.track.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.sqrt
import livekit.org.webrtc.AudioTrackSink

class CallAudioLevelVisualizer(
  private val onLevel: (Float) -> Unit,
  private val onFirstFrame: (Boolean) -> Unit = {},
  private val onBindingChanged: (Int) -> Unit = {},
  private val onFirstNonZero: (Boolean) -> Unit = {},
  private val sinkExecutor: Executor = sinkWorker,
) {
  private val handler = Handler(Looper.getMainLooper())
  private val lock = Any()
  // Bindings whose sink is currently attached; touched only inside the reconcile task, outside
  // lock.
  private val installed = mutableSetOf<Binding>()
  private var local: Binding? = null
  private var remote: Binding? = null
  // True while a throttled dispatch is queued, so a burst of samples yields one post.
  private var pending = false
  // Starting at -INTERVAL_MS makes the first sample's computed delay negative, so it is coerced to
  // 0 and dispatches at once.
  private var lastDispatchAt = -INTERVAL_MS
  private var sinkWorkScheduled = false
  private val dispatch = Runnable { dispatchLevel() }
  private val decay = Runnable { dispatchLevel() }

  fun bind(localTrack: AudioTrack?, remoteTrack: AudioTrack?) {
    val stale = mutableListOf<Binding>()
    val add = mutableListOf<Binding>()
    synchronized(lock) {
      fun replace(binding: Binding?, track: AudioTrack?, isLocal: Boolean): Binding? {
        // The same track keeps its binding, so its sink and first-frame flags survive a rebind.
        if (binding?.track == track) return binding
        binding?.let(stale::add)
        return track?.let { Binding(it, isLocal).also(add::add) }
      }
      local = replace(local, localTrack, true)
      remote = replace(remote, remoteTrack, false)
      // With nothing changed, the return leaves bind entirely, skipping sink work and all
      // callbacks.
      if (stale.isEmpty() && add.isEmpty()) return
    }
    reconcileSinks()
    onBindingChanged(listOfNotNull(local, remote).size)
    dispatchLevel()
  }

  private fun reconcileSinks() {
    synchronized(lock) {
      // Only one reconcile task is queued at a time; the running task rechecks the bindings before
      // finishing, so later changes are still applied.
      if (sinkWorkScheduled) return
      sinkWorkScheduled = true
    }
    try {
      sinkExecutor.execute {
        while (true) {
          val active = synchronized(lock) { listOfNotNull(local, remote) }
          installed.filterNot(active::contains).forEach {
            runCatching { it.track.removeSink(it.sink) }
            installed -= it
          }
          active.forEach { binding ->
            if (binding in installed || synchronized(lock) { !isCurrent(binding) }) return@forEach
            try {
              binding.track.addSink(binding.sink)
              installed += binding
            } catch (_: RuntimeException) {
              // A track that rejects the sink loses its slot, and a main-thread dispatch refreshes
              // the level.
              synchronized(lock) {
                if (local === binding) local = null
                if (remote === binding) remote = null
              }
              handler.post(::dispatchLevel)
            }
          }
          // Clearing sinkWorkScheduled under the same lock as the snapshot comparison means a
          // concurrent bind is either seen by another loop pass or schedules a new task.
          val done =
            synchronized(lock) {
              (active == listOfNotNull(local, remote)).also { if (it) sinkWorkScheduled = false }
            }
          if (done) break
        }
      }
    } catch (_: RejectedExecutionException) {
      // When the worker queue is full, the flag is reset so a later bind can schedule the work
      // again.
      synchronized(lock) { sinkWorkScheduled = false }
    }
  }

  fun clear() {
    bind(null, null)
    // Cancels queued posts and resets the throttle, so the next bind dispatches immediately.
    synchronized(lock) {
      handler.removeCallbacks(dispatch)
      handler.removeCallbacks(decay)
      pending = false
      lastDispatchAt = -INTERVAL_MS
    }
    onLevel(0f)
  }

  private fun isCurrent(binding: Binding) = binding === local || binding === remote

  private fun dispatchLevel() {
    val report = mutableListOf<Boolean>()
    val nonZero = mutableListOf<Boolean>()
    // Callbacks are collected under lock and invoked after it is released.
    val level = synchronized(lock) {
      handler.removeCallbacks(dispatch)
      handler.removeCallbacks(decay)
      pending = false
      val now = SystemClock.uptimeMillis()
      lastDispatchAt = now
      listOfNotNull(local, remote).fold(0f) { value, binding ->
        if (binding.receivedFrame && !binding.reportedFrame) {
          binding.reportedFrame = true
          report += binding.isLocal
        }
        if (binding.receivedNonZero && !binding.reportedNonZero) {
          binding.reportedNonZero = true
          nonZero += binding.isLocal
        }
        // A binding counts only while its last sample is under 120 ms old; for example, sampled at
        // 1000 and now 1130 gives 0.
        maxOf(
          value,
          if (binding.receivedFrame && now - binding.sampleAt < DECAY_MS) binding.level else 0f)
      }.also { if (it > 0f) handler.postDelayed(decay, DECAY_MS) }
    }
    report.forEach(onFirstFrame)
    nonZero.forEach(onFirstNonZero)
    onLevel(level)
  }

  private inner class Binding(val track: AudioTrack, val isLocal: Boolean) {
    var level = 0f
    var receivedFrame = false
    var receivedNonZero = false
    var reportedFrame = false
    var reportedNonZero = false
    var sampleAt = -INTERVAL_MS

    val sink =
      AudioTrackSink { audioData, bitsPerSample, _, numberOfChannels, numberOfFrames, _ ->
        synchronized(lock) {
          val now = SystemClock.uptimeMillis()
          // Per-binding rate limit: a frame within 32 ms of the last accepted one is dropped
          // before any PCM work.
          if (!isCurrent(this) || now - sampleAt < INTERVAL_MS) return@AudioTrackSink
          sampleAt = now
        }
        val value = pcmLevel(audioData, bitsPerSample, numberOfChannels, numberOfFrames)
        synchronized(lock) {
          // Rechecked because the binding may have been replaced while pcmLevel ran outside the
          // lock.
          if (!isCurrent(this)) return@AudioTrackSink
          level = value
          receivedFrame = true
          receivedNonZero = receivedNonZero || value > 0f
          if (!pending) {
            pending = true
            // The delay aims at 32 ms after the last dispatch; for example, a last dispatch at
            // 1000 and a sample at 1010 give 22 ms, and a sample at 1050 gives 0.
            handler.postDelayed(dispatch, (lastDispatchAt + INTERVAL_MS - sampleAt).coerceAtLeast(0))
          }
        }
      }
  }

  companion object {
    private const val INTERVAL_MS = 32L
    private const val DECAY_MS = 120L
    /**
     * One daemon thread with a 16-slot queue.
     */
    private val sinkWorker =
      ThreadPoolExecutor(
        1, 1, 0, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(16),
        ThreadFactory { Thread(it, "call-visualizer-sinks").apply { isDaemon = true } })

    /** Maps a PCM buffer to a 0..1 display level from its RMS and peak. */
    internal fun pcmLevel(data: ByteBuffer, bits: Int, channels: Int, frames: Int): Float {
      if ((bits != 8 && bits != 16 && bits != 32) || channels <= 0 || frames <= 0) return 0f
      // Capped by both the remaining bytes and frames times channels, using Long to avoid
      // overflow; for example, 16-bit stereo with 480 frames and 1920 bytes gives 960.
      val samples = minOf((data.remaining() / (bits / 8)).toLong(), frames.toLong() * channels).toInt()
      if (samples == 0) return 0f
      // Reads from a duplicate in native byte order, so the caller's buffer position is not moved.
      val duplicate = data.duplicate().order(ByteOrder.nativeOrder())
      var total = 0.0
      var peak = 0.0
      repeat(samples) {
        val sample =
          when (bits) {
            // 8-bit PCM is unsigned and centred at 128.
            8 -> ((duplicate.get().toInt() and 0xFF) - 128) / 128.0
            16 -> duplicate.short / 32768.0
            else -> duplicate.float.toDouble().takeIf(Double::isFinite)?.coerceIn(-1.0, 1.0) ?: 0.0
          }
        total += sample * sample
        peak = maxOf(peak, abs(sample))
      }
      // Takes the larger of 4×RMS and 0.7×peak, subtracts 0.028, divides by 0.62 and clamps; for
      // example, RMS 0.05 and peak 0.2 give (0.2-0.028)/0.62 ≈ 0.28.
      return ((maxOf(sqrt(total / samples) * 4, peak * 0.7) - 0.028) / 0.62)
        .toFloat()
        .coerceIn(0f, 1f)
    }
  }
}
