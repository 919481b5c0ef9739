/*
 * Gives out a detached copy of a retained preview message, made by a JSON round trip and returned
 * only while it still passes the caller's identity check.
 */
package io.openim.android.ouicore.im;

import androidx.annotation.Nullable;

import com.alibaba.fastjson2.JSON;

import io.openim.android.sdk.models.Message;

import java.util.function.Predicate;

/** Returns a copy of a retained preview message if it still matches the given identity. */
public final class MessagePreviewSnapshot {
    private MessagePreviewSnapshot() {
    }

    /**
     * Null, a contentType other than 102 and status 4 all return null before copying. The
     * predicate is tested on the copy, and a serialization failure returns null.
     */
    @Nullable
    public static Message resolve(
            @Nullable Message retained,
            final Predicate<Message> matchesTransientIdentity) {
        if (retained == null
                || retained.getContentType() != 102
                || retained.getStatus() == 4) {
            return null;
        }
        try {
            final Message snapshot = JSON.parseObject(
                    JSON.toJSONString(retained), Message.class);
            return snapshot != null && matchesTransientIdentity.test(snapshot)
                    ? snapshot : null;
        } catch (final RuntimeException ignored) {
            return null;
        }
    }
}
