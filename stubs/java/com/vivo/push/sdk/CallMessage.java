// Stand-in for the vivo push SDK's call message (com.vivo.push.sdk.CallMessage), which no registry
// here serves: a call invitation's message id and payload string.
package com.vivo.push.sdk;

public class CallMessage {
    private final String msgId;
    private final String message;

    public CallMessage(String msgId, String message) {
        this.msgId = msgId;
        this.message = message;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMessage() {
        return message;
    }
}
