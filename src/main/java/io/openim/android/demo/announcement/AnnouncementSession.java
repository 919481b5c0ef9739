/*
 * Tracks one displayed notice: its dismissal key, an expiry on the controller's clock, and the
 * time it has been visible. visibility banks visible time, capped at readSeconds. secondsLeft
 * rounds the remainder up, and canClose needs a non-blocking notice with nothing left.
 */
package io.openim.android.demo.announcement;

final class AnnouncementSession {
    final AndroidAnnouncement notice;
    final String key;
    long validUntil;
    long readMillis;
    private long visibleSince = -1;

    AnnouncementSession(AndroidAnnouncement notice, String key, long validUntil) {
        this.notice = notice;
        this.key = key;
        this.validUntil = validUntil;
    }

    void visibility(boolean visible, long now) {
        if (visibleSince >= 0) {
            readMillis = Math.min(notice.readSeconds * 1000L,
                    readMillis + Math.max(0, now - visibleSince));
        }
        visibleSince = visible ? now : -1;
    }

    int secondsLeft() {
        // Example: readSeconds 10 and readMillis 8300 give (1700 + 999) / 1000 = 2.
        return (int) Math.max(0, (notice.readSeconds * 1000L - readMillis + 999) / 1000);
    }

    boolean canClose() {
        return !notice.blocking() && secondsLeft() == 0;
    }

    boolean valid(String packageName, long buildCode, long now) {
        return now < validUntil && notice.matches(packageName, buildCode);
    }
}
