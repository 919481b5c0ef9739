package io.openim.android.demo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "im.rallevik.chat";
  public static final String BUILD_TYPE = "release";
  public static final String FCM_SENDER_ID = "YOUR_FCM_SENDER_ID";
  public static final String FCM_PROJECT_ID = "YOUR_FCM_PROJECT_ID";
  public static final String FCM_API_KEY = "YOUR_FCM_API_KEY";
  public static final String FCM_APP_ID = "YOUR_FCM_APP_ID";
  public static final int VERSION_CODE = 3133;
  public static final String VERSION_NAME = "1.7.44";
  public static final String ALIYUN_AUTH_PROFILE = "aliyun-20261112";
  public static final String ALIYUN_PNVS_SECRET = "YOUR_ALIYUN_PNVS_SECRET";
  public static final String BUGLY_APP_ID = "";
  public static final String HONOR_APP_ID = "YOUR_HONOR_APP_ID";
  public static final String HUAWEI_APP_ID = "YOUR_HUAWEI_APP_ID";
  public static final String MEIZU_APP_ID = "YOUR_MEIZU_APP_ID";
  public static final String MEIZU_APP_KEY = "YOUR_MEIZU_APP_KEY";
  public static final String OPENIM_SDK_VERSION = "3.8.3.5";
  public static final String OPPO_APP_KEY = "YOUR_OPPO_APP_KEY";
  public static final String OPPO_APP_SECRET = "YOUR_OPPO_APP_SECRET";
  public static final String VIVO_APP_ID = "YOUR_VIVO_APP_ID";
  public static final String VIVO_APP_KEY = "YOUR_VIVO_APP_KEY";
  public static final String VIVO_APP_SECRET = "YOUR_VIVO_APP_SECRET";
  public static final String XIAOMI_APP_ID = "YOUR_XIAOMI_APP_ID";
  public static final String XIAOMI_APP_KEY = "YOUR_XIAOMI_APP_KEY";
}
