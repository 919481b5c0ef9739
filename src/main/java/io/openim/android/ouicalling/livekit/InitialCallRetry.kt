package io.openim.android.ouicalling.livekit

/**
 * The time budget of a call's initial join and the retries it may make inside it. A retry is
 * only made after the server's call/session/status snapshot allows it ([evaluate]).
 */
class InitialCallRetry(
    private val clock: () -> Long,
    isCaller: Boolean,
) {
    enum class Decision { RETRY, ENDED, DENIED, INVALID }

    private val startedAt = clock()
    // The caller dialled and waits for the callee's device as well, so it gets one retry more.
    private val budgetMs = if (isCaller) CALLER_BUDGET_MS else CALLEE_BUDGET_MS
    private val maxRetries = if (isCaller) 2 else 1
    private var retries = 0
    private var closed = false

    val elapsedMs: Long
        get() = (clock() - startedAt).coerceAtLeast(0L)

    /** Zero once the budget is spent or the policy is closed. */
    val remainingMs: Long
        get() = if (closed) 0L else (budgetMs - elapsedMs).coerceAtLeast(0L)

    fun claimRetry(): Boolean {
        if (closed || retries >= maxRetries || remainingMs <= 0L) return false
        retries++
        return true
    }

    /**
     * The connect timeout of one attempt: with [keepRetryTime] and a retry still left, half of
     * the remaining budget, so a retry can still run inside it.
     */
    fun connectionBudgetMs(keepRetryTime: Boolean): Long {
        val remaining = remainingMs
        return if (keepRetryTime && retries < maxRetries) remaining / 2 else remaining
    }

    /**
     * Reads a status snapshot with the rules of CallTerminalConfirmation: version 1, the room and
     * query echoed, a validity window of at most 2000 ms that the answer came inside.
     */
    fun evaluate(snapshot: HashMap<*, *>, room: String, queryId: String, startedAt: Long): Decision {
        if (number(snapshot["version"]) != 1L || room != snapshot["roomID"] ||
            queryId != snapshot["queryID"]
        ) return Decision.INVALID
        val checkedAt = number(snapshot["checkedAt"])
        val validUntil = number(snapshot["validUntil"])
        val elapsed = clock() - startedAt
        if (checkedAt <= 0 || validUntil <= checkedAt || validUntil - checkedAt > 2_000 ||
            elapsed < 0 || elapsed >= validUntil - checkedAt
        ) return Decision.INVALID
        if (snapshot["state"] == "ended" || snapshot["terminal"] == true) return Decision.ENDED
        return if (snapshot["initialRetryAllowed"] == true) Decision.RETRY else Decision.DENIED
    }

    fun close() {
        closed = true
    }

    private fun number(value: Any?): Long {
        val real = (value as? Number)?.toDouble() ?: return -1
        if (!real.isFinite() || real != Math.rint(real)) return -1
        return real.toLong()
    }

    private companion object {
        const val CALLER_BUDGET_MS = 40_000L
        const val CALLEE_BUDGET_MS = 30_000L
    }
}
