// Stand-in for the app servers: a business error, answered as {"errCode":code,"errMsg":message}.
package standin;

public final class ApiError extends RuntimeException {
    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public static ApiError tokenInvalid() {
        return new ApiError(1501, "TokenInvalid");
    }
}
