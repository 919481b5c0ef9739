/*
 * Receives Xiaomi push callbacks. Pass-through messages and notification clicks send non-blank
 * content to AndroidPushMessageRouter, notification arrivals are only recorded there, and the
 * register and command callbacks share one handler that traces failures and forwards a successful
 * token to VendorPushHelper.
 */
package io.openim.android.demo.services;

import android.content.Context;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import io.openim.android.demo.push.AndroidPushMessageRouter;

import java.util.List;

public final class XiaomiPushReceiver extends PushMessageReceiver {
  @Override
  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    handlePayload(context, message);
  }

  @Override
  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    // Arrivals are recorded only; the payload is routed when the notification is clicked.
    if (message != null && message.getContent() != null && !message.getContent().trim().isEmpty()) {
      AndroidPushMessageRouter.recordVendorNotificationArrival(context, message.getContent());
    }
  }

  @Override
  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    // Clicks go through the same path as pass-through messages.
    handlePayload(context, message);
  }

  @Override
  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    handleRegistration(context, message);
  }

  @Override
  public void onCommandResult(Context context, MiPushCommandMessage message) {
    // Registration results can arrive through either callback, so both share one handler and each
    // arrival forwards its token.
    handleRegistration(context, message);
  }

  private void handleRegistration(Context context, MiPushCommandMessage message) {
    // Commands other than register are ignored.
    if (message == null || !"register".equals(message.getCommand())) return;
    // A nonzero result code is traced as SDK_FAILURE with that code, and no token is forwarded.
    if (message.getResultCode() != 0L) {
      PushRegistrationTrace.record(context, PushRegistrationTrace.Provider.XIAOMI,
          PushRegistrationTrace.Stage.SDK_FAILURE, message.getResultCode());
      return;
    }
    List<String> arguments = message.getCommandArguments();
    // The first command argument holds the token; when there are no arguments nothing is forwarded
    // or traced.
    if (arguments != null && !arguments.isEmpty()) {
      VendorPushHelper.onVendorToken(context, "xiaomi", arguments.get(0), "xiaomi_callback");
    }
  }

  private void handlePayload(Context context, MiPushMessage message) {
    if (message == null) return;
    String payload = message.getContent();
    if (payload == null || payload.trim().isEmpty()) return;
    AndroidPushMessageRouter.handleRawPayload(context, payload);
  }
}
