package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.widget.AvatarImage;

/**
 * Binds R.layout.item_conversation_list, one row of the conversation list.
 */
public final class ItemConversationListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarImage avatar;

  @NonNull
  public final TextView badge;

  @NonNull
  public final TextView lastMsg;

  @NonNull
  public final TextView nickName;

  @NonNull
  public final TextView time;

  private ItemConversationListBinding(@NonNull LinearLayout rootView, @NonNull AvatarImage avatar,
      @NonNull TextView badge, @NonNull TextView lastMsg, @NonNull TextView nickName,
      @NonNull TextView time) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.badge = badge;
    this.lastMsg = lastMsg;
    this.nickName = nickName;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_conversation_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new ItemConversationListBinding((LinearLayout) root,
        ViewBindings.findChildViewById(root, R.id.avatar),
        ViewBindings.findChildViewById(root, R.id.badge),
        ViewBindings.findChildViewById(root, R.id.lastMsg),
        ViewBindings.findChildViewById(root, R.id.nickName),
        ViewBindings.findChildViewById(root, R.id.time));
  }
}
