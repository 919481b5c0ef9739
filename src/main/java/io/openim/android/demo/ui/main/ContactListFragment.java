package io.openim.android.demo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.search.AddConversActivity;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;

import java.util.List;

/** The contacts tab: the user's friends from the IM SDK. */
public class ContactListFragment extends HomeListFragment<PublicUserInfo> {
    @Override
    int titleRes() {
        return R.string.main_tab_contacts;
    }

    @Override
    int emptyRes() {
        return R.string.contacts_empty;
    }

    @Override
    void bind(ConversationListItemHolder holder, PublicUserInfo friend) {
        holder.viewBinding.avatar.load(friend.getFaceURL(), friend.getNickname());
        holder.viewBinding.nickName.setText(friend.getNickname());
        holder.viewBinding.lastMsg.setText(friend.getUserID());
        holder.viewBinding.badge.setVisibility(View.GONE);
    }

    @Override
    void load(OnBase<List<PublicUserInfo>> done) {
        OpenIMClient.getInstance().friendshipManager.getFriendList(done);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = super.onCreateView(inflater, container, state);
        View add = root.findViewById(R.id.addAction);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(this::showAddMenu);
        return root;
    }

    /** Add a friend or find a group: the search screen in that mode ("result": true for a person). */
    private void showAddMenu(View anchor) {
        PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
        menu.getMenu().add(0, 1, 0, R.string.add_friend);
        menu.getMenu().add(0, 2, 1, R.string.find_channel_title);
        menu.setOnMenuItemClickListener(item -> {
            startActivity(new Intent(getContext(), AddConversActivity.class)
                .putExtra("result", item.getItemId() == 1));
            return true;
        });
        menu.show();
    }
}
