// Stand-in for the IM SDK's message manager: look-ups in and deletions from the local message
// store that sync fills from the IM server.
package io.openim.android.sdk.manager;

import io.openim.android.sdk.internal.Engine;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SearchParams;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SearchResultItem;

import java.util.ArrayList;
import java.util.List;

public class MessageManager {
    private final Engine engine = Engine.INSTANCE;

    /** For each conversation, the stored messages with the listed client IDs. */
    public void findMessageList(OnBase<SearchResult> callback, List<SearchParams> params) {
        List<SearchResultItem> items = new ArrayList<>();
        int total = 0;
        for (SearchParams one : params) {
            List<Message> found = engine.find(one.getConversationID(), one.getClientMsgIDList());
            if (found.isEmpty()) continue;
            SearchResultItem item = new SearchResultItem();
            item.setConversationID(one.getConversationID());
            item.setMessageCount(found.size());
            item.setMessageList(found);
            items.add(item);
            total += found.size();
        }
        SearchResult result = new SearchResult();
        result.setTotalCount(total);
        result.setFindResultItems(items);
        engine.success(callback, result);
    }

    public void deleteMessageFromLocalStorage(String conversationID, String clientMsgID, OnBase<String> callback) {
        if (engine.delete(conversationID, clientMsgID)) {
            engine.success(callback, "");
        } else {
            engine.error(callback, 1004, "RecordNotFoundError");
        }
    }
}
