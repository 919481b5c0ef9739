package io.openim.android.demo.ui.main;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.alibaba.fastjson2.JSON;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.List;

/** The messages tab: the IM SDK's conversations, newest first, and their unread total. */
public class ConversationListFragment extends HomeListFragment<ConversationInfo> {
    /** Edits, revokes and deletions change what the rows' latest messages show. */
    private final MessageMutationManager.Listener mutations =
            conversationIDs -> adapter.notifyDataSetChanged();

    @Override
    public void onViewCreated(@NonNull View root, Bundle state) {
        super.onViewCreated(root, state);
        MessageMutationManager.getInstance().addListener(mutations);
    }

    @Override
    public void onDestroyView() {
        MessageMutationManager.getInstance().removeListener(mutations);
        super.onDestroyView();
    }

    @Override
    int titleRes() {
        return R.string.main_tab_messages;
    }

    @Override
    int emptyRes() {
        return R.string.conversation_list_empty;
    }

    @Override
    void bind(ConversationListItemHolder holder, ConversationInfo info) {
        holder.viewBinding.avatar.load(info.getFaceURL(), info.getGroupID() != null, info.getShowName());
        holder.viewBinding.nickName.setText(info.getShowName());
        Message latest = TextUtils.isEmpty(info.getLatestMsg()) ? null
                : JSON.parseObject(info.getLatestMsg(), Message.class);
        // Edits and revokes rewrite the latest message; a deleted one shows no preview.
        holder.viewBinding.lastMsg.setText(MessageMutationManager.getInstance().applyToMessage(latest)
                ? IMUtil.getMsgParse(latest, true) : "");
        holder.viewBinding.time.setText(info.getLatestMsgSendTime() == 0 ? ""
                : DateUtils.formatDateTime(holder.itemView.getContext(),
                info.getLatestMsgSendTime(), DateUtils.FORMAT_SHOW_DATE));
        holder.viewBinding.badge.setVisibility(info.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        holder.viewBinding.badge.setText(String.valueOf(info.getUnreadCount()));
    }

    @Override
    void load(OnBase<List<ConversationInfo>> done) {
        OpenIMClient.getInstance().conversationManager.getAllConversationList(done);
    }

    @Override
    void loaded(List<ConversationInfo> conversations) {
        int unread = 0;
        for (ConversationInfo info : conversations) unread += info.getUnreadCount();
        BaseApp.inst().visibleConversationUnreadCount.setValue(unread);
    }
}
