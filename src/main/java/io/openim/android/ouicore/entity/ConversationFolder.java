package io.openim.android.ouicore.entity;

import java.util.ArrayList;
import java.util.List;

/** A user's named group of conversations in the conversation list. */
public class ConversationFolder {
    public String id;
    public String name;
    /** Ascending display order. */
    public long sort;
    public List<String> conversationIDs = new ArrayList<>();

    public boolean contains(String conversationID) {
        return conversationIDs != null && conversationID != null
            && conversationIDs.contains(conversationID);
    }
}
