package io.openim.android.demo.services;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Which FCM data pushes this device takes. FCM is the primary channel only on brands without
 * their own push service; there the vendor channel brings messages, and FCM only calls.
 */
public final class AndroidFcmPolicy {
    private static final Set<String> VENDOR_BRANDS = new HashSet<>(Arrays.asList(
            "huawei", "honor", "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus", "vivo",
            "iqoo", "meizu"));

    private AndroidFcmPolicy() {
    }

    public static boolean isPrimaryBrand(String brand) {
        return !TextUtils.isEmpty(brand)
                && !VENDOR_BRANDS.contains(brand.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * A push is taken when it names the signed-in user as its recipient, has not expired, and is
     * a call or arrives on a device where FCM is primary.
     */
    public static boolean accepts(Map<String, String> payload, String recipient, String brand,
            long now) {
        if (payload == null || TextUtils.isEmpty(recipient)
                || !recipient.equals(payload.get("recipient"))) {
            return false;
        }
        Long expiresAt = expiry(payload);
        if (expiresAt != null && expiresAt <= now) return false;
        return isPrimaryBrand(brand) || "call".equals(payload.get("kind"));
    }

    /** An invitation must name its media (audio or video); other call signals carry none. */
    public static boolean acceptsCallMedia(String brand, Integer customType, String mediaType) {
        if (customType == null) return false;
        if (customType != 200) return true;
        return "audio".equals(mediaType) || "video".equals(mediaType);
    }

    /** The push's own expiry in epoch milliseconds ("expiresAt"), or null when it has none. */
    public static Long expiry(Map<String, String> payload) {
        String value = payload == null ? null : payload.get("expiresAt");
        if (TextUtils.isEmpty(value)) return null;
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException unreadable) {
            return null;
        }
    }
}
