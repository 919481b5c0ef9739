// Stand-in for the IM SDK's SearchResultItem: one conversation's found messages
package io.openim.android.sdk.models;

import java.util.List;

public class SearchResultItem {
    private String conversationID;
    private int messageCount;
    private List<Message> messageList;

    public String getConversationID() {
        return conversationID;
    }

    public void setConversationID(String conversationID) {
        this.conversationID = conversationID;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }
}
