/*
 * Maps the running application id to its token registration path and body; only the two listed ids
 * are supported, and any other id throws.
 */
package io.openim.android.demo.services;

import io.openim.android.ouicore.net.RXRetrofit.Parameter;

/** Chooses the token registration endpoint and request body for the running application id. */
final class VendorPushRequest {
  static final String IM = "im.rallevik.chat";
  static final String LEGACY = "com.zucuzu.aiyu";

  static String path(String applicationId) {
    if (IM.equals(applicationId)) return "/third/android_vendor";
    if (LEGACY.equals(applicationId)) return "/third/fcm_update_token";
    throw new IllegalArgumentException("Unsupported Android package");
  }

  static Parameter body(String applicationId, String accountIdentity, String fcmToken,
                        long certificateExpireTime) {
    // Called only for its check, so an unsupported id throws before a body is built.
    path(applicationId);
    Parameter body = new Parameter()
        .add("platformID", 2)
        .add("fcmToken", fcmToken)
        .add("account", accountIdentity)
        .add("expireTime", certificateExpireTime);
    // Only the IM application adds packageName; the legacy body omits it.
    if (IM.equals(applicationId)) body.add("packageName", applicationId);
    return body;
  }

  private VendorPushRequest() {
  }
}
