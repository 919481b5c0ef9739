/*
 * Reports whether vivo system calls are enabled and supported to the IM server and caches an
 * accepted answer. ensure runs under the class lock and blocks on the network call; clear bumps a
 * generation counter so cached and in-flight results from before it stop counting.
 */
package io.openim.android.demo.services;

import android.content.Context;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.BuildConfig;
import io.openim.android.ouicalling.VivoSystemCalls;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

final class VivoVoipRegistration {
  /**
   * Bumped by clear; it is part of the cache key and is checked again after the request returns.
   */
  private static final AtomicLong GENERATION = new AtomicLong();
  /**
   * Key of the last accepted report and when it was accepted, read and written only under the
   * class lock.
   */
  private static String confirmed = "";
  private static long confirmedAt;

  /**
   * Reports the vivo system-call capability for the current session to the server and caches an
   * accepted result for 20 hours per binding, capability and generation.
   */
  static synchronized boolean ensure(Context context, String installation) {
    // Devices that are not vivo have nothing to report and count as done.
    if (!VivoSystemCalls.isVivoDevice()) return true;
    boolean serviceKit = VivoSystemCalls.enabled(context) && VivoSystemCalls.supported();
    String session = VendorPushHelper.currentSession();
    // The key joins binding, capability flag and generation, for example binding:true:3, so a
    // change in any part misses the cache.
    String key = PushRegistrationGate.binding(session, installation) + ":" + serviceKit
        + ":" + GENERATION.get();
    // With no session nothing is sent and the caller is told it is not confirmed.
    if (session.isEmpty()) return false;
    if (key.equals(confirmed) && System.currentTimeMillis() - confirmedAt < TimeUnit.HOURS.toMillis(20)) {
      return true;
    }
    // Captured before the blocking call so a clear during the request can be detected.
    long generation = GENERATION.get();
    String token = BaseApp.inst().loginCertificate.imToken;
    try {
      Parameter parameter = new Parameter()
          .add("version", 1)
          .add("enabled", serviceKit)
          .add("clientBuild", BuildConfig.VERSION_CODE);
      if (serviceKit) parameter.add("mode", "service_kit");
      // Blocks the caller for up to 8 seconds; other ensure calls wait on the class lock
      // meanwhile.
      JSONObject response = JSON.parseObject(N.API(NiService.class)
          .CommNI(Constants.getImApiUrl() + "/third/vivo_voip", token, parameter.buildJsonBody())
          .map(ResponseBody::string)
          .timeout(8, TimeUnit.SECONDS)
          .blockingFirst());
      JSONObject data = response == null ? null : response.getJSONObject("data");
      // Acceptance needs errCode 0 plus data.accepted true and data.version 1; any missing part
      // counts as rejected.
      boolean accepted = response != null && response.containsKey("errCode")
          && response.getIntValue("errCode") == 0
          && data != null && data.getBooleanValue("accepted")
          && data.getIntValue("version") == 1;
      // Only trust the result if session, generation and capability are unchanged meanwhile.
      if (generation == GENERATION.get() && session.equals(VendorPushHelper.currentSession())
          && serviceKit == (VivoSystemCalls.enabled(context) && VivoSystemCalls.supported())) {
        if (accepted) {
          confirmed = key;
          confirmedAt = System.currentTimeMillis();
        }
        L.i("VivoSystemCall",
            "[VIVO_CAPABILITY] enabled=" + serviceKit + " accepted=" + accepted);
        return accepted;
      }
      // A session, generation or capability change during the request discards its answer.
      return false;
    } catch (RuntimeException unavailable) {
      // Walks to the innermost cause, stopping where a cause refers to itself.
      Throwable cause = unavailable;
      while (cause.getCause() != null && cause.getCause() != cause) cause = cause.getCause();
      // A 404 means the server has no such endpoint; treat the capability as settled.
      if (cause instanceof HttpException
          && ((HttpException) cause).code() == 404) {
        return true;
      }
      L.w("VivoSystemCall",
          "[VIVO_CAPABILITY_PENDING] " + unavailable.getClass().getSimpleName());
      return false;
    }
  }

  /**
   * Not synchronized: it bumps the generation without waiting for an ensure call in progress,
   * which then returns false, and resets VivoSystemCalls.
   */
  static void clear() {
    GENERATION.incrementAndGet();
    VivoSystemCalls.reset();
  }

  private VivoVoipRegistration() {}
}
