// Stand-in for the vivo push SDK's pass-through message (com.vivo.push.model.UnvarnishedMessage),
// which no registry here serves: the message id and the payload string.
package com.vivo.push.model;

public class UnvarnishedMessage {
    private final long msgId;
    private final String message;

    public UnvarnishedMessage(long msgId, String message) {
        this.msgId = msgId;
        this.message = message;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getMessage() {
        return message;
    }
}
