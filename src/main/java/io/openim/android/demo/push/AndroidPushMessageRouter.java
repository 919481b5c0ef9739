/*
 * Routes incoming push payloads to call handling, in-app banners or system notifications. The
 * payloads arrive as FCM data maps, raw JSON strings or vendor notification payloads. Each entry
 * point parses with PushPayloadParser. Call signals go first to IncomingCallRingingService, then
 * to dispatchCallPayload, which posts to the UI handler and calls the CallingService found through
 * ARouter. Plain messages show a banner in the foreground if enabled; in the background they pass
 * MessageNoticeDeduplicator before PushNotificationHelper posts a notification. For a background
 * invitation that was dispatched locally, a self-rescheduling UI-handler check reports the call
 * push as displayed once the local call notification is visible.
 */
package io.openim.android.demo.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.services.AndroidFcmPolicy;
import io.openim.android.demo.services.AndroidFcmRegistration;
import io.openim.android.demo.services.BackgroundDeliveryCoordinator;
import io.openim.android.ouicalling.IncomingCallRingingService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallInvitationStatusVerifier;
import io.openim.android.ouicore.im.CallPushAckPolicy;
import io.openim.android.ouicore.im.CallPushAckReporter;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.InAppMessageBannerManager;
import io.openim.android.ouicore.im.MessageNoticeDeduplicator;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.MessageNoticeSettings;

import java.util.List;
import java.util.Map;

public final class AndroidPushMessageRouter {
  private static final String TAG = "AndroidPushMessageRouter";
  /**
   * Passed to IMUtil.sendNotice only when handleRawPayload cannot parse its payload.
   */
  private static final int NOTICE_NOTIFICATION_ID = 201;
  /**
   * Number of visibility checks run by acknowledgeLocalFallbackWhenVisible before it gives up.
   */
  private static final int FALLBACK_NOTIFICATION_CHECKS = 5;
  /**
   * Base delay, multiplied by the attempt count. Checks run at 120, 240, 480, 840 and 1320 ms
   * after the first posting, so the last one is about 1.3 s out.
   */
  private static final long FALLBACK_NOTIFICATION_CHECK_DELAY_MS = 120L;

  private AndroidPushMessageRouter() {}

  /**
   * Returns true only when the payload was acted on. It is first gated by AndroidFcmPolicy using
   * the current user, device brand and the current time. When userVisible is false and the app is
   * in the background, an invitation is not rung here and false is returned.
   */
  public static boolean handleFcmPayload(
      Context context, Map<String, String> payload, boolean userVisible) {
    String recipient = AndroidFcmRegistration.currentUser();
    if (!AndroidFcmPolicy.accepts(payload, recipient,
        AndroidFcmRegistration.deviceBrand(), System.currentTimeMillis())) {
      return false;
    }
    // The normalized string is both parsed here and later handed to handleRawPayload, so both
    // paths see the same form.
    String normalized = FcmPayloadNormalizer.normalize(payload);
    PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(normalized);
    if (parsed == null) return false;
    // The "kind" key is read from the original map, not from the normalized string.
    if ("call".equals(payload.get("kind"))) {
      // A call payload needs an invitation, a customType within 200..204 (the values
      // dispatchCallPayload switches on) and a non-empty room ID; anything else returns false.
      if (parsed.signalingInfo == null
          || parsed.signalingInfo.getInvitation() == null
          || parsed.customType == null
          || parsed.customType < 200
          || parsed.customType > 204
          || roomId(parsed).isEmpty()) {
        return false;
      }
      if (!AndroidFcmPolicy.acceptsCallMedia(AndroidFcmRegistration.deviceBrand(),
          parsed.customType, parsed.signalingInfo.getInvitation().getMediaType())) {
        return false;
      }
      // Invitations get stricter checks: the recipient must be an invitee and not the inviter, and
      // the push expiry must lie in the future. An expiry equal to the current time is rejected
      // because the test is <=.
      if (parsed.customType == 200) {
        List<String> invitees = parsed.signalingInfo.getInvitation().getInviteeUserIDList();
        if (invitees == null || !invitees.contains(recipient)
            || TextUtils.equals(recipient,
                parsed.signalingInfo.getInvitation().getInviterUserID())
            || parsed.callPushExpiresAt == null
            || parsed.callPushExpiresAt <= System.currentTimeMillis()) {
          return false;
        }
        if (!userVisible && isAppBackground()) {
          L.w(TAG, "[FCM_CALL_DEFERRED] downgraded priority; cannot start background ringing");
          return false;
        }
        // The handler's result is whatever startVerifiedPush reports about starting the ringing
        // service.
        boolean requested = IncomingCallRingingService.startVerifiedPush(context,
            parsed.signalingInfo, parsed.title, parsed.callPushId,
            parsed.callPushAckVersion, parsed.callPushExpiresAt, recipient,
            AndroidFcmPolicy.expiry(payload));
        L.i(TAG, "[FCM_CALL_RECEIVED] serviceRequested=" + requested);
        return requested;
      }
      // Signals 201..204 go to the ringing service and are then always dispatched to the calling
      // service, whatever handlePushSignal returns.
      IncomingCallRingingService.handlePushSignal(context, parsed.customType,
          parsed.signalingInfo, parsed.title, isAppBackground(), parsed.callPushId,
          parsed.callPushAckVersion, parsed.callPushExpiresAt);
      dispatchCallPayload(parsed);
      return true;
    }
    // Only message payloads without signaling are passed on; handleRawPayload parses the
    // normalized string again.
    if (parsed.signalingInfo == null && parsed.message != null) {
      BackgroundDeliveryCoordinator.onPushWake(context);
      return handleRawPayload(context, normalized);
    }
    // Signaling payloads whose kind is not "call", and payloads with neither signaling nor a
    // message, are left unhandled.
    return false;
  }

  /**
   * Returns false only for a null context, an empty payload or a parse failure; every parsed
   * payload returns true even when nothing is shown. Checks run in order: badge update, silent
   * live-location types, call signal, message, then notification.
   */
  public static boolean handleRawPayload(Context context, String payload) {
    if (context == null || TextUtils.isEmpty(payload)) return false;
    BackgroundDeliveryCoordinator.onPushWake(context);
    L.i(TAG, "[CALL_PUSH_RECEIVED] bytes=" + payload.length());
    PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
    if (parsed == null) {
      L.e(TAG, "[CALL_PAYLOAD_PARSE_FAILED]");
      IMUtil.sendNotice(NOTICE_NOTIFICATION_ID);
      return false;
    }
    // A badge update is consumed without showing anything.
    if (parsed.officialBadgeUpdate) {
      return true;
    }
    // customType 930, 931 and 932 are consumed without any notice.
    if (isSilentLiveLocationPayload(parsed)) {
      return true;
    }
    // customType is not range-checked here; values outside 200..204 reach dispatchCallPayload,
    // whose switch ignores them.
    if (parsed.signalingInfo != null && parsed.customType != null) {
      boolean background = isAppBackground();
      boolean nativeHandled = IncomingCallRingingService.handlePushSignal(
          context,
          parsed.customType,
          parsed.signalingInfo,
          parsed.title,
          background,
          parsed.callPushId,
          parsed.callPushAckVersion,
          parsed.callPushExpiresAt);
      L.i(TAG, "[CALL_PAYLOAD_PARSED] customType=" + parsed.customType
          + ", roomID=" + roomId(parsed)
          + ", appBackground=" + background
          + ", nativeHandled=" + nativeHandled);
      // The invitation was already handled natively in the background.
      if (parsed.customType == 200 && background && nativeHandled) {
        return true;
      }
      // Reached for every non-invitation signal, for foreground invitations, and for background
      // invitations the native service did not take.
      dispatchCallPayload(parsed);
      // A background invitation dispatched locally starts the delayed check that acknowledges the
      // push once the call notification shows.
      if (parsed.customType == 200 && background) {
        acknowledgeLocalFallbackWhenVisible(context, parsed);
      }
      return true;
    }
    if (parsed.message != null) {
      // In the foreground a message never produces a system notification, only a banner when the
      // setting allows it.
      if (BaseApp.inst() != null && BaseApp.inst().messagePresentation.isForeground()) {
        if (!MessageNoticeSettings.isInAppBannerEnabled(context)) {
          return true;
        }
        InAppMessageBannerManager.getInstance().show(parsed.message, null);
        return true;
      }
      // In the background a message the deduplicator rejects is consumed silently.
      if (!MessageNoticeDeduplicator.shouldDeliver(parsed.message)) return true;
    }
    // Also reached by payloads carrying neither a message nor a complete call signal, such as
    // signaling without customType.
    PushNotificationHelper.notifyParsedMessage(context, parsed);
    return true;
  }

  /**
   * Shows nothing. It parses even when context is null, and calls shouldDeliver only for its
   * effect, discarding the result.
   */
  public static void recordVendorNotificationArrival(Context context, String payload) {
    if (context != null) {
      BackgroundDeliveryCoordinator.onPushWake(context);
    }
    PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
    if (parsed == null || parsed.message == null) return;
    MessageNoticeDeduplicator.shouldDeliver(parsed.message);
  }

  /**
   * Returns false unless the app is in the foreground and the payload is a plain message. For such
   * a message it returns true even when the banner setting is off, and only shows the banner if
   * enabled.
   */
  public static boolean handleForegroundVendorMessage(Context context, String payload) {
    if (context == null || TextUtils.isEmpty(payload)
        || BaseApp.inst() == null || !BaseApp.inst().messagePresentation.isForeground()) {
      return false;
    }
    PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
    if (parsed == null || parsed.signalingInfo != null || parsed.message == null) return false;
    boolean delivered = MessageNoticeSettings.isInAppBannerEnabled(context);
    if (delivered) {
      InAppMessageBannerManager.getInstance().show(parsed.message, null);
    }
    L.i(TAG, "[MESSAGE_VENDOR_FOREGROUND_SUPPRESSED] deliverBanner=" + delivered);
    return true;
  }

  /**
   * Non-call payloads are passed to recordVendorNotificationArrival and return false. Call signals
   * take the same native handoff as handleRawPayload, but only an invitation (200) returns true,
   * even after other signals are dispatched.
   */
  public static boolean handleVendorNotificationArrival(Context context, String payload) {
    if (context == null || TextUtils.isEmpty(payload)) return false;
    BackgroundDeliveryCoordinator.onPushWake(context);
    PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
    if (parsed == null || parsed.signalingInfo == null || parsed.customType == null) {
      recordVendorNotificationArrival(context, payload);
      return false;
    }
    boolean background = isAppBackground();
    boolean nativeHandled = IncomingCallRingingService.handlePushSignal(
        context,
        parsed.customType,
        parsed.signalingInfo,
        parsed.title,
        background,
        parsed.callPushId,
        parsed.callPushAckVersion,
        parsed.callPushExpiresAt);
    L.i(TAG, "[CALL_VENDOR_NOTIFICATION_HANDOFF] customType=" + parsed.customType
        + ", roomID=" + roomId(parsed)
        + ", appBackground=" + background
        + ", nativeHandled=" + nativeHandled);
    if (parsed.customType == 200 && background && nativeHandled) {
      return true;
    }
    dispatchCallPayload(parsed);
    return parsed.customType == 200;
  }

  /**
   * Uses the "payload" entry when present. Otherwise it rebuilds a JSON payload from the
   * customType, data, sendTime and ex entries. If none of those keys exist, the payload stays null
   * and handleRawPayload returns false.
   */
  public static boolean handleDataMap(Context context, Map<String, String> data) {
    if (context == null || data == null || data.isEmpty()) return false;
    String payload = data.get("payload");
    if (TextUtils.isEmpty(payload)) {
      JSONObject object = new JSONObject();
      if (data.containsKey("customType")) {
        try {
          // A customType of "201" is stored as the integer 201; a non-numeric value such as "abc"
          // falls back to the string.
          object.put("customType", Integer.parseInt(data.get("customType")));
        } catch (Exception ignored) {
          object.put("customType", data.get("customType"));
        }
      }
      if (data.containsKey("data")) object.put("data", safeObject(data.get("data")));
      if (data.containsKey("sendTime")) object.put("sendTime", data.get("sendTime"));
      if (data.containsKey("ex")) object.put("ex", data.get("ex"));
      payload = object.isEmpty() ? null : object.toJSONString();
    }
    return handleRawPayload(context, payload);
  }

  /**
   * An invitation with signaling verifies the call status first. INVALID stops ringing for that
   * room; any other result opens the call screen. Every other payload, including one that fails to
   * parse (all nulls), opens the route intent.
   */
  public static void openRoute(Context context, String payload) {
    if (context == null) return;
    BackgroundDeliveryCoordinator.onPushWake(context);
    PushPayloadParser.ParsedPayload parsed = PushPayloadParser.parse(payload);
    if (parsed != null && parsed.customType != null && parsed.customType == 200
        && parsed.signalingInfo != null) {
      L.i(TAG, "[CALL_VENDOR_NOTIFICATION_OPEN] roomID=" + roomId(parsed));
      String room = roomId(parsed);
      if (!CallInvitationStatusVerifier.verify(
          context, room, result -> {
            if (result == CallInvitationStatusVerifier.Result.INVALID) {
              IncomingCallRingingService.stop(context, room, "notification_open_inactive");
            } else {
              IncomingCallRingingService.openCallScreen(context, parsed.signalingInfo, "open");
            }
          })) {
        IncomingCallRingingService.openCallScreen(context, parsed.signalingInfo, "open");
      }
      return;
    }
    context.startActivity(IMUtil.buildPushRouteIntent(
        parsed == null ? null : parsed.userId,
        parsed == null ? null : parsed.groupId,
        parsed == null ? null : parsed.message));
  }

  /**
   * Returns the parsed JSONObject, or the original text when it is not valid JSON.
   */
  private static Object safeObject(String text) {
    try {
      return JSONObject.parseObject(text);
    } catch (Exception ignored) {
      return text;
    }
  }

  /**
   * Validation runs inside the posted runnable, so a bad payload or a missing CallingService is
   * only logged later on the UI thread. The caller is never told about it.
   */
  public static void dispatchCallPayload(
      PushPayloadParser.ParsedPayload callPayload) {
    Common.UIHandler.post(
        () -> {
          CallingService callingService =
              (CallingService)
                  ARouter.getInstance().build("/CallingService/CallingServiceImp").navigation();
          if (callingService == null
              || callPayload == null
              || callPayload.signalingInfo == null
              || callPayload.customType == null) {
            L.e(TAG, "[CALL_DISPATCH_FAILED] missing calling service or payload");
            return;
          }
          if (callPayload.signalingInfo.getInvitation() == null
              || TextUtils.isEmpty(callPayload.signalingInfo.getInvitation().getRoomID())) {
            L.e(TAG, "skip invalid call payload customType=" + callPayload.customType);
            return;
          }
          L.w(
              TAG,
              "dispatchCallPayload customType="
                  + callPayload.customType
                  + ", roomID="
                  + roomId(callPayload)
                  + ", initiateTime="
                  + callPayload.signalingInfo.getInvitation().getInitiateTime()
                  + ", inviter="
                  + callPayload.signalingInfo.getInvitation().getInviterUserID());
          // Values 200..204 map to invitation, accepted, rejected, cancelled (with callReason) and
          // hangup; any other value is dropped.
          switch (callPayload.customType) {
            case 200:
              callingService.onReceiveNewInvitation(callPayload.signalingInfo);
              break;
            case 201:
              callingService.onInviteeAccepted(callPayload.signalingInfo);
              break;
            case 202:
              callingService.onInviteeRejected(callPayload.signalingInfo);
              break;
            case 203:
              callingService.onInvitationCancelled(
                  callPayload.signalingInfo, callPayload.callReason);
              break;
            case 204:
              callingService.onHangup(callPayload.signalingInfo);
              break;
            default:
              break;
          }
        });
  }

  /**
   * Runs only when callPushId is non-empty and CallPushAckPolicy approves. A null ack version or
   * expiry is passed as 0. The runnable holds the application context rather than the caller's
   * context.
   */
  private static void acknowledgeLocalFallbackWhenVisible(
      Context context, PushPayloadParser.ParsedPayload parsed) {
    if (context == null || parsed == null || TextUtils.isEmpty(parsed.callPushId)) {
      return;
    }
    int ackVersion = parsed.callPushAckVersion == null ? 0 : parsed.callPushAckVersion;
    long expiresAt = parsed.callPushExpiresAt == null ? 0L : parsed.callPushExpiresAt;
    if (!CallPushAckPolicy.shouldAcknowledge(
        ackVersion, parsed.callPushId, expiresAt, System.currentTimeMillis())) {
      return;
    }
    Context appContext = context.getApplicationContext();
    Runnable check =
        new Runnable() {
          // The same Runnable instance reposts itself through this, so the counter accumulates
          // across attempts.
          private int attempt;

          @Override
          public void run() {
            attempt += 1;
            // Ready means the ringing service is active for this room and its call notification is
            // visible. The push is reported as displayed once and checking stops.
            if (IncomingCallRingingService.isActiveFor(roomId(parsed))
                && isLocalIncomingCallNotificationVisible(appContext)) {
              CallPushAckReporter.reportDisplayed(appContext, parsed.callPushId);
              L.i(TAG, "[CALL_LOCAL_FALLBACK_READY] roomID="
                  + roomId(parsed) + ", callPushID=" + parsed.callPushId);
              return;
            }
            if (attempt < FALLBACK_NOTIFICATION_CHECKS) {
              // After attempt n the next check waits 120·n ms: 120, 240, 360 and 480 ms. The fifth
              // failed attempt logs instead of reposting.
              Common.UIHandler.postDelayed(this, FALLBACK_NOTIFICATION_CHECK_DELAY_MS * attempt);
            } else {
              L.w(TAG, "[CALL_LOCAL_FALLBACK_NOT_VISIBLE] roomID=" + roomId(parsed));
            }
          }
        };
    Common.UIHandler.postDelayed(check, FALLBACK_NOTIFICATION_CHECK_DELAY_MS);
  }

  /**
   * On Android O and later, the incoming-call channel must exist with at least IMPORTANCE_HIGH. An
   * active notification with the service's NOTIFICATION_ID must also carry CATEGORY_CALL. Below O
   * the channel check is skipped. A RuntimeException is logged and counts as not visible.
   */
  private static boolean isLocalIncomingCallNotificationVisible(Context context) {
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) {
      return false;
    }
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel =
            manager.getNotificationChannel(IncomingCallRingingService.CHANNEL_ID);
        if (channel == null || channel.getImportance() < NotificationManager.IMPORTANCE_HIGH) {
          return false;
        }
      }
      StatusBarNotification[] active = manager.getActiveNotifications();
      for (StatusBarNotification notification : active) {
        if (notification == null
            || notification.getId() != IncomingCallRingingService.NOTIFICATION_ID) {
          continue;
        }
        String category = notification.getNotification().category;
        if (Notification.CATEGORY_CALL.equals(category)) {
          return true;
        }
      }
    } catch (RuntimeException e) {
      L.w(TAG, "unable to inspect incoming call notification: " + e.getClass().getSimpleName());
    }
    return false;
  }

  /**
   * A missing app instance, or any Throwable while asking, counts as background.
   */
  private static boolean isAppBackground() {
    try {
      return BaseApp.inst() == null || !BaseApp.inst().messagePresentation.isForeground();
    } catch (Throwable ignored) {
      return true;
    }
  }

  /**
   * Never returns null; any missing link in the chain gives an empty string, which callers test
   * with isEmpty.
   */
  private static String roomId(PushPayloadParser.ParsedPayload payload) {
    return payload == null
            || payload.signalingInfo == null
            || payload.signalingInfo.getInvitation() == null
            || payload.signalingInfo.getInvitation().getRoomID() == null
        ? ""
        : payload.signalingInfo.getInvitation().getRoomID();
  }

  private static boolean isSilentLiveLocationPayload(PushPayloadParser.ParsedPayload payload) {
    return payload != null
        && payload.customType != null
        && (payload.customType == 930 || payload.customType == 931 || payload.customType == 932);
  }
}
