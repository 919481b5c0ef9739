// Stand-in for the OPPO (HeyTap) push SDK's data message (com.heytap.msp.push.mode.DataMessage),
// which no registry here serves: the message content and the sender's extra data string.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;
    private final String dataExtra;

    public DataMessage(String content, String dataExtra) {
        this.content = content;
        this.dataExtra = dataExtra;
    }

    public String getContent() {
        return content;
    }

    public String getDataExtra() {
        return dataExtra;
    }
}
