package io.openim.android.ouicore.im;

/**
 * The unread count the account owner sees. Here only whether owner-visible unread counting has been
 * agreed with the server, which proxy-sent cards and voice messages need; nothing in this build
 * agrees it yet, so it stays false.
 */
public final class OwnerVisibleUnreadService {
    private static final OwnerVisibleUnreadService INSTANCE = new OwnerVisibleUnreadService();

    private OwnerVisibleUnreadService() {
    }

    public static OwnerVisibleUnreadService getInstance() {
        return INSTANCE;
    }

    public boolean isNegotiated() {
        return false;
    }
}
