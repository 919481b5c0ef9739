package io.openim.android.ouicore.repository;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reading the attachments of audit message contents. */
public final class AuditAttachmentContent {
    private AuditAttachmentContent() {
    }

    /** The images and videos of a content (never null): its own url, as "image" or "video". */
    public static List<CustomerServiceRepository.AuditMedia> media(CustomerServiceRepository.AuditContent content) {
        List<CustomerServiceRepository.AuditMedia> media = new ArrayList<>();
        if (content == null || text(content.url).isEmpty()) return media;
        String kind = text(content.kind);
        String type = "image".equals(kind) || "picture".equals(kind) ? "image"
                : "video".equals(kind) ? "video" : "";
        if (type.isEmpty()) return media;
        CustomerServiceRepository.AuditMedia item = new CustomerServiceRepository.AuditMedia();
        item.type = type;
        item.url = text(content.url);
        item.thumbnailURL = text(content.thumbnailURL);
        media.add(item);
        return media;
    }

    /** A new list without nulls and without repeated message IDs (the later copy wins), in order. */
    public static List<CustomerServiceRepository.AuditMessage> unique(List<CustomerServiceRepository.AuditMessage> messages) {
        Map<String, CustomerServiceRepository.AuditMessage> byID = new LinkedHashMap<>();
        List<CustomerServiceRepository.AuditMessage> withoutID = new ArrayList<>();
        if (messages != null) {
            for (CustomerServiceRepository.AuditMessage message : messages) {
                if (message == null) continue;
                if (text(message.messageID).isEmpty()) withoutID.add(message);
                else byID.put(message.messageID, message);
            }
        }
        List<CustomerServiceRepository.AuditMessage> result = new ArrayList<>(byID.values());
        result.addAll(withoutID);
        return result;
    }

    /** Trimmed text, "" for null. */
    public static String text(String value) {
        return value == null ? "" : value.trim();
    }

    /** A label for a live-location or participant state. */
    public static String state(Object state) {
        String value = state == null ? "" : String.valueOf(state).trim();
        switch (value) {
            case "active": case "sharing": return "共享中";
            case "paused": return "已暂停";
            case "ended": case "stopped": return "已结束";
            case "expired": return "已过期";
            default: return value.isEmpty() ? "未知" : value;
        }
    }

    /** {short label, full label}: the title, else the address's first part, and the full address. */
    public static String[] labels(String title, Object address) {
        String full = address == null ? "" : String.valueOf(address).trim();
        String name = text(title);
        if (name.isEmpty()) {
            int split = full.indexOf(',');
            name = split > 0 ? full.substring(0, split).trim() : full;
        }
        return new String[]{name, full};
    }

    /** True for a usable coordinate: both in range and not the 0,0 placeholder. */
    public static boolean coordinate(Object latitude, Object longitude) {
        double lat = number(latitude);
        double lng = number(longitude);
        return !Double.isNaN(lat) && !Double.isNaN(lng) && lat >= -90 && lat <= 90
                && lng >= -180 && lng <= 180 && !(lat == 0 && lng == 0);
    }

    private static double number(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        try {
            return value == null ? Double.NaN : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }
}
