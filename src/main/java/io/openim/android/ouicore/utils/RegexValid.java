package io.openim.android.ouicore.utils;

public final class RegexValid {
    /** 6 to 20 letters and digits, with at least one of each. */
    public static boolean isValidPassword(String password) {
        return password != null && password.matches("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,20}");
    }

    private RegexValid() {}
}
