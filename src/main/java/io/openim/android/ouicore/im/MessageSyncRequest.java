/*
 * Starts an SDK message-sync retry and reports the outcome to the caller on the UI handler, but
 * only while the account generation captured at the start of the call is still current. Results
 * that arrive after an account switch are dropped silently.
 */
package io.openim.android.ouicore.im;

import io.openim.android.ouicore.utils.Common;
import io.openim.android.sdk.listener.OnBase;

import java.util.UUID;

import open_im_sdk.Open_im_sdk;

import open_im_sdk_callback.Base;

/** Requests SDK message synchronization; results are delivered on the UI thread. */
public final class MessageSyncRequest {
    private MessageSyncRequest() {
    }

    public static void retry(OnBase<String> caller) {
        // Captured before the login check and the SDK call, so any later account change makes both
        // callbacks stale.
        final long account = HistoryClearManager.getInstance()
                .captureAccountGeneration();
        if (!IMUtil.isLogged()) {
            // The not-logged-in case reports -1 synchronously on the calling thread, not through
            // the UI handler.
            caller.onError(-1, "当前账号尚未连接");
            return;
        }
        Open_im_sdk.retryMessageSync(new Base() {
            @Override
            public void onSuccess(String data) {
                Common.UIHandler.post(() -> {
                    if (HistoryClearManager.getInstance()
                            .isAccountGenerationCurrent(account)) {
                        caller.onSuccess(data);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Common.UIHandler.post(() -> {
                    if (HistoryClearManager.getInstance()
                            .isAccountGenerationCurrent(account)) {
                        caller.onError(errCode, errMsg);
                    }
                });
            }
        }, "message-sync-" + UUID.randomUUID());
    }
}
