// Stand-in for the IM SDK's login states, as OpenIMClient.getLoginStatus() returns them.
package io.openim.android.sdk.enums;

public final class LoginStatus {
    public static final int LOGGED_OUT = 1;
    public static final int LOGGING = 2;
    public static final int LOGGED = 3;

    private LoginStatus() {
    }
}
