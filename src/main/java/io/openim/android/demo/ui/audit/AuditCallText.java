/*
 * Builds a multi-line call summary text: a call-type heading with an optional label, then
 * duration, quality and, for failed calls, the error, each added only when it has content.
 */
package io.openim.android.demo.ui.audit;

import java.util.Locale;

final class AuditCallText {

    private AuditCallText() {
    }

    static String detail(String mediaType, String label, String fallback, long durationSeconds,
                         String quality, boolean failed, String callError) {
        boolean video = "video".equalsIgnoreCase(mediaType);
        boolean audio = "audio".equalsIgnoreCase(mediaType);
        String callType = video ? "视频通话" : audio ? "语音通话" : "通话记录";
        // The label wins when its trimmed text is non-empty; otherwise the fallback is used, and
        // either may be null.
        String detail = clean(label).isEmpty() ? clean(fallback) : clean(label);
        StringBuilder builder = new StringBuilder(callType);
        // The detail is skipped when it would only repeat the heading.
        if (!detail.isEmpty() && !callType.equals(detail)) {
            builder.append(" · ").append(detail);
        }
        if (durationSeconds > 0L) {
            builder.append("\n时长 ");
            // For example, 3725 seconds gives "1:02:05" and 125 seconds gives "02:05".
            if (durationSeconds >= 3600L) {
                builder.append(String.format(Locale.ROOT, "%d:%02d:%02d",
                        durationSeconds / 3600L, durationSeconds / 60L % 60L, durationSeconds % 60L));
            } else {
                builder.append(String.format(Locale.ROOT, "%02d:%02d",
                        durationSeconds / 60L, durationSeconds % 60L));
            }
        }
        if (!clean(quality).isEmpty()) {
            builder.append("\n通话质量：").append(clean(quality));
        }
        // An error line appears only for failed calls with a non-blank error.
        if (failed && !clean(callError).isEmpty()) {
            builder.append("\n异常：").append(clean(callError));
        }
        return builder.toString();
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
