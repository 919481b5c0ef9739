// Stand-in for the Huawei push SDK's token entry (com.huawei.hms.aaid.HmsInstanceId), which no
// registry here serves. getToken blocks, as the vendor's does, and answers the token of this
// install (as on EMUI 10 and later, which return it directly): the first call makes one and keeps
// it in the app's preferences, later calls return the same.
package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class HmsInstanceId {
    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context.getApplicationContext();
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context);
    }

    public String getToken(String appId, String tokenScope) {
        SharedPreferences preferences = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = "hms" + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("token", token).commit();
        }
        return token;
    }
}
