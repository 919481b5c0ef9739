// Stand-in for the IM SDK core's (gomobile) result callback; called on the core's own thread.
package open_im_sdk_callback;

public interface Base {
    void onError(int errCode, String errMsg);

    void onSuccess(String data);
}
