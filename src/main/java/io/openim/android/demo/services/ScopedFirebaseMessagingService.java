/*
 * Handles Firebase callbacks: new tokens are passed to AndroidFcmRegistration, and data messages
 * and deletion notices take effect only while AndroidFcmRegistration.accepts returns true.
 */
package io.openim.android.demo.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.openim.android.demo.push.AndroidPushMessageRouter;

public final class ScopedFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    AndroidFcmRegistration.onNewToken(this, token);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Recorded before the enrollment check, so payloads that are then ignored still show up in the
    // trace.
    PushRegistrationTrace.record(this, PushRegistrationTrace.Provider.FCM,
        PushRegistrationTrace.Stage.DATA_RECEIVED, null);
    // Ignore payloads unless this installation is still enrolled for FCM.
    if (!AndroidFcmRegistration.accepts(this)) return;
    // Only PRIORITY_HIGH messages are passed on as high priority.
    AndroidPushMessageRouter.handleFcmPayload(
        this, message.getData(), message.getPriority() == RemoteMessage.PRIORITY_HIGH);
  }

  @Override
  public void onDeletedMessages() {
    // Only enrolled installations wake background delivery.
    if (AndroidFcmRegistration.accepts(this)) {
      BackgroundDeliveryCoordinator.onPushWake(this);
    }
  }
}
