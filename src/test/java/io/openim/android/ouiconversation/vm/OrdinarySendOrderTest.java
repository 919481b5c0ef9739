package io.openim.android.ouiconversation.vm;

import static org.junit.Assert.assertEquals;

import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Outgoing sends run in the order they were started, with strictly increasing creation times. */
public class OrdinarySendOrderTest {
    @Test
    public void sendsRunInReservationOrderAndASkipReleasesTheLine() {
        OrdinarySendOrder order = new OrdinarySendOrder();
        List<String> sent = new ArrayList<>();
        OrdinarySendOrder.Turn first = order.reserve();
        OrdinarySendOrder.Turn second = order.reserve();
        OrdinarySendOrder.Turn third = order.reserve();
        third.submit(() -> sent.add("third"));
        second.submit(() -> sent.add("second"));
        assertEquals(List.of(), sent);
        first.skip();
        assertEquals(List.of("second", "third"), sent);
    }

    @Test
    public void creationTimesStrictlyIncrease() {
        OrdinarySendOrder order = new OrdinarySendOrder();
        assertEquals(1000, order.nextCreationTime(1000));
        assertEquals(1001, order.nextCreationTime(1000));
        assertEquals(1002, order.nextCreationTime(900));
    }

    /** A text sent to the peer sorts by its creation time; received messages by their send time. */
    @Test
    public void timelineTimeOfOwnTextIsItsCreationTime() {
        Message sent = message("1001", "1002", 101);
        assertEquals(500, OrdinarySendOrder.timelineTime(sent, "1002"));
        assertEquals(900, OrdinarySendOrder.timelineTime(message("1002", "1001", 101), "1002"));
        assertEquals(900, OrdinarySendOrder.timelineTime(message("1001", "1002", 1501), "1002"));
    }

    private static Message message(String from, String to, int contentType) {
        Message message = new Message();
        message.setSendID(from);
        message.setRecvID(to);
        message.setContentType(contentType);
        message.setCreateTime(500);
        message.setSendTime(900);
        return message;
    }
}
