package io.openim.android.demo.ui.audit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-app unread counts of audited conversations: each new message the audit stream reports adds
 * one to its conversation until the reviewer opens it. Listeners hear the new total.
 */
public final class MessageAuditInAppCoordinator {
    private static final MessageAuditInAppCoordinator INSTANCE = new MessageAuditInAppCoordinator();

    public interface Listener {
        void onUnreadChanged(int totalUnread);
    }

    private final Map<String, Integer> unread = new HashMap<>();
    private final Set<String> intercepting = new HashSet<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private MessageAuditInAppCoordinator() {
    }

    public static MessageAuditInAppCoordinator getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized int totalUnread() {
        int total = 0;
        for (int count : unread.values()) total += count;
        return total;
    }

    /** Unread messages in conversations under interception. */
    public synchronized int interceptingUnread() {
        int total = 0;
        for (Map.Entry<String, Integer> entry : unread.entrySet()) {
            if (intercepting.contains(entry.getKey())) total += entry.getValue();
        }
        return total;
    }

    public synchronized int unreadFor(String conversationID) {
        Integer count = conversationID == null ? null : unread.get(conversationID);
        return count == null ? 0 : count;
    }

    public void markRead(String conversationID) {
        boolean changed;
        synchronized (this) {
            changed = conversationID != null && unread.remove(conversationID) != null;
        }
        if (changed) notifyListeners();
    }

    /** Counts the stream's new messages; a full resync keeps the counts it cannot check. */
    void onChanges(MessageAuditRealtimeClient.ChangeSet changes) {
        boolean changed = false;
        synchronized (this) {
            for (String conversationID : changes.messageConversationIDs()) {
                unread.merge(conversationID, 1, Integer::sum);
                if (changes.intercepting(conversationID)) intercepting.add(conversationID);
                changed = true;
            }
        }
        if (changed) notifyListeners();
    }

    /** Forgets every count, e.g. when the reviewer logs out. */
    public void clear() {
        synchronized (this) {
            unread.clear();
            intercepting.clear();
        }
        notifyListeners();
    }

    private void notifyListeners() {
        int total = totalUnread();
        for (Listener listener : listeners) listener.onUnreadChanged(total);
    }
}
