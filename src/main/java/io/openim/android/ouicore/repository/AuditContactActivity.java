package io.openim.android.ouicore.repository;

/** Labels for how the two users of an audited conversation know each other. */
public final class AuditContactActivity {
    private AuditContactActivity() {
    }

    /** "" for an unknown or missing value. */
    public static String label(String contactActivity) {
        if (contactActivity == null) return "";
        switch (contactActivity) {
            case "friends": return "好友";
            case "stranger": return "陌生人";
            case "deleted_friend": return "已删除好友";
            case "blocked": return "已拉黑";
            default: return "";
        }
    }
}
