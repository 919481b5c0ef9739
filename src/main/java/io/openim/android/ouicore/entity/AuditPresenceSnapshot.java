package io.openim.android.ouicore.entity;

import java.util.ArrayList;
import java.util.List;

/** A user's real presence as the audit API reports it at one moment. */
public class AuditPresenceSnapshot {
    public String userID;
    public boolean online;
    /** The platforms the user is connected from, e.g. "Android", "iOS", "Web". */
    public List<String> platforms = new ArrayList<>();
    /** When the user was last connected, in ms; 0 when unknown. */
    public long lastSeenAt;
    /** When the server checked this presence, in ms. */
    public long checkedAt;
    /** The account state: "normal", "banned" or "deleted". */
    public String accountStatus;
}
