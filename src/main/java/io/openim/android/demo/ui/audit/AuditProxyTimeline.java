/*
 * Tracks messages sent by proxy as local placeholders keyed by client ID until the server's own
 * message list covers them. begin adds a placeholder with a local message ID and a sending status.
 * confirm swaps in a copy carrying the server ID and send time and marks it sent. unconfirmed and
 * pause mark unconfirmed entries as awaiting confirmation. reconcile records server IDs, reports
 * the local ones the server now lists and drops those that are confirmed. remaining gives what
 * still needs to be shown locally.
 */
package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.MessageAuditRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AuditProxyTimeline {
    private static final class Entry {
        CustomerServiceRepository.AuditMessage message;
        boolean confirmed;
        String status = "发送中…";

        Entry(CustomerServiceRepository.AuditMessage message) {
            this.message = message;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final Map<String, String> confirmedIDs = new LinkedHashMap<>();
    /**
     * Every message ID seen in a server list, kept after entries are removed so late begin or
     * confirm calls for those IDs add nothing.
     */
    private final Set<String> serverIDs = new HashSet<>();

    void begin(String clientID, CustomerServiceRepository.AuditMessage message) {
        // Skips a client ID whose confirmed server ID has already arrived from the server; with no
        // confirmation the lookup is null and the check fails.
        if (serverIDs.contains(confirmedIDs.get(clientID))) return;
        Entry entry = entries.get(clientID);
        if (entry == null) {
            // Mutates the caller's message so its ID cannot collide with a server ID until
            // confirmation replaces it.
            message.messageID = "local-proxy:" + clientID;
            entry = new Entry(message);
            entries.put(clientID, entry);
        }
        if (!entry.confirmed) entry.status = "发送中…";
    }

    CustomerServiceRepository.AuditMessage get(String clientID) {
        Entry entry = entries.get(clientID);
        return entry == null ? null : entry.message;
    }

    /**
     * Linear scan by message ID; the empty string means no local entry, which reconcile relies on.
     */
    String status(String messageID) {
        for (Entry entry : entries.values()) {
            if (entry.message.messageID.equals(messageID)) return entry.status;
        }
        return "";
    }

    boolean confirm(String clientID, MessageAuditRepository.ProxySendResult result) {
        Entry entry = entries.get(clientID);
        // A result missing either ID, not proxied, or without a positive send time is treated as
        // unknown rather than failed: the entry stays and shows the awaiting-confirmation status.
        if (result == null
                || !result.proxied
                || result.messageID == null || result.messageID.isEmpty()
                || result.clientMsgID == null || result.clientMsgID.isEmpty()
                || result.sendTime <= 0) {
            unconfirmed(clientID);
            return false;
        }
        // With no entry, a repeat confirmation succeeds only if it carries the same server ID
        // already recorded.
        if (entry == null) return result.messageID.equals(confirmedIDs.get(clientID));
        confirmedIDs.put(clientID, result.messageID);
        CustomerServiceRepository.AuditMessage old = entry.message;
        // A new object is built so the placeholder message given to begin is not changed; content
        // and participants are copied, while ID and time come from the server.
        CustomerServiceRepository.AuditMessage confirmed =
                new CustomerServiceRepository.AuditMessage();
        confirmed.messageID = result.messageID;
        confirmed.conversationID = old.conversationID;
        confirmed.userA = old.userA;
        confirmed.userB = old.userB;
        confirmed.senderUserID = old.senderUserID;
        confirmed.receiverUserID = old.receiverUserID;
        confirmed.contentType = old.contentType;
        confirmed.content = old.content;
        confirmed.sentAt = result.sendTime;
        confirmed.proxied = true;
        confirmed.proxyActorUserID = old.proxyActorUserID;
        confirmed.proxySendAsUserID = old.proxySendAsUserID;
        entry.message = confirmed;
        entry.confirmed = true;
        entry.status = "已发送";
        // If the server list already contained this ID, the local copy is dropped at once.
        if (serverIDs.contains(result.messageID)) entries.remove(clientID);
        return true;
    }

    void unconfirmed(String clientID) {
        Entry entry = entries.get(clientID);
        if (entry != null && !entry.confirmed) entry.status = "发送结果待确认";
    }

    void pause() {
        for (String clientID : entries.keySet()) unconfirmed(clientID);
    }

    List<String> reconcile(Collection<CustomerServiceRepository.AuditMessage> messages) {
        List<String> changed = new ArrayList<>();
        if (messages == null) return changed;
        for (CustomerServiceRepository.AuditMessage message : messages) {
            serverIDs.add(message.messageID);
            // Checked before removal, so changed includes IDs whose entries are removed in the
            // next step.
            if (!status(message.messageID).isEmpty()) changed.add(message.messageID);
            entries.values().removeIf(entry -> entry.confirmed
                    && entry.message.messageID.equals(message.messageID));
        }
        return changed;
    }

    List<CustomerServiceRepository.AuditMessage> remaining() {
        List<CustomerServiceRepository.AuditMessage> messages = new ArrayList<>();
        for (Entry entry : entries.values()) messages.add(entry.message);
        return messages;
    }
}
