// Stand-in for the IM SDK's (io.openim.android.sdk) result callback; delivered on the main thread.
package io.openim.android.sdk.listener;

public interface OnBase<T> {
    default void onError(int code, String error) {
    }

    default void onSuccess(T data) {
    }
}
