/*
 * Decides whether a call-start error is worth retrying by walking its cause chain for up to 16
 * levels. An SSL or security exception returns false, and an HttpException returns whether its
 * code is 5xx. IO, network and timeout types only set a flag and the walk continues, so a deeper
 * fatal cause still wins: an IOException caused by an SSLException gives false. Reaching the end
 * of the chain returns the flag, while a chain longer than 16 levels gives false.
 */
package io.openim.android.ouicalling.livekit

import io.openim.android.ouicore.net.RXRetrofit.Exception.NetworkException
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlin.jvm.JvmStatic
import kotlinx.coroutines.TimeoutCancellationException

object InitialCallFailure {
    @JvmStatic
    fun recoverable(error: Throwable?): Boolean {
        var current = error
        // A transient cause counts only if nothing deeper in the chain is fatal.
        var recoverable = false
        repeat(16) { _ ->
            val failure = current ?: return recoverable
            if (failure is SSLException || failure is SecurityException) return false
            if (failure is HttpException) return failure.code() in 500..599
            if (failure is IOException || failure is NetworkException || failure is TimeoutException ||
                failure is TimeoutCancellationException || failure is io.livekit.android.util.TimeoutException) recoverable = true
            current = failure.cause
        }
        return false
    }
}
