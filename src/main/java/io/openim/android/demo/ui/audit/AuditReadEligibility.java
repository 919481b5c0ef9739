/*
 * Decides whether a message sent to one party by the other can be marked read, and returns the
 * source label "intercepted" or "history", or null when the message is not eligible. The first
 * check rejects missing authorization or ids, messages already read or delegated, the wrong
 * direction, call ids, some content types, and call, live-location or system contents. Intercepted
 * messages then qualify at once. All other messages must be user content that was sent before the
 * history server time. canDispatch is a separate check that combines session, network and UI
 * flags.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

final class AuditReadEligibility {
    private AuditReadEligibility() {}

    static String source(CustomerServiceRepository.AuditMessage message,
                         String customerID, String agentID, String recipient,
                         boolean history, boolean authorized, long historyServerMillis) {
        // The recipient must be one of two different parties and the message's receiver, and the
        // sender must be the other party: when recipient equals customerID, senderUserID must
        // equal agentID.
        if (!authorized || message == null || recipient == null || recipient.isEmpty()
            || customerID == null || agentID == null || customerID.equals(agentID)
            || !(recipient.equals(customerID) || recipient.equals(agentID))
            || message.messageID == null || message.messageID.isEmpty()
            || message.read || message.delegatedReadAt > 0
            || !recipient.equals(message.receiverUserID)
            || !(recipient.equals(customerID) ? agentID : customerID).equals(message.senderUserID)
            || message.messageID.startsWith("call:") || message.contentType == 113
            || message.contentType >= 2000
            || message.content != null && (
                message.content.liveLocation != null
                || message.content.call != null
                || "call".equals(message.content.kind)
                || "system".equals(message.content.kind))) return null;
        // Returned before the blocked, proxied, content-type and history checks, so those do not
        // apply to intercepted messages.
        if (message.intercepted) return "intercepted";
        // Requires the history flag, a positive server time and a send time strictly earlier: with
        // a server time of 1000 and sentAt of 1000 the message is rejected.
        if (message.blocked || message.deliveryBlocked || message.proxied
            || !userMessage(message) || !history || historyServerMillis <= 0
            || message.sentAt <= 0 || message.sentAt >= historyServerMillis) return null;
        return "history";
    }

    private static boolean userMessage(CustomerServiceRepository.AuditMessage message) {
        // Call content is rejected whatever its content type.
        if (message.content != null && message.content.call != null) return false;
        if (message.contentType >= 101 && message.contentType <= 109) return true;
        if (message.contentType == 114 || message.contentType == 115
            || message.contentType == 117 || message.contentType == 118) return true;
        // For these three types the content kind must be in the list below; null content falls
        // through to false.
        if ((message.contentType == 110 || message.contentType == 119 || message.contentType == 120)
            && message.content != null) {
            String kind = message.content.kind;
            return "text".equals(kind) || "image".equals(kind) || "video".equals(kind) || "audio".equals(kind)
                || "file".equals(kind) || "card".equals(kind) || "location".equals(kind)
                || "link".equals(kind) || "emoji".equals(kind) || "richMedia".equals(kind);
        }
        return false;
    }

    /**
     * Every flag must be true except loading and running, which must both be false.
     */
    static boolean canDispatch(boolean hasSession, boolean hasRecipient, boolean authorized,
                                boolean active, boolean network, long now,
                                boolean loading, boolean running, boolean visible) {
        // Also requires a positive now.
        return hasSession && hasRecipient && authorized && active && network && now > 0
            && !loading && !running && visible;
    }
}
