package io.openim.android.ouicore.entity;

/** One call record as a call-history message carries it. */
public class CallHistory {
    private String roomID;
    /** "ended", "cancelled", "rejected" ... */
    private String state;
    private long date;

    public String getRoomID() {
        return roomID;
    }

    public void setRoomID(String roomID) {
        this.roomID = roomID;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /** When the call ended, in milliseconds (seconds in older records). */
    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
