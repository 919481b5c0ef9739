package io.openim.android.demo.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.adapter.ConversationListItemHolder;
import io.openim.android.ouicore.base.BaseFragment;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.listener.OnBase;

import java.util.ArrayList;
import java.util.List;

/**
 * A home tab listing rows from the IM SDK: its title, the rows, a note when there are none, and a
 * reload on each return while the session stands.
 */
abstract class HomeListFragment<T> extends BaseFragment {
    private final List<T> items = new ArrayList<>();
    final RecyclerView.Adapter<ConversationListItemHolder> adapter =
            new RecyclerView.Adapter<ConversationListItemHolder>() {
                @NonNull
                @Override
                public ConversationListItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                    return new ConversationListItemHolder(parent);
                }

                @Override
                public void onBindViewHolder(@NonNull ConversationListItemHolder holder, int position) {
                    bind(holder, items.get(position));
                }

                @Override
                public int getItemCount() {
                    return items.size();
                }
            };
    private TextView empty;

    abstract int titleRes();

    abstract int emptyRes();

    abstract void bind(ConversationListItemHolder holder, T item);

    abstract void load(OnBase<List<T>> done);

    /** The rows have just been shown. */
    void loaded(List<T> rows) {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_list, container, false);
        ((TextView) root.findViewById(R.id.pageTitle)).setText(titleRes());
        empty = root.findViewById(R.id.emptyState);
        empty.setText(emptyRes());
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View root, Bundle state) {
        // A session restored after the page opened loads it then.
        Easy.find(UserLogic.class).loginStatus.observe(getViewLifecycleOwner(), status -> {
            if (status == UserLogic.LoginStatus.SUCCEED && isResumed()) reload();
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (IMUtil.isLogged()) reload();
    }

    private void reload() {
        load(new OnBase<List<T>>() {
            @Override
            public void onError(int code, String error) {
                toast(error);
            }

            @Override
            public void onSuccess(List<T> data) {
                items.clear();
                items.addAll(data);
                adapter.notifyDataSetChanged();
                if (empty != null) empty.setVisibility(data.isEmpty() ? View.VISIBLE : View.GONE);
                loaded(data);
            }
        });
    }
}
