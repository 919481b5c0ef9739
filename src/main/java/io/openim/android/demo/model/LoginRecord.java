package io.openim.android.demo.model;

import java.util.Map;

/** One sign-in of the user's account on a device. */
public class LoginRecord {
    private String deviceID;
    private String deviceName;
    private int platform;
    private long loginTime;
    private boolean current;

    public static LoginRecord fromObject(Map<String, Object> map) {
        LoginRecord record = new LoginRecord();
        record.deviceID = BusinessParsers.string(map, "deviceID");
        record.deviceName = BusinessParsers.string(map, "deviceName");
        record.platform = (int) BusinessParsers.number(map, "platform");
        record.loginTime = BusinessParsers.number(map, "loginTime");
        record.current = Boolean.TRUE.equals(map.get("current"));
        return record;
    }

    /** The device's name, or its ID when the server has none. */
    public String getDeviceName() {
        return deviceName.isEmpty() ? deviceID : deviceName;
    }

    /** The platform's name, as the business API numbers them (1 iOS, 2 Android ...). */
    public String getPlatformName() {
        switch (platform) {
            case 1: return "iOS";
            case 2: return "Android";
            case 3: return "Windows";
            case 4: return "macOS";
            case 5: return "Web";
            case 7: return "Linux";
            default: return "Other";
        }
    }

    public long getLoginTime() {
        return loginTime;
    }

    /** Whether this is the session the app is signed in with now. */
    public boolean isCurrent() {
        return current;
    }
}
