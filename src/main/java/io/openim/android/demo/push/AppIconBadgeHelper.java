/*
 * Keeps the launcher icon badge count through one DesktopBadgeCoordinator, created by the first
 * initialize call. Its Runtime applies counts with ShortcutBadger and persists values in the
 * "desktop_badge_v1" preferences. It schedules tasks 250 ms later on the UI handler and syncs the
 * count to the set_app_badge endpoint. accountChanged and foreground do nothing until initialize
 * has run. Unread counts from OwnerVisibleUnreadService reach the coordinator only while they
 * match the logged-in user and token.
 */
package io.openim.android.demo.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.im.DesktopBadgeCoordinator;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.Constants;

import java.util.UUID;
import java.util.function.Consumer;

import me.leolin.shortcutbadger.ShortcutBadger;

import okhttp3.ResponseBody;

public final class AppIconBadgeHelper {
  /**
   * Null until initialize; a later initialize call returns early and keeps the first instance.
   */
  private static DesktopBadgeCoordinator coordinator;

  private AppIconBadgeHelper() {}

  public static void initialize(Context context) {
    if (coordinator != null) return;
    Context app = context.getApplicationContext();
    SharedPreferences prefs = app.getSharedPreferences("desktop_badge_v1", Context.MODE_PRIVATE);
    coordinator = new DesktopBadgeCoordinator(new DesktopBadgeCoordinator.Runtime() {
      @Override
      public boolean apply(int value) {
        try {
          boolean supported = ShortcutBadger.applyCount(app, value);
          Log.i("DesktopBadge", "local count=" + value + " accepted=" + supported);
          return supported;
        } catch (Exception e) { return false; }
      }
      @Override
      public Integer restore(String key) {
        // Returns null for an absent key, so the -1 default is never returned for a missing value.
        return prefs.contains(key) ? prefs.getInt(key, -1) : null;
      }
      @Override
      public void save(String key, int value) { prefs.edit().putInt(key, value).apply(); }
      @Override
      public void schedule(Runnable task) { Common.UIHandler.postDelayed(task, 250L); }
      @Override
      public void cancel(Runnable task) { Common.UIHandler.removeCallbacks(task); }
      @Override
      public void sync(String user, String token, int value, Consumer<Boolean> callback) {
        // Trailing slashes are stripped first, so a base ending in "/api//" becomes
        // ".../api/third/set_app_badge".
        String url = Constants.getImApiUrl().replaceAll("/+$", "") + "/third/set_app_badge";
        N.APIWithoutReplay(OwnerVisibleUnreadService.Api.class).count(url, token,
                UUID.randomUUID().toString(),
                new Parameter().add("userID", user).add("appUnreadCount", value)
                    .buildJsonBody()).map(response -> {
              try (ResponseBody body = response) {
                Object code = JSON.parseObject(body.string()).get("errCode");
                // Success needs errCode to be the Integer 0; a missing or non-integer code, or a
                // request error, reports false.
                return code instanceof Integer && (Integer) code == 0;
              }
            }).compose(N.IOMain()).subscribe(callback::accept, error -> callback.accept(false));
      }
    });
    // Seeds the coordinator with the account that is logged in when initialize runs.
    accountChanged(app);
    OwnerVisibleUnreadService.getInstance().setPresentationSink((user, token, value,
        visible) -> {
      // The session is captured before posting, so completion targets the session current when the
      // count arrived. User, token and visibility are checked again on the UI thread.
      DesktopBadgeCoordinator.Session session = coordinator.currentSession();
      Common.UIHandler.post(() -> {
        LoginCertificate certificate = BaseApp.inst().loginCertificate;
        if (visible.getAsBoolean() && certificate != null && user.equals(certificate.userID)
            && token.equals(certificate.imToken)) {
          coordinator.complete(session, value, visible);
        }
      });
    });
  }

  public static void accountChanged(Context context) {
    if (coordinator == null) return;
    LoginCertificate c = BaseApp.inst().loginCertificate;
    coordinator.account(c == null ? "" : c.userID, c == null ? "" : c.imToken);
  }

  public static void foreground() {
    if (coordinator != null) coordinator.reapplyLocal();
  }

  public static void clear(Context context) {
    // With a coordinator, clearing means switching to an empty account. Without one, the badge is
    // removed directly and failures are ignored.
    if (coordinator != null) coordinator.account("", "");
    else {
      try { ShortcutBadger.removeCount(context.getApplicationContext()); } catch (Exception ignored) {}
    }
  }
}
