package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the body of a reviewer's edit of a text (101) or picture (102) message. An edit is bound
 * to the message as it was when the editor opened (its snapshot): the server refuses it once the
 * message has been edited again since.
 */
public final class AuditMessageEdit {
    public static final int MAX_TEXT = 4000;

    private AuditMessageEdit() {
    }

    /** The message as the editor opened it. */
    public static final class Snapshot {
        public final int contentType;
        public final int editCount;
        public final String text;

        public Snapshot(CustomerServiceRepository.AuditMessage message) {
            contentType = message.contentType;
            editCount = message.editCount;
            text = message.content == null || message.content.text == null ? "" : message.content.text;
        }
    }

    /** Whether a message can be edited at all: a stored text or picture that its recipient still sees. */
    public static boolean editable(CustomerServiceRepository.AuditMessage message) {
        return message != null && message.messageID != null && !message.messageID.isEmpty()
                && !message.messageID.startsWith("local-proxy:")
                && (message.contentType == 101 || message.contentType == 102)
                && !Boolean.TRUE.equals(message.revoked) && !"deleted".equals(message.recipientView);
    }

    /**
     * mode is "validate-only" (checked, nothing changes) or "submit". A text edit needs a new,
     * non-blank text; a picture edit an uploaded image {url, width, height, size, mediaType}.
     * Throws IllegalArgumentException for anything else.
     */
    public static JSONObject submission(CustomerServiceRepository.AuditMessage target, Snapshot snapshot,
                                        String mode, String text, JSONObject image) {
        if (!editable(target) || snapshot == null || snapshot.contentType != target.contentType) {
            throw new IllegalArgumentException("消息不可编辑");
        }
        if (!"validate-only".equals(mode) && !"submit".equals(mode)) throw new IllegalArgumentException("mode");
        JSONObject body = new JSONObject();
        body.put("conversationID", target.conversationID);
        body.put("messageID", target.messageID);
        body.put("contentType", target.contentType);
        body.put("expectedEditCount", snapshot.editCount);
        body.put("mode", mode);
        if (target.contentType == 101) {
            String value = text == null ? "" : text.trim();
            if (value.isEmpty() || value.length() > MAX_TEXT) throw new IllegalArgumentException("请输入消息内容");
            if (value.equals(snapshot.text.trim())) throw new IllegalArgumentException("内容没有变化");
            body.put("text", value);
        } else {
            if (image == null || !httpURL(image.getString("url")) || image.getIntValue("width") <= 0
                    || image.getIntValue("height") <= 0 || image.getString("mediaType") == null
                    || !image.getString("mediaType").startsWith("image/")) {
                throw new IllegalArgumentException("图片无效");
            }
            body.put("image", image);
        }
        return body;
    }

    private static boolean httpURL(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isEmpty();
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
