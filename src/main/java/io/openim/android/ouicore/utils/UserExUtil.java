package io.openim.android.ouicore.utils;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/** Reads the values a user's "ex" JSON carries. */
public final class UserExUtil {
    /**
     * The ID shown to others: the ex's "publicUserID" when it has one, else the user ID (also when
     * ex is not JSON).
     */
    public static String publicUserID(String ex, String userID) {
        if (TextUtils.isEmpty(ex)) return userID;
        try {
            JSONObject object = JSON.parseObject(ex);
            String publicID = object == null ? null : object.getString("publicUserID");
            return TextUtils.isEmpty(publicID) ? userID : publicID;
        } catch (RuntimeException e) {
            return userID;
        }
    }

    private UserExUtil() {}
}
