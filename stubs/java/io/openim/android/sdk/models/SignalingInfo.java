// Stand-in for the IM SDK's SignalingInfo: a call signal
package io.openim.android.sdk.models;

public class SignalingInfo {
    private InvitationInfo invitation;
    private String opUserID;
    private String reason;

    public InvitationInfo getInvitation() {
        return invitation;
    }

    public void setInvitation(InvitationInfo invitation) {
        this.invitation = invitation;
    }

    /** The user whose action this signal reports. */
    public String getOpUserID() {
        return opUserID;
    }

    public void setOpUserID(String opUserID) {
        this.opUserID = opUserID;
    }

    /** Why a call was cancelled or ended ("cancel", "timeout", "hangup" ...), or empty. */
    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
