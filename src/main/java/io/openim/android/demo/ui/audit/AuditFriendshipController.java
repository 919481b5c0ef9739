package io.openim.android.demo.ui.audit;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Whether the two users of an audited conversation are friends, as the latest audit page said
 * (its contactActivity), kept per user pair for the rows' badges.
 */
final class AuditFriendshipController {
    private static final Map<List<String>, Boolean> FRIENDS = new HashMap<>();

    private AuditFriendshipController() {
    }

    /** The pair's key, the same whichever user comes first. */
    static List<String> key(String userA, String userB) {
        String a = userA == null ? "" : userA;
        String b = userB == null ? "" : userB;
        return a.compareTo(b) <= 0 ? Arrays.asList(a, b) : Arrays.asList(b, a);
    }

    /** Records the page's pairs and hands over those whose state changed (none: not called). */
    static void prefetch(List<CustomerServiceRepository.AuditConversation> page,
                         Consumer<Set<List<String>>> changed) {
        Set<List<String>> pairs = new LinkedHashSet<>();
        synchronized (FRIENDS) {
            for (CustomerServiceRepository.AuditConversation conversation : page) {
                if (conversation == null || conversation.contactActivity == null) continue;
                List<String> key = key(conversation.userA, conversation.userB);
                Boolean friends = "friends".equals(conversation.contactActivity);
                if (!friends.equals(FRIENDS.put(key, friends))) pairs.add(key);
            }
        }
        if (!pairs.isEmpty()) changed.accept(pairs);
    }

    /** null while the pair's state is unknown. */
    static Boolean friends(String userA, String userB) {
        synchronized (FRIENDS) {
            return FRIENDS.get(key(userA, userB));
        }
    }
}
