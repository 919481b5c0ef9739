package io.openim.android.ouicore.net.RXRetrofit.Exception;

/** A request that failed in transport (no connection, timeout, TLS), before any server answer. */
public class NetworkException extends Exception {
    public NetworkException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
