package io.openim.android.ouicore.entity;

import android.content.Context;

import com.alibaba.fastjson2.JSON;

/**
 * A signed-in session: the IM user, the IM SDK token, the business (chat) API token and the
 * nickname. Kept as JSON in SharedPreferences so a later start can restore it.
 */
public class LoginCertificate {
    private static final String PREFS = "login_certificate";
    private static final String KEY = "certificate";

    public String userID;
    public String imToken;
    public String chatToken;
    public String nickname;

    public void cache(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, JSON.toJSONString(this)).apply();
    }

    /** The stored certificate, or null when none is stored or it can't be read. */
    public static LoginCertificate getCache(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
        if (json == null) return null;
        try {
            return JSON.parseObject(json, LoginCertificate.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
