package io.openim.android.demo.ui.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;

import java.util.ArrayList;
import java.util.List;

/** The contact search's result rows, which the add-friend / find-group screen shows. */
public class SearchContactActivity {

    /** One found person or group: its ID (the key), the ID shown, name and face. */
    public static class SearchItem {
        public final String id;
        public final String displayId;
        public final String name;
        public final String faceURL;

        public SearchItem(String id, String name, String faceURL) {
            this(id, id, name, faceURL);
        }

        public SearchItem(String id, String displayId, String name, String faceURL) {
            this.id = id;
            this.displayId = displayId;
            this.name = name;
            this.faceURL = faceURL;
        }
    }

    /** Rows of found people or groups: avatar (a group's placeholder for groups), name and ID. */
    public static class RecyclerViewAdapter extends RecyclerView.Adapter<ConversationListItemHolder> {
        private final Context context;
        private final boolean isPerson;
        private List<SearchItem> items = new ArrayList<>();

        public RecyclerViewAdapter(Context context, boolean isPerson) {
            this.context = context;
            this.isPerson = isPerson;
        }

        public void setItems(List<SearchItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ConversationListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ConversationListItemHolder(parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ConversationListItemHolder holder, int position) {
            SearchItem item = items.get(position);
            if (isPerson) {
                holder.viewBinding.avatar.load(item.faceURL, item.name);
            } else {
                holder.viewBinding.avatar.load(item.faceURL, true);
            }
            holder.viewBinding.nickName.setText(item.name);
            holder.viewBinding.lastMsg.setText(context.getString(R.string.search_item_id, item.displayId));
            holder.viewBinding.time.setText("");
            holder.viewBinding.badge.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
