// TEMP (push issue): the one member of the first commit's MessageMutationManager that NotificationUtil
// calls, until the core message services issue builds the real class (src/main/java, still in the
// exclude list here). Drop this file when that lands.
package io.openim.android.ouicore.im;

public final class MessageMutationManager {
    private static final MessageMutationManager INSTANCE = new MessageMutationManager();

    public static MessageMutationManager getInstance() {
        return INSTANCE;
    }

    /** No recipient view is known here, so no notification is suppressed. */
    public boolean suppressesRecipientNotification(String conversationID, String clientMsgID,
            String serverMsgID) {
        return false;
    }
}
