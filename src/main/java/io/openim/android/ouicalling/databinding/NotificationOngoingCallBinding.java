/*
 * Binds the views of the notification_ongoing_call layout to typed fields: inflate builds the
 * layout and hands its root to bind, which looks up each required child by ID and then constructs
 * the binding. The root must be a LinearLayout, because bind casts it. If any child is absent,
 * bind throws a NullPointerException naming the missing resource, so a binding is only built once
 * all five views have been found.
 */
package io.openim.android.ouicalling.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouicalling.R;

public final class NotificationOngoingCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView callNoticeAvatar;

  @NonNull
  public final ImageView callNoticeBrand;

  @NonNull
  public final Chronometer callNoticeDuration;

  @NonNull
  public final TextView callNoticeName;

  @NonNull
  public final TextView callNoticeText;

  /**
   * Private so that instances come only from bind, which has already checked every view for null.
   */
  private NotificationOngoingCallBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView callNoticeAvatar, @NonNull ImageView callNoticeBrand,
      @NonNull Chronometer callNoticeDuration, @NonNull TextView callNoticeName,
      @NonNull TextView callNoticeText) {
    this.rootView = rootView;
    this.callNoticeAvatar = callNoticeAvatar;
    this.callNoticeBrand = callNoticeBrand;
    this.callNoticeDuration = callNoticeDuration;
    this.callNoticeName = callNoticeName;
    this.callNoticeText = callNoticeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached to anything.
   */
  @NonNull
  public static NotificationOngoingCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NotificationOngoingCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false so that the root is attached only by the explicit addView
    // below; when attachToParent is true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.notification_ongoing_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NotificationOngoingCallBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets each failed lookup break out while id still holds the ID that failed,
    // so the code after the block can report it; the only normal exit is the return inside the
    // block.
    missingId: {
      id = R.id.call_notice_avatar;
      ImageView callNoticeAvatar = ViewBindings.findChildViewById(rootView, id);
      if (callNoticeAvatar == null) {
        break missingId;
      }

      id = R.id.call_notice_brand;
      ImageView callNoticeBrand = ViewBindings.findChildViewById(rootView, id);
      if (callNoticeBrand == null) {
        break missingId;
      }

      id = R.id.call_notice_duration;
      Chronometer callNoticeDuration = ViewBindings.findChildViewById(rootView, id);
      if (callNoticeDuration == null) {
        break missingId;
      }

      id = R.id.call_notice_name;
      TextView callNoticeName = ViewBindings.findChildViewById(rootView, id);
      if (callNoticeName == null) {
        break missingId;
      }

      id = R.id.call_notice_text;
      TextView callNoticeText = ViewBindings.findChildViewById(rootView, id);
      if (callNoticeText == null) {
        break missingId;
      }

      return new NotificationOngoingCallBinding((LinearLayout) rootView, callNoticeAvatar,
          callNoticeBrand, callNoticeDuration, callNoticeName, callNoticeText);
    }
    // Reached only through a break; getResourceName turns the failing numeric ID into its resource
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
