package io.openim.android.ouicore.im;

import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.LoginStatus;

public final class IMUtil {
    /** Whether the IM SDK holds a logged-in session. */
    public static boolean isLogged() {
        return OpenIMClient.getInstance().getLoginStatus() == LoginStatus.LOGGED;
    }

    private IMUtil() {}
}
