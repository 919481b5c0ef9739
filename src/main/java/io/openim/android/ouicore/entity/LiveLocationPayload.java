package io.openim.android.ouicore.entity;

/** The data of a live-location custom message: the sharing session it belongs to. */
public class LiveLocationPayload {
    public String sessionId;
}
