// Stand-in for the IM SDK's SignalingCertificate: what the server answered a call signal with.
package io.openim.android.sdk.models;

public class SignalingCertificate {
    private String roomID;

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }
}
