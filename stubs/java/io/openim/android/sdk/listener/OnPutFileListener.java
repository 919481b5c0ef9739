// Stand-in for the IM SDK's per-part upload listener; the app passes none (null) to uploadFile.
package io.openim.android.sdk.listener;

public interface OnPutFileListener {
}
