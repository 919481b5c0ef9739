/*
 * Parses a device-registration response with fastjson2 and counts it as accepted only when errCode
 * is a number equal to zero, so null, malformed or unparsable bodies are rejected.
 */
package io.openim.android.demo.services;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/** Whether a device-registration response reports a numeric errCode of 0. */
final class PushRegistrationResponse {
  static boolean accepted(String response) {
    try {
      JSONObject object = JSON.parseObject(response);
      Object code = object == null ? null : object.get("errCode");
      return code instanceof Number && ((Number) code).doubleValue() == 0D;
    } catch (RuntimeException oddResponse) {
      return false;
    }
  }

  private PushRegistrationResponse() {
  }
}
