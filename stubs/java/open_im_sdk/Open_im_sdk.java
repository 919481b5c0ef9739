// Stand-in for the IM SDK core's (gomobile) static functions.
package open_im_sdk;

import io.openim.android.sdk.internal.Engine;
import open_im_sdk_callback.Base;

public final class Open_im_sdk {
    private Open_im_sdk() {
    }

    /** Syncs the logged-in user's messages from the server again; the callback runs off the main thread. */
    public static void retryMessageSync(Base callback, String operationID) {
        Engine.INSTANCE.sync(operationID, (code, message, data) -> {
            if (code == 0) {
                callback.onSuccess("");
            } else {
                callback.onError(code, message);
            }
        });
    }
}
