// Stand-in for the IM server's push of business notifications: each user's notifications wait in a
// queue until that user's IM SDK collects them (BusinessNoticeArea).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Notices {
    private static final int MAX_PENDING = 500;
    private final Map<String, List<String>> pending = new HashMap<>();

    /** Queues a business notification (a JSON text) for the user; the oldest goes beyond the cap. */
    public synchronized void send(String userID, String payload) {
        List<String> queue = pending.computeIfAbsent(userID, id -> new ArrayList<>());
        queue.add(payload);
        while (queue.size() > MAX_PENDING) queue.remove(0);
        notifyAll();
    }

    /** The user's queued notifications, waiting up to waitMillis for one to come. */
    public synchronized List<String> take(String userID, long waitMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + waitMillis;
        for (long left = waitMillis; left > 0 && pending.getOrDefault(userID, List.of()).isEmpty(); ) {
            wait(left);
            left = deadline - System.currentTimeMillis();
        }
        List<String> queue = pending.remove(userID);
        return queue == null ? new ArrayList<>() : queue;
    }
}
