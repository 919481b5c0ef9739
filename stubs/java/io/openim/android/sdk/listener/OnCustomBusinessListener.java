// Stand-in for the IM SDK's custom business listener: the server's business notifications (JSON
// text), delivered on the main thread.
package io.openim.android.sdk.listener;

public interface OnCustomBusinessListener {
    void onRecvCustomBusinessMessage(String businessMessage);
}
