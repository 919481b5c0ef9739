package io.openim.android.demo.ui.main;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.List;

/** The messages tab: the IM SDK's conversations, newest first, and their unread total. */
public class ConversationListFragment extends BaseFragment {
    private final List<ConversationInfo> conversations = new ArrayList<>();
    private final RecyclerView.Adapter<ConversationListItemHolder> adapter =
            new RecyclerView.Adapter<ConversationListItemHolder>() {
                @NonNull
                @Override
                public ConversationListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new ConversationListItemHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull ConversationListItemHolder holder, int position) {
                    ConversationInfo info = conversations.get(position);
                    holder.viewBinding.avatar.load(info.getFaceURL(), info.getGroupID() != null, info.getShowName());
                    holder.viewBinding.nickName.setText(info.getShowName());
                    holder.viewBinding.lastMsg.setText(summary(info.getLatestMsg()));
                    holder.viewBinding.time.setText(info.getLatestMsgSendTime() == 0 ? ""
                            : DateUtils.formatDateTime(holder.itemView.getContext(),
                            info.getLatestMsgSendTime(), DateUtils.FORMAT_SHOW_DATE));
                    holder.viewBinding.badge.setVisibility(info.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
                    holder.viewBinding.badge.setText(String.valueOf(info.getUnreadCount()));
                }

                @Override
                public int getItemCount() {
                    return conversations.size();
                }
            };
    private TextView empty;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_list, container, false);
        ((TextView) root.findViewById(R.id.pageTitle)).setText(R.string.main_tab_messages);
        empty = root.findViewById(R.id.emptyState);
        empty.setText(R.string.conversation_list_empty);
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

    private void load() {
        OpenIMClient.getInstance().conversationManager.getAllConversationList(
                new OnBase<List<ConversationInfo>>() {
                    @Override
                    public void onError(int code, String error) {
                        toast(error);
                    }

                    @Override
                    public void onSuccess(List<ConversationInfo> data) {
                        conversations.clear();
                        conversations.addAll(data);
                        adapter.notifyDataSetChanged();
                        if (empty != null) empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
                        int unread = 0;
                        for (ConversationInfo info : data) unread += info.getUnreadCount();
                        BaseApp.inst().visibleConversationUnreadCount.setValue(unread);
                    }
                });
    }

    /** The latest message's text, or its sender's name for other kinds of message. */
    private static String summary(String latestMsg) {
        if (latestMsg == null || latestMsg.isEmpty()) return "";
        Message message = JSON.parseObject(latestMsg, Message.class);
        if (message.getTextElem() != null) return message.getTextElem().getContent();
        return message.getSenderNickname() == null ? "" : message.getSenderNickname();
    }
}
