// Stand-in for the vivo push SDK's notification message (com.vivo.push.model
// .UPSNotificationMessage), which no registry here serves: the notification's skip content (what a
// tap opens) and the sender's custom value.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String skipContent;
    private final String customValue;

    public UPSNotificationMessage(String skipContent, String customValue) {
        this.skipContent = skipContent;
        this.customValue = customValue;
    }

    public String getSkipContent() {
        return skipContent;
    }

    public String getCustomValue() {
        return customValue;
    }
}
