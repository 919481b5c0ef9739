package io.openim.android.ouicore.entity;

/** A reviewer's offline-reminder setting for one marked audit conversation. */
public class AuditNotificationPreference {
    public String conversationID;
    public boolean offlineMuted;
}
