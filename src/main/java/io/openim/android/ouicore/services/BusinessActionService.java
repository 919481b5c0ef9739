/*
 * Declares favorite and report actions on messages as an ARouter IProvider; the can-methods let
 * callers decide whether to offer an action before calling toggleFavorite, favoriteMessages or
 * reportMessage.
 */
package io.openim.android.ouicore.services;

import android.app.Activity;

import com.alibaba.android.arouter.facade.template.IProvider;

import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.List;

public interface BusinessActionService extends IProvider {
    boolean canFavorite(Message message);

    boolean canReport(Message message);

    String getFavoriteActionLabel(Message message);

    String getReportActionLabel();

    void toggleFavorite(Message message);

    void favoriteMessages(List<Message> messages);

    void reportMessage(Activity activity, Message message, ConversationInfo conversationInfo);
}
