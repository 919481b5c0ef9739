package io.openim.android.ouiconversation.utils;

import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BinaryOperator;
import java.util.function.Function;

public final class StableChatTimeline {
    /** Conversation data is kept newest-first. */
    private static final Comparator<Message> ORDER = (first, second) -> {
        // Later send time sorts first, and equal times fall back to the higher seq first.
        int byTime = Long.compare(second.getSendTime(), first.getSendTime());
        return byTime == 0 ? Integer.compare(second.getSeq(), first.getSeq()) : byTime;
    };

    private StableChatTimeline() {
    }

    /**
     * Merges incoming messages into the existing timeline. Messages with an identity already
     * present are replaced in place, duplicates within the incoming list are folded, and new
     * messages are inserted at their ordered position.
     */
    public static List<Message> merge(
            List<Message> existing,
            List<Message> incoming,
            Function<Message, String> identity,
            BinaryOperator<Message> replacement) {
        List<Message> merged = new ArrayList<>(existing);
        List<Message> bulkInsertion = new ArrayList<>();
        List<Message> existingUpdates = new ArrayList<>();
        for (Message value : incoming) {
            // Identity is matched only against the existing timeline, so each repeat of an
            // existing message is applied as a separate update, in order.
            if (indexOf(merged, value, identity) >= 0) {
                existingUpdates.add(value);
                continue;
            }
            int pendingIndex = indexOf(bulkInsertion, value, identity);
            if (pendingIndex < 0) bulkInsertion.add(value);
            else bulkInsertion.set(pendingIndex, replacement.apply(bulkInsertion.get(pendingIndex), value));
        }

        // New messages are sorted once and inserted at their ordered position.
        bulkInsertion.sort(ORDER);
        for (Message value : bulkInsertion) {
            int insertAt = 0;
            while (insertAt < merged.size() && ORDER.compare(value, merged.get(insertAt)) >= 0) insertAt++;
            merged.add(insertAt, value);
        }

        // Messages already in the timeline are replaced in place.
        for (Message value : existingUpdates) {
            // The index is always found, because inserts never remove an existing identity.
            int index = indexOf(merged, value, identity);
            merged.set(index, replacement.apply(merged.get(index), value));
        }
        return merged;
    }

    private static int indexOf(List<Message> values, Message wanted, Function<Message, String> identity) {
        // The identity function must not return null for an incoming message.
        String wantedId = identity.apply(wanted);
        for (int i = 0; i < values.size(); i++) {
            if (wantedId.equals(identity.apply(values.get(i)))) return i;
        }
        return -1;
    }
}
