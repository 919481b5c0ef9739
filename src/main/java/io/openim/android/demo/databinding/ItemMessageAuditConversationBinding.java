/*
 * Gives typed access to the views of the item_message_audit_conversation layout: a LinearLayout
 * root plus its id-tagged child views, each held in a final field. Both inflate overloads inflate
 * the layout and hand the root to bind. bind looks up every child by id in a fixed order and calls
 * the private constructor only after every lookup succeeds. A caller therefore gets either an
 * instance with all fields set or a NullPointerException naming the first id that was not found.
 * The object keeps no other state, so one instance can be held per inflated view and reused.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.audit.AuditMiniConversationView;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ItemMessageAuditConversationBinding implements ViewBinding {
  /**
   * Held privately and exposed only through getRoot, which narrows the ViewBinding return type to
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout auditAvatarLeft;

  @NonNull
  public final FrameLayout auditAvatarRight;

  @NonNull
  public final LinearLayout auditCardMeta;

  @NonNull
  public final LinearLayout auditCardParticipants;

  @NonNull
  public final TextView auditMedia;

  /**
   * Declared as the app's own AuditMiniConversationView, so the layout must place that class, or a
   * subclass, at this id. bind casts each lookup result to the field's type, so a different view
   * class here fails with ClassCastException rather than with the missing-id error.
   */
  @NonNull
  public final AuditMiniConversationView auditMiniConversation;

  @NonNull
  public final LinearLayout auditSummaryBody;

  @NonNull
  public final AvatarImage avatarA;

  @NonNull
  public final AvatarImage avatarB;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView count;

  @NonNull
  public final TextView idA;

  @NonNull
  public final TextView idB;

  @NonNull
  public final TextView interceptOwner;

  @NonNull
  public final TextView nameA;

  @NonNull
  public final TextView nameB;

  /**
   * Typed as plain View, so bind accepts any view class at this id.
   */
  @NonNull
  public final View onlineA;

  @NonNull
  public final View onlineB;

  @NonNull
  public final ImageView pinnedIcon;

  @NonNull
  public final EmojiTextView preview;

  @NonNull
  public final EmojiTextView previewB;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView unreadBadge;

  @NonNull
  public final LinearLayout userA;

  @NonNull
  public final LinearLayout userB;

  @NonNull
  public final TextView userMarkBadge;

  private ItemMessageAuditConversationBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout auditAvatarLeft, @NonNull FrameLayout auditAvatarRight,
      @NonNull LinearLayout auditCardMeta, @NonNull LinearLayout auditCardParticipants,
      @NonNull TextView auditMedia, @NonNull AuditMiniConversationView auditMiniConversation,
      @NonNull LinearLayout auditSummaryBody, @NonNull AvatarImage avatarA,
      @NonNull AvatarImage avatarB, @NonNull TextView badge, @NonNull TextView count,
      @NonNull TextView idA, @NonNull TextView idB, @NonNull TextView interceptOwner,
      @NonNull TextView nameA, @NonNull TextView nameB, @NonNull View onlineA, @NonNull View onlineB,
      @NonNull ImageView pinnedIcon, @NonNull EmojiTextView preview, @NonNull EmojiTextView previewB,
      @NonNull TextView time, @NonNull TextView unreadBadge, @NonNull LinearLayout userA,
      @NonNull LinearLayout userB, @NonNull TextView userMarkBadge) {
    this.rootView = rootView;
    this.auditAvatarLeft = auditAvatarLeft;
    this.auditAvatarRight = auditAvatarRight;
    this.auditCardMeta = auditCardMeta;
    this.auditCardParticipants = auditCardParticipants;
    this.auditMedia = auditMedia;
    this.auditMiniConversation = auditMiniConversation;
    this.auditSummaryBody = auditSummaryBody;
    this.avatarA = avatarA;
    this.avatarB = avatarB;
    this.badge = badge;
    this.count = count;
    this.idA = idA;
    this.idB = idB;
    this.interceptOwner = interceptOwner;
    this.nameA = nameA;
    this.nameB = nameB;
    this.onlineA = onlineA;
    this.onlineB = onlineB;
    this.pinnedIcon = pinnedIcon;
    this.preview = preview;
    this.previewB = previewB;
    this.time = time;
    this.unreadBadge = unreadBadge;
    this.userA = userA;
    this.userB = userB;
    this.userMarkBadge = userMarkBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Same as calling inflate(inflater, null, false). With no parent, layout_* attributes on the
   * root element are not resolved against any container, and nothing is attached.
   */
  @NonNull
  public static ItemMessageAuditConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAuditConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout parameters for the root. The
    // inflater never attaches the root here, so the attachToParent flag is honored by the explicit
    // addView below.
    View root = inflater.inflate(R.layout.item_message_audit_conversation, parent, false);
    // Precondition: attachToParent true needs a non-null parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a lookup fails, the inflated root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ItemMessageAuditConversationBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. Each step assigns it before searching, so when a
    // lookup breaks out of the block, it still names the view that was not found.
    int id;
    // This labeled block works as a forward jump: any null lookup breaks to the error path after
    // it. The block can only be left by that break or by the return at its end.
    missingId: {
      // Lookups run in declared order and are independent of each other. Reordering them changes
      // only which id is reported when several are absent.
      id = R.id.auditAvatarLeft;
      // Looks up this id under rootView and casts the result to the local's type; null means no
      // such view exists.
      FrameLayout auditAvatarLeft = ViewBindings.findChildViewById(rootView, id);
      if (auditAvatarLeft == null) {
        break missingId;
      }

      id = R.id.auditAvatarRight;
      FrameLayout auditAvatarRight = ViewBindings.findChildViewById(rootView, id);
      if (auditAvatarRight == null) {
        break missingId;
      }

      id = R.id.auditCardMeta;
      LinearLayout auditCardMeta = ViewBindings.findChildViewById(rootView, id);
      if (auditCardMeta == null) {
        break missingId;
      }

      id = R.id.auditCardParticipants;
      LinearLayout auditCardParticipants = ViewBindings.findChildViewById(rootView, id);
      if (auditCardParticipants == null) {
        break missingId;
      }

      id = R.id.auditMedia;
      TextView auditMedia = ViewBindings.findChildViewById(rootView, id);
      if (auditMedia == null) {
        break missingId;
      }

      id = R.id.auditMiniConversation;
      AuditMiniConversationView auditMiniConversation = ViewBindings.findChildViewById(rootView, id);
      if (auditMiniConversation == null) {
        break missingId;
      }

      id = R.id.auditSummaryBody;
      LinearLayout auditSummaryBody = ViewBindings.findChildViewById(rootView, id);
      if (auditSummaryBody == null) {
        break missingId;
      }

      id = R.id.avatarA;
      AvatarImage avatarA = ViewBindings.findChildViewById(rootView, id);
      if (avatarA == null) {
        break missingId;
      }

      id = R.id.avatarB;
      AvatarImage avatarB = ViewBindings.findChildViewById(rootView, id);
      if (avatarB == null) {
        break missingId;
      }

      id = R.id.badge;
      TextView badge = ViewBindings.findChildViewById(rootView, id);
      if (badge == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.idA;
      TextView idA = ViewBindings.findChildViewById(rootView, id);
      if (idA == null) {
        break missingId;
      }

      id = R.id.idB;
      TextView idB = ViewBindings.findChildViewById(rootView, id);
      if (idB == null) {
        break missingId;
      }

      id = R.id.interceptOwner;
      TextView interceptOwner = ViewBindings.findChildViewById(rootView, id);
      if (interceptOwner == null) {
        break missingId;
      }

      id = R.id.nameA;
      TextView nameA = ViewBindings.findChildViewById(rootView, id);
      if (nameA == null) {
        break missingId;
      }

      id = R.id.nameB;
      TextView nameB = ViewBindings.findChildViewById(rootView, id);
      if (nameB == null) {
        break missingId;
      }

      id = R.id.onlineA;
      View onlineA = ViewBindings.findChildViewById(rootView, id);
      if (onlineA == null) {
        break missingId;
      }

      id = R.id.onlineB;
      View onlineB = ViewBindings.findChildViewById(rootView, id);
      if (onlineB == null) {
        break missingId;
      }

      id = R.id.pinnedIcon;
      ImageView pinnedIcon = ViewBindings.findChildViewById(rootView, id);
      if (pinnedIcon == null) {
        break missingId;
      }

      id = R.id.preview;
      EmojiTextView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.previewB;
      EmojiTextView previewB = ViewBindings.findChildViewById(rootView, id);
      if (previewB == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.unreadBadge;
      TextView unreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadge == null) {
        break missingId;
      }

      id = R.id.userA;
      LinearLayout userA = ViewBindings.findChildViewById(rootView, id);
      if (userA == null) {
        break missingId;
      }

      id = R.id.userB;
      LinearLayout userB = ViewBindings.findChildViewById(rootView, id);
      if (userB == null) {
        break missingId;
      }

      id = R.id.userMarkBadge;
      TextView userMarkBadge = ViewBindings.findChildViewById(rootView, id);
      if (userMarkBadge == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null. The cast assumes the layout's top
      // element is a LinearLayout; any other root type throws ClassCastException here.
      return new ItemMessageAuditConversationBinding((LinearLayout) rootView, auditAvatarLeft,
          auditAvatarRight, auditCardMeta, auditCardParticipants, auditMedia, auditMiniConversation,
          auditSummaryBody, avatarA, avatarB, badge, count, idA, idB, interceptOwner, nameA, nameB,
          onlineA, onlineB, pinnedIcon, preview, previewB, time, unreadBadge, userA, userB,
          userMarkBadge);
    }
    // Turns the numeric id into its full resource name. For example, if auditCardMeta is the first
    // absent view, id still equals R.id.auditCardMeta and the message reads "Missing required view
    // with ID: <package>:id/auditCardMeta".
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
