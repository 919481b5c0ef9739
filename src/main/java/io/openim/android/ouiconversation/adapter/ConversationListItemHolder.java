/*
 * ViewHolder for one conversation list row: it inflates the row's binding into the RecyclerView
 * parent, without attaching it, and sets the avatar to circle display once at creation.
 */
package io.openim.android.ouiconversation.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.ouiconversation.databinding.ItemConversationListBinding;

public final class ConversationListItemHolder extends RecyclerView.ViewHolder {
    public final ItemConversationListBinding viewBinding;

    public ConversationListItemHolder(ViewGroup parent) {
        this(ItemConversationListBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
    }

    private ConversationListItemHolder(ItemConversationListBinding viewBinding) {
        super(viewBinding.getRoot());
        this.viewBinding = viewBinding;
        // Set once here, so rebinding the holder never has to reset the avatar shape.
        viewBinding.avatar.setCircle(true);
    }
}
