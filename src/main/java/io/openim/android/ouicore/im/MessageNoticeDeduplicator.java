/*
 * Suppresses repeated message notices and remembers which messages were read, using two
 * process-wide insertion-ordered maps that are touched only inside synchronized static methods.
 * shouldDeliver stamps wall-clock milliseconds under client, server or fallback keys. markRead and
 * wasRead stamp monotonic nanoseconds under conversation-scoped client or server keys only.
 * Entries age out after their window, and the oldest insertions are evicted once a size cap is
 * passed.
 */
package io.openim.android.ouicore.im;

import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Suppresses duplicate message notices within the process and remembers
 * messages recently marked as read.
 */
public final class MessageNoticeDeduplicator {
    /**
     * Maps a message key to the time it was last seen. Putting an existing key updates the value
     * but keeps its insertion position, so trimming evicts by first sighting rather than by last
     * sighting.
     */
    private static final LinkedHashMap<String, Long> RECENT_MESSAGES =
            new LinkedHashMap<>();
    /**
     * Keys are the conversationID, a NUL separator and a message key. The separator keeps the
     * conversation part from running into the message key.
     */
    private static final LinkedHashMap<String, Long> READ_MESSAGES =
            new LinkedHashMap<>();
    private static final long DEDUP_WINDOW_MS = 10 * 60 * 1000L;
    private static final int MAX_RECENT_MESSAGES = 256;
    /**
     * 24 hours expressed in nanoseconds: 86,400,000,000,000.
     */
    private static final long READ_WINDOW_NS = 24L * 60 * 60 * 1000 * 1_000_000L;

    private MessageNoticeDeduplicator() {
    }

    /**
     * A message with no usable key is always delivered. Every key is re-stamped even when the
     * notice is a duplicate, so repeats keep extending the window. Example: seen at 0 min, seen
     * again at 9 min is suppressed and re-stamped, and seen again at 18 min is still suppressed.
     */
    public static synchronized boolean shouldDeliver(Message message) {
        List<String> keys = messageKeys(message);
        if (keys.isEmpty()) return true;
        long now = System.currentTimeMillis();
        removeExpired(now);
        boolean duplicate = false;
        for (String key : keys) {
            Long previous = RECENT_MESSAGES.get(key);
            if (previous != null && now - previous < DEDUP_WINDOW_MS) {
                duplicate = true;
            }
            RECENT_MESSAGES.put(key, now);
        }
        trimToSize();
        return !duplicate;
    }

    /**
     * Prunes entries older than 24 hours, records each exact key, and then removes the earliest
     * insertions until at most 1024 entries remain.
     */
    public static synchronized void markRead(String conversationID, Message message) {
        if (isEmpty(conversationID)) {
            return;
        }
        long now = System.nanoTime();
        READ_MESSAGES.entrySet().removeIf(entry ->
                now - entry.getValue() >= READ_WINDOW_NS);
        for (String key : exactKeys(message)) {
            READ_MESSAGES.put(conversationID + '\0' + key, now);
        }
        while (READ_MESSAGES.size() > 1024) {
            READ_MESSAGES.remove(READ_MESSAGES.keySet().iterator().next());
        }
    }

    /**
     * Does not prune. The age is checked inline, and the non-negative test rejects stamps that
     * would lie in the future.
     */
    public static synchronized boolean wasRead(String conversationID, Message message) {
        if (isEmpty(conversationID)) {
            return false;
        }
        long now = System.nanoTime();
        for (String key : exactKeys(message)) {
            Long readAt = READ_MESSAGES.get(conversationID + '\0' + key);
            if (readAt != null && now - readAt >= 0
                    && now - readAt < READ_WINDOW_NS) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the client and server IDs when either is present. Only when both are absent does it
     * build one composite key, and it builds none if send time, sender, receiver and group are all
     * missing. Example: group "g1", sender "u1", no receiver, sendTime 5000, contentType 101 gives
     * "fallback:g1:u1::5000:101".
     */
    private static List<String> messageKeys(Message message) {
        List<String> keys = new ArrayList<>(2);
        if (message == null) {
            return keys;
        }
        if (!isEmpty(message.getClientMsgID())) {
            keys.add("client:" + message.getClientMsgID());
        }
        if (!isEmpty(message.getServerMsgID())) {
            keys.add("server:" + message.getServerMsgID());
        }
        if (!keys.isEmpty()) {
            return keys;
        }
        if (message.getSendTime() <= 0 && isEmpty(message.getSendID())
                && isEmpty(message.getRecvID())
                && isEmpty(message.getGroupID())) {
            return keys;
        }
        keys.add("fallback:" + value(message.getGroupID()) + ':'
                + value(message.getSendID()) + ':'
                + value(message.getRecvID()) + ':'
                + message.getSendTime() + ':'
                + message.getContentType());
        return keys;
    }

    /**
     * There is no fallback key here, so messages without IDs are never recorded or reported as
     * read.
     */
    private static List<String> exactKeys(Message message) {
        List<String> keys = new ArrayList<>(2);
        if (message == null) {
            return keys;
        }
        if (!isEmpty(message.getClientMsgID())) {
            keys.add("client:" + message.getClientMsgID());
        }
        if (!isEmpty(message.getServerMsgID())) {
            keys.add("server:" + message.getServerMsgID());
        }
        return keys;
    }

    private static void removeExpired(long now) {
        Iterator<Map.Entry<String, Long>> iterator =
                RECENT_MESSAGES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue() >= DEDUP_WINDOW_MS) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes the oldest inserted keys until at most 256 remain.
     */
    private static void trimToSize() {
        Iterator<String> iterator = RECENT_MESSAGES.keySet().iterator();
        while (RECENT_MESSAGES.size() > MAX_RECENT_MESSAGES && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }

}
