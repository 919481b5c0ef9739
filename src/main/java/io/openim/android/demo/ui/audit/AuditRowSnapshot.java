/*
 * Builds one JSON string from a conversation, three profiles and the shown preview, time, status,
 * media kind and muted text, so two rows can be compared with a single string equality.
 */
package io.openim.android.demo.ui.audit;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.repository.CustomerServiceRepository;

final class AuditRowSnapshot {
    /**
     * Serializes every value a row displays into one comparable JSON string.
     */
    static String capture(CustomerServiceRepository.AuditConversation conversation,
                          CustomerServiceRepository.AuditProfile conversationProfile,
                          CustomerServiceRepository.AuditProfile peer,
                          CustomerServiceRepository.AuditProfile client,
                          String preview,
                          String time,
                          String status,
                          int mediaKind,
                          String muted) {
        // Values go into a JSON array, so each value is identified by its position, not by a name.
        return JSON.toJSONString(new Object[] {conversation, conversationProfile, peer, client, preview, time, status, mediaKind, muted});
    }

    private AuditRowSnapshot() {
    }
}
