// Stand-in for the IM SDK's file upload listener: progress in percent, then the result, whose data
// is JSON {"url": "<uploaded file's URL>"}.
package io.openim.android.sdk.listener;

public interface OnFileUploadProgressListener extends OnBase<String> {
    void onProgress(long progress);
}
