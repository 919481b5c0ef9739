/*
 * Gives typed access to the views of the item_message_audit_message layout: a FrameLayout root and
 * two mirrored sets of child views, one with a left prefix and one with a right prefix. Both sets
 * have the same fourteen suffixes: row, avatar, sender, bubble, text bubble, content, media frame,
 * media, media label, voice, attachment, meta, emoji meta and delivery badge. Both inflate
 * overloads inflate the layout and pass its root to bind. bind resolves every child by id, the
 * left set first and then the right, before calling the private constructor. Any id not found ends
 * bind with a NullPointerException naming it, so an instance always has every field set.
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
import io.openim.android.ouiconversation.widget.AttachmentCardView;
import io.openim.android.ouiconversation.widget.MessageMetaView;
import io.openim.android.ouiconversation.widget.MessageTextBubbleLayout;
import io.openim.android.ouiconversation.widget.VoiceMessageBubbleView;
import io.openim.android.ouicore.widget.AvatarImage;

public final class ItemMessageAuditMessageBinding implements ViewBinding {
  /**
   * Exposed through getRoot, which narrows the ViewBinding return type to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The left fields are set only from left-prefixed ids and share no views with the right fields.
   * Code that updates one side must update the matching field on the other side separately.
   */
  @NonNull
  public final AttachmentCardView leftAttachment;

  @NonNull
  public final AvatarImage leftAvatar;

  @NonNull
  public final LinearLayout leftBubble;

  /**
   * EmojiTextView comes from the com.vanniktech.emoji library. bind casts the found view to it, so
   * the layout must use that class or a subclass at this id.
   */
  @NonNull
  public final EmojiTextView leftContent;

  @NonNull
  public final TextView leftDeliveryBadge;

  @NonNull
  public final MessageMetaView leftEmojiMeta;

  @NonNull
  public final ImageView leftMedia;

  @NonNull
  public final FrameLayout leftMediaFrame;

  @NonNull
  public final TextView leftMediaLabel;

  @NonNull
  public final TextView leftMeta;

  @NonNull
  public final LinearLayout leftRow;

  @NonNull
  public final TextView leftSender;

  /**
   * MessageTextBubbleLayout and the other widget types here come from the
   * io.openim.android.ouiconversation.widget package. As with every field, a view of another class
   * at this id makes bind throw ClassCastException at its lookup.
   */
  @NonNull
  public final MessageTextBubbleLayout leftTextBubble;

  @NonNull
  public final VoiceMessageBubbleView leftVoice;

  /**
   * The right fields mirror the left ones name for name. bind looks them up in the same relative
   * order, after all the left ones.
   */
  @NonNull
  public final AttachmentCardView rightAttachment;

  @NonNull
  public final AvatarImage rightAvatar;

  @NonNull
  public final LinearLayout rightBubble;

  @NonNull
  public final EmojiTextView rightContent;

  @NonNull
  public final TextView rightDeliveryBadge;

  @NonNull
  public final MessageMetaView rightEmojiMeta;

  @NonNull
  public final ImageView rightMedia;

  @NonNull
  public final FrameLayout rightMediaFrame;

  @NonNull
  public final TextView rightMediaLabel;

  @NonNull
  public final TextView rightMeta;

  @NonNull
  public final LinearLayout rightRow;

  @NonNull
  public final TextView rightSender;

  @NonNull
  public final MessageTextBubbleLayout rightTextBubble;

  @NonNull
  public final VoiceMessageBubbleView rightVoice;

  private ItemMessageAuditMessageBinding(@NonNull FrameLayout rootView,
      @NonNull AttachmentCardView leftAttachment, @NonNull AvatarImage leftAvatar,
      @NonNull LinearLayout leftBubble, @NonNull EmojiTextView leftContent,
      @NonNull TextView leftDeliveryBadge, @NonNull MessageMetaView leftEmojiMeta,
      @NonNull ImageView leftMedia, @NonNull FrameLayout leftMediaFrame,
      @NonNull TextView leftMediaLabel, @NonNull TextView leftMeta, @NonNull LinearLayout leftRow,
      @NonNull TextView leftSender, @NonNull MessageTextBubbleLayout leftTextBubble,
      @NonNull VoiceMessageBubbleView leftVoice, @NonNull AttachmentCardView rightAttachment,
      @NonNull AvatarImage rightAvatar, @NonNull LinearLayout rightBubble,
      @NonNull EmojiTextView rightContent, @NonNull TextView rightDeliveryBadge,
      @NonNull MessageMetaView rightEmojiMeta, @NonNull ImageView rightMedia,
      @NonNull FrameLayout rightMediaFrame, @NonNull TextView rightMediaLabel,
      @NonNull TextView rightMeta, @NonNull LinearLayout rightRow, @NonNull TextView rightSender,
      @NonNull MessageTextBubbleLayout rightTextBubble, @NonNull VoiceMessageBubbleView rightVoice) {
    this.rootView = rootView;
    this.leftAttachment = leftAttachment;
    this.leftAvatar = leftAvatar;
    this.leftBubble = leftBubble;
    this.leftContent = leftContent;
    this.leftDeliveryBadge = leftDeliveryBadge;
    this.leftEmojiMeta = leftEmojiMeta;
    this.leftMedia = leftMedia;
    this.leftMediaFrame = leftMediaFrame;
    this.leftMediaLabel = leftMediaLabel;
    this.leftMeta = leftMeta;
    this.leftRow = leftRow;
    this.leftSender = leftSender;
    this.leftTextBubble = leftTextBubble;
    this.leftVoice = leftVoice;
    this.rightAttachment = rightAttachment;
    this.rightAvatar = rightAvatar;
    this.rightBubble = rightBubble;
    this.rightContent = rightContent;
    this.rightDeliveryBadge = rightDeliveryBadge;
    this.rightEmojiMeta = rightEmojiMeta;
    this.rightMedia = rightMedia;
    this.rightMediaFrame = rightMediaFrame;
    this.rightMediaLabel = rightMediaLabel;
    this.rightMeta = rightMeta;
    this.rightRow = rightRow;
    this.rightSender = rightSender;
    this.rightTextBubble = rightTextBubble;
    this.rightVoice = rightVoice;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so layout_* attributes on the root element are not
   * applied to any container.
   */
  @NonNull
  public static ItemMessageAuditMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageAuditMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. The parent only supplies layout parameters, and attaching
    // happens through addView below when requested.
    View root = inflater.inflate(R.layout.item_message_audit_message, parent, false);
    // If attachToParent is true, parent must be non-null or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so a failing lookup leaves the inflated root already added to
    // parent.
    return bind(root);
  }

  @NonNull
  public static ItemMessageAuditMessageBinding bind(@NonNull View rootView) {
    // Tracks the id of the lookup in progress, so the error path after the labeled block can
    // report which view was not found.
    int id;
    // Every failed lookup jumps past the rest of the block to the error path. Successful
    // completion always leaves through the return at its end.
    missingId: {
      // The left-side lookups come first. For example, if both leftMedia and rightMedia are
      // absent, leftMedia is reported, because bind stops at the first null.
      id = R.id.leftAttachment;
      // Returns the view with this id found under rootView, cast to the local's type, or null if
      // there is none.
      AttachmentCardView leftAttachment = ViewBindings.findChildViewById(rootView, id);
      if (leftAttachment == null) {
        break missingId;
      }

      id = R.id.leftAvatar;
      AvatarImage leftAvatar = ViewBindings.findChildViewById(rootView, id);
      if (leftAvatar == null) {
        break missingId;
      }

      id = R.id.leftBubble;
      LinearLayout leftBubble = ViewBindings.findChildViewById(rootView, id);
      if (leftBubble == null) {
        break missingId;
      }

      id = R.id.leftContent;
      EmojiTextView leftContent = ViewBindings.findChildViewById(rootView, id);
      if (leftContent == null) {
        break missingId;
      }

      id = R.id.leftDeliveryBadge;
      TextView leftDeliveryBadge = ViewBindings.findChildViewById(rootView, id);
      if (leftDeliveryBadge == null) {
        break missingId;
      }

      id = R.id.leftEmojiMeta;
      MessageMetaView leftEmojiMeta = ViewBindings.findChildViewById(rootView, id);
      if (leftEmojiMeta == null) {
        break missingId;
      }

      id = R.id.leftMedia;
      ImageView leftMedia = ViewBindings.findChildViewById(rootView, id);
      if (leftMedia == null) {
        break missingId;
      }

      id = R.id.leftMediaFrame;
      FrameLayout leftMediaFrame = ViewBindings.findChildViewById(rootView, id);
      if (leftMediaFrame == null) {
        break missingId;
      }

      id = R.id.leftMediaLabel;
      TextView leftMediaLabel = ViewBindings.findChildViewById(rootView, id);
      if (leftMediaLabel == null) {
        break missingId;
      }

      id = R.id.leftMeta;
      TextView leftMeta = ViewBindings.findChildViewById(rootView, id);
      if (leftMeta == null) {
        break missingId;
      }

      id = R.id.leftRow;
      LinearLayout leftRow = ViewBindings.findChildViewById(rootView, id);
      if (leftRow == null) {
        break missingId;
      }

      id = R.id.leftSender;
      TextView leftSender = ViewBindings.findChildViewById(rootView, id);
      if (leftSender == null) {
        break missingId;
      }

      id = R.id.leftTextBubble;
      MessageTextBubbleLayout leftTextBubble = ViewBindings.findChildViewById(rootView, id);
      if (leftTextBubble == null) {
        break missingId;
      }

      id = R.id.leftVoice;
      VoiceMessageBubbleView leftVoice = ViewBindings.findChildViewById(rootView, id);
      if (leftVoice == null) {
        break missingId;
      }

      // The right-side lookups begin here and follow the same order as the left.
      id = R.id.rightAttachment;
      AttachmentCardView rightAttachment = ViewBindings.findChildViewById(rootView, id);
      if (rightAttachment == null) {
        break missingId;
      }

      id = R.id.rightAvatar;
      AvatarImage rightAvatar = ViewBindings.findChildViewById(rootView, id);
      if (rightAvatar == null) {
        break missingId;
      }

      id = R.id.rightBubble;
      LinearLayout rightBubble = ViewBindings.findChildViewById(rootView, id);
      if (rightBubble == null) {
        break missingId;
      }

      id = R.id.rightContent;
      EmojiTextView rightContent = ViewBindings.findChildViewById(rootView, id);
      if (rightContent == null) {
        break missingId;
      }

      id = R.id.rightDeliveryBadge;
      TextView rightDeliveryBadge = ViewBindings.findChildViewById(rootView, id);
      if (rightDeliveryBadge == null) {
        break missingId;
      }

      id = R.id.rightEmojiMeta;
      MessageMetaView rightEmojiMeta = ViewBindings.findChildViewById(rootView, id);
      if (rightEmojiMeta == null) {
        break missingId;
      }

      id = R.id.rightMedia;
      ImageView rightMedia = ViewBindings.findChildViewById(rootView, id);
      if (rightMedia == null) {
        break missingId;
      }

      id = R.id.rightMediaFrame;
      FrameLayout rightMediaFrame = ViewBindings.findChildViewById(rootView, id);
      if (rightMediaFrame == null) {
        break missingId;
      }

      id = R.id.rightMediaLabel;
      TextView rightMediaLabel = ViewBindings.findChildViewById(rootView, id);
      if (rightMediaLabel == null) {
        break missingId;
      }

      id = R.id.rightMeta;
      TextView rightMeta = ViewBindings.findChildViewById(rootView, id);
      if (rightMeta == null) {
        break missingId;
      }

      id = R.id.rightRow;
      LinearLayout rightRow = ViewBindings.findChildViewById(rootView, id);
      if (rightRow == null) {
        break missingId;
      }

      id = R.id.rightSender;
      TextView rightSender = ViewBindings.findChildViewById(rootView, id);
      if (rightSender == null) {
        break missingId;
      }

      id = R.id.rightTextBubble;
      MessageTextBubbleLayout rightTextBubble = ViewBindings.findChildViewById(rootView, id);
      if (rightTextBubble == null) {
        break missingId;
      }

      id = R.id.rightVoice;
      VoiceMessageBubbleView rightVoice = ViewBindings.findChildViewById(rootView, id);
      if (rightVoice == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded. The cast requires the layout's top element to be
      // a FrameLayout, otherwise ClassCastException is thrown.
      return new ItemMessageAuditMessageBinding((FrameLayout) rootView, leftAttachment, leftAvatar,
          leftBubble, leftContent, leftDeliveryBadge, leftEmojiMeta, leftMedia, leftMediaFrame,
          leftMediaLabel, leftMeta, leftRow, leftSender, leftTextBubble, leftVoice, rightAttachment,
          rightAvatar, rightBubble, rightContent, rightDeliveryBadge, rightEmojiMeta, rightMedia,
          rightMediaFrame, rightMediaLabel, rightMeta, rightRow, rightSender, rightTextBubble,
          rightVoice);
    }
    // Converts the numeric id into its package:type/name resource name, for example
    // "<package>:id/leftMedia" in the case above, so the message names the view rather than giving
    // a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so no binding object is ever created for a layout that
    // lacks any of these ids.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
