// Stand-in for the Meizu push SDK's notification message (com.meizu.cloud.pushsdk.handler
// .MzPushMessage), which no registry here serves: the sender's self-defined content string.
package com.meizu.cloud.pushsdk.handler;

public class MzPushMessage {
    private final String selfDefineContentString;

    public MzPushMessage(String selfDefineContentString) {
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }
}
