// Stand-in for the Meizu push SDK's registration result (com.meizu.cloud.pushsdk.platform.message
// .RegisterStatus), which no registry here serves: the push id the vendor assigned.
package com.meizu.cloud.pushsdk.platform.message;

public class RegisterStatus {
    private final String pushId;

    public RegisterStatus(String pushId) {
        this.pushId = pushId;
    }

    public String getPushId() {
        return pushId;
    }
}
