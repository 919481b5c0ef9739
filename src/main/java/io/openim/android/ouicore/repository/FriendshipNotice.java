/*
 * Normalizes friendship notice events to hidden, friend_added or safety, and maps the last two to
 * fixed prompt text. For example, resolve(null) gives hidden and text("hidden") gives an empty
 * string. applies() returns true only for session types 1201 and 1204.
 */
package io.openim.android.ouicore.repository;

/** 好友状态通知的事件解析与提示文本。 */
public final class FriendshipNotice {

    /** 仅接受 hidden、friend_added、safety 三种事件，其余返回 null。 */
    public static String parse(String payload) {
        if (!"hidden".equals(payload) && !"friend_added".equals(payload)
                && !"safety".equals(payload)) return null;
        return payload;
    }

    /** 无法识别的事件降级为 hidden。 */
    public static String resolve(String payload) {
        String event = parse(payload);
        return event == null ? "hidden" : event;
    }

    /** 把 safety 和 friend_added 转成固定提示文本，其余事件返回空串。 */
    public static String text(String event) {
        if ("safety".equals(event)) {
            return "请妥善保护个人信息，重要事项请谨慎确认。";
        }
        return "friend_added".equals(event) ? "你们已成为好友，可以开始聊天了" : "";
    }

    public static boolean applies(int sessionType) {
        return sessionType == 1201 || sessionType == 1204;
    }

    private FriendshipNotice() {
    }
}
