package io.openim.android.ouicore.im;

import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.enums.LoginStatus;

public final class IMUtil {
    /** Whether the IM SDK holds a logged-in session. */
    public static boolean isLogged() {
        return OpenIMClient.getInstance().getLoginStatus() == LoginStatus.LOGGED;
    }

    /** TEMP (push issue): a message's preview text, until the core message services issue lands. */
    public static CharSequence getMsgParse(io.openim.android.sdk.models.Message message,
            boolean withSender) {
        return message == null || message.getTextElem() == null
                || message.getTextElem().getContent() == null
                ? "" : message.getTextElem().getContent();
    }

    private IMUtil() {}
}
