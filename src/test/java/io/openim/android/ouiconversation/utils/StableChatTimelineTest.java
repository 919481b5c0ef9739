package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertEquals;

import io.openim.android.sdk.models.Message;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Incoming messages merged into a newest-first timeline. */
public class StableChatTimelineTest {
    @Test
    public void newMessagesTakeTheirPlaceAndKnownOnesAreReplacedInPlace() {
        List<Message> existing = List.of(message("c", 300, 3, "c"), message("a", 100, 1, "a"));
        List<Message> incoming = List.of(
                message("b", 200, 2, "b"), message("a", 100, 1, "a edited"),
                message("d", 300, 4, "d"), message("b", 200, 2, "b again"));
        List<Message> merged = StableChatTimeline.merge(existing, incoming, Message::getClientMsgID,
                (old, update) -> update);
        assertEquals(List.of("d", "c", "b again", "a edited"),
                merged.stream().map(Message::getEx).collect(Collectors.toList()));
    }

    private static Message message(String id, long sendTime, int seq, String text) {
        Message message = new Message();
        message.setClientMsgID(id);
        message.setSendTime(sendTime);
        message.setSeq(seq);
        message.setEx(text);
        return message;
    }
}
