// Stand-in for the IM SDK's SignalingInfo: a call signal
package io.openim.android.sdk.models;

public class SignalingInfo {
    private InvitationInfo invitation;

    public InvitationInfo getInvitation() {
        return invitation;
    }

    public void setInvitation(InvitationInfo invitation) {
        this.invitation = invitation;
    }
}
