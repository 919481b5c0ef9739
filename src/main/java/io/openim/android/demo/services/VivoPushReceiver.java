/*
 * Receives vivo push callbacks and hands them on. Pass-through and call messages go first to
 * VivoVoipPushHandler; notification clicks and foreground arrivals route on payloadOf's value; new
 * registration ids go to VendorPushHelper.
 */
package io.openim.android.demo.services;

import android.content.Context;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.model.UnvarnishedMessage;
import com.vivo.push.sdk.CallMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

import io.openim.android.demo.push.AndroidPushMessageRouter;
import io.openim.android.demo.push.VivoVoipPushHandler;
import io.openim.android.ouicore.base.BaseApp;

public final class VivoPushReceiver extends OpenClientPushMessageReceiver {
  @Override
  public void onTransmissionMessage(Context context, UnvarnishedMessage message) {
    if (message == null || message.getMessage() == null) return;
    String messageId = String.valueOf(message.getMsgId());
    // The VoIP handler gets the first chance; a payload it claims is not routed again.
    if (VivoVoipPushHandler.handle(context, message.getMessage(), messageId)) return;
    AndroidPushMessageRouter.handleRawPayload(context, message.getMessage());
  }

  @Override
  public void onCallMessage(CallMessage message) {
    // Call messages come without a context, so the application instance is used and the message is
    // dropped before it exists.
    if (message == null || BaseApp.inst() == null) return;
    VivoVoipPushHandler.handle(BaseApp.inst(), message.getMessage(), message.getMsgId());
  }

  @Override
  public void onNotificationMessageClicked(Context context, UPSNotificationMessage message) {
    String routeData = payloadOf(message);
    // A blank or missing route payload opens nothing.
    if (routeData != null && !routeData.trim().isEmpty()) {
      AndroidPushMessageRouter.openRoute(context, routeData);
    }
  }

  @Override
  public void onForegroundMessageArrived(UPSNotificationMessage message) {
    String routeData = payloadOf(message);
    if (routeData != null && !routeData.trim().isEmpty()) {
      AndroidPushMessageRouter.handleForegroundVendorMessage(BaseApp.inst(), routeData);
    }
  }

  @Override
  public void onReceiveRegId(Context context, String regId) {
    // The tag "vivo_callback" marks where the token came from.
    VendorPushHelper.onVendorToken(context, "vivo", regId, "vivo_callback");
  }

  // Prefers the skip content and falls back to the custom value.
  private static String payloadOf(UPSNotificationMessage message) {
    // Returns the skip content unless it is blank, otherwise the custom value, which may itself be
    // null.
    if (message == null) return null;
    String skipContent = message.getSkipContent();
    return skipContent == null || skipContent.trim().isEmpty()
        ? message.getCustomValue() : skipContent;
  }
}
