package io.openim.android.ouicore.identity;

import io.openim.android.sdk.models.Message;

/** Hides the messages that a retired identity's earlier holder sent or received in a single chat. */
public final class RetiredMessageGuard {
    private RetiredMessageGuard() {
    }

    /**
     * True when the sender, or the other side of a single chat, was retired at or after the
     * message was sent.
     */
    public static boolean isRetired(Message message) {
        if (message == null) return false;
        IdentityRetirementManager manager = IdentityRetirementManager.getInstance();
        long sent = message.getSendTime();
        long sender = manager.retiredAt(message.getSendID());
        if (sender >= 0 && sent <= sender) return true;
        long recipient = message.getSessionType() == 1 ? manager.retiredAt(message.getRecvID()) : -1;
        return recipient >= 0 && sent <= recipient;
    }
}
