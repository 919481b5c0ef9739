package io.openim.android.ouicore.utils;

import android.text.TextUtils;

import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.EndpointPolicy;

/** Server addresses, on the host that AppEndpoints selects (before any selection, the first candidate). */
public final class Constants {
    private static String host() {
        String selected = AppEndpoints.host();
        return EndpointPolicy.allowedHost(selected) ? selected : EndpointPolicy.candidates().get(0);
    }

    /** The business (chat) API base, with a trailing slash. */
    public static String getChatTokenUrl() {
        return "https://" + host() + "/chat/";
    }

    /** The IM server API base, without a trailing slash. */
    public static String getImApiUrl() {
        return "https://" + host() + "/api";
    }

    /** The IM message gateway. */
    public static String getImWsUrl() {
        return "wss://" + host() + "/msg_gateway";
    }

    /**
     * An absolute URL for a stored media or avatar reference: a relative object path is put on the
     * current host, and an absolute one on our hosts is moved there. Empty strings and local
     * placeholders ("ic_avatar…") pass through.
     */
    public static String resolveAssetUrl(String path) {
        if (TextUtils.isEmpty(path) || path.contains("ic_avatar")) return path;
        if (path.startsWith("https://") || path.startsWith("http://")) return AppEndpoints.resource(path);
        if (path.contains("://")) return path;
        String relative = path.startsWith("/") ? path.substring(1) : path;
        if (!relative.startsWith("object/")) relative = "object/" + relative;
        return AppEndpoints.resource("https://" + host() + "/" + relative);
    }

    private Constants() {}
}
