/*
 * Tracks one reply from an account to a recipient. begin validates the request and returns an
 * attempt token, and finish must be called with that same token to close the attempt. A successful
 * finish marks the session sent, after which begin refuses any further send.
 */
package io.openim.android.ouicore.im;

import java.util.Objects;

final class QuickReplySession {
    final String account;
    final String recipient;
    private boolean sending;
    private boolean sent;
    private int attempt;

    QuickReplySession(String account, String recipient) {
        this.account = account;
        this.recipient = recipient;
    }

    // Returns a non-zero attempt token when a send may start, otherwise 0.
    int begin(String account, String content) {
        if (sending || sent || this.account == null || this.account.isEmpty() ||
                recipient == null || recipient.isEmpty() || Objects.equals(this.account, recipient) ||
                !Objects.equals(this.account, account) || content == null ||
                content.trim().isEmpty() || content.length() > 2000) return 0;
        sending = true;
        return ++attempt;
    }

    boolean finish(int token, boolean success) {
        // A token from an earlier attempt is rejected, so a late result cannot close a newer
        // attempt.
        if (!sending || token != attempt) return false;
        sending = false;
        sent = success;
        return true;
    }

    boolean isSending() { return sending; }
    boolean isSent() { return sent; }
}
