package io.openim.android.ouicore.entity;

/** One call as a call-history record keeps it. */
public class CallHistory {
    private final long date;

    public CallHistory(long date) {
        this.date = date;
    }

    /** When the call ended, in milliseconds (or seconds in older records). */
    public long getDate() {
        return date;
    }
}
