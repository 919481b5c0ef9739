package io.openim.android.ouicore.net.RXRetrofit.Exception;

/** A business error the server answered in its envelope (errCode != 0), or an unusable answer. */
public class RXRetrofitException extends Exception {
    /** The server's errCode, or -1 when the answer itself was unusable. */
    public final int errCode;

    public RXRetrofitException(String message) {
        this(-1, message);
    }

    public RXRetrofitException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }
}
