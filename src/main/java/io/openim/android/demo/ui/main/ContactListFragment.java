package io.openim.android.demo.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.search.AddConversActivity;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.PublicUserInfo;

import java.util.ArrayList;
import java.util.List;

/** The contacts tab: the user's friends from the IM SDK. */
public class ContactListFragment extends BaseFragment {
    private final List<PublicUserInfo> friends = new ArrayList<>();
    private final RecyclerView.Adapter<ConversationListItemHolder> adapter =
            new RecyclerView.Adapter<ConversationListItemHolder>() {
                @NonNull
                @Override
                public ConversationListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new ConversationListItemHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull ConversationListItemHolder holder, int position) {
                    PublicUserInfo friend = friends.get(position);
                    holder.viewBinding.avatar.load(friend.getFaceURL(), friend.getNickname());
                    holder.viewBinding.nickName.setText(friend.getNickname());
                    holder.viewBinding.lastMsg.setText(friend.getUserID());
                    holder.viewBinding.badge.setVisibility(View.GONE);
                }

                @Override
                public int getItemCount() {
                    return friends.size();
                }
            };
    private TextView empty;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_list, container, false);
        ((TextView) root.findViewById(R.id.pageTitle)).setText(R.string.main_tab_contacts);
        empty = root.findViewById(R.id.emptyState);
        empty.setText(R.string.contacts_empty);
        View add = root.findViewById(R.id.addAction);
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(this::showAddMenu);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (IMUtil.isLogged()) load();
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle state) {
        // A session restored after the page opened loads it then.
        Easy.find(UserLogic.class).loginStatus.observe(getViewLifecycleOwner(), status -> {
            if (status == UserLogic.LoginStatus.SUCCEED && isResumed()) load();
        });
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

    private void load() {
        OpenIMClient.getInstance().friendshipManager.getFriendList(new OnBase<List<PublicUserInfo>>() {
            @Override
            public void onError(int code, String error) {
                toast(error);
            }

            @Override
            public void onSuccess(List<PublicUserInfo> data) {
                friends.clear();
                friends.addAll(data);
                adapter.notifyDataSetChanged();
                if (empty != null) empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
