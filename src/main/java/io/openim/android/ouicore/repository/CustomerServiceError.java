/*
 * Turns a backend error code, message and detail into one text fit for the user. The backend
 * message comes first, then the detail, then a fixed Chinese message chosen by code. readable
 * blanks any text that looks like internal diagnostics, so it never reaches the user.
 */
package io.openim.android.ouicore.repository;

import java.util.Locale;

final class CustomerServiceError {

    private CustomerServiceError() {
    }

    static String message(int code, String backendMessage, String detail) {
        String publicMessage = readable(backendMessage);
        // For code 1003 and codes 500 to 599, detail is ignored; when the message is filtered out,
        // a fixed service-unavailable text is returned.
        if (code == 1003 || (code >= 500 && code < 600)) {
            return publicMessage.isEmpty() ? "服务暂时不可用，请稍后重试" : publicMessage;
        }
        if (!publicMessage.isEmpty()) {
            return publicMessage;
        }

        String localizedDetail = readable(detail);
        if (!localizedDetail.isEmpty()) {
            return localizedDetail;
        }

        // Reached only when message and detail were both filtered out. The raw detail is still
        // scanned for known phrases, so a detail over 240 characters that contains one of them
        // still yields that phrase.
        if (code == 1002) {
            String raw = detail == null ? "" : detail;
            String[] knownMessages = {
                "只能封禁当前好友或有真实历史联系的用户",
                "只能主动清理本人账号的会话",
                "本人清理不能删除对方的记录"
            };
            for (String known : knownMessages) {
                if (raw.contains(known)) {
                    return known;
                }
            }
            if (raw.contains("only current friends can be removed")) {
                return "只能删除当前好友";
            }
            if (raw.contains("customer service accounts are protected")) {
                return "客服账号受保护，不能执行此操作";
            }
            return "当前操作不被允许，请检查账号权限或好友状态";
        }
        if (code == 1001) {
            return "请求参数无效，请检查后重试";
        }
        if (code == 1004) {
            return "未找到相关记录";
        }
        // Any other code, including 0, falls back to this generic text.
        return "操作未完成，请检查后重试";
    }

    private static String readable(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        // Text is dropped when it is empty after trimming, longer than 240 characters, spans
        // several lines, or holds markers such as arrows, URLs, Go file references or words like
        // error or stack; for example "internal error" returns an empty string.
        if (text.isEmpty() || text.length() > 240 || text.contains("\n") || text.contains("\r")
            || text.contains("->") || text.contains("=>") || lower.contains("github.com/")
            || lower.contains(".go:") || lower.contains("exception") || lower.contains("stack")
            || lower.contains("error") || lower.contains("mongodb") || lower.contains("redis")
            || lower.contains("rpc ") || lower.contains("http://") || lower.contains("https://")) {
            return "";
        }
        return text;
    }
}
