/*
 * Wraps the view_audit_card_call_slot layout, whose root must be a LinearLayout, and exposes its
 * play button and AuditFriendshipBadge as typed fields. Both inflate overloads inflate without
 * attaching and then go through bind, which looks up each required child by id and throws as soon
 * as one is absent. Callers hold the binding and use getRoot to place the slot in a hierarchy.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.audit.AuditFriendshipBadge;

public final class ViewAuditCardCallSlotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton auditCardCallPlay;

  @NonNull
  public final AuditFriendshipBadge friendshipBadge;

  private ViewAuditCardCallSlotBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton auditCardCallPlay, @NonNull AuditFriendshipBadge friendshipBadge) {
    this.rootView = rootView;
    this.auditCardCallPlay = auditCardCallPlay;
    this.friendshipBadge = friendshipBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAuditCardCallSlotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAuditCardCallSlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates detached and adds the view itself, so bind runs on the inflated root and not
    // on the parent that an attaching inflate would return. When attachToParent is true, parent
    // must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.view_audit_card_call_slot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAuditCardCallSlotBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup writes its id before searching, so when a break leaves the block, id names the
    // first missing child; for example, if the button is found and the badge is not, id is
    // R.id.friendshipBadge.
    missingId: {
      id = R.id.auditCardCallPlay;
      ImageButton auditCardCallPlay = ViewBindings.findChildViewById(rootView, id);
      if (auditCardCallPlay == null) {
        break missingId;
      }

      id = R.id.friendshipBadge;
      AuditFriendshipBadge friendshipBadge = ViewBindings.findChildViewById(rootView, id);
      if (friendshipBadge == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new ViewAuditCardCallSlotBinding((LinearLayout) rootView, auditCardCallPlay,
          friendshipBadge);
    }
    // Turns the numeric id into its resource name, so the message names the missing view rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
