package io.openim.android.demo.feedback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.openim.android.demo.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.reactivex.disposables.Disposable;

/**
 * A reviewer's queue of pending account appeals or user feedback, read from
 * customer_service/review/... each time the queue is shown.
 */
public class ReviewQueueFragment extends Fragment {
    private static final String ARG_APPEALS = "accountAppeals";

    private final List<String> rows = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private TextView empty;
    private Disposable read;

    public static ReviewQueueFragment create(boolean accountAppeals) {
        ReviewQueueFragment fragment = new ReviewQueueFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_APPEALS, accountAppeals);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean appeals() {
        return getArguments() != null && getArguments().getBoolean(ARG_APPEALS);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View root = inflater.inflate(R.layout.fragment_home_list, parent, false);
        ((TextView) root.findViewById(R.id.pageTitle)).setText(appeals() ? "Account appeals" : "User feedback");
        empty = root.findViewById(R.id.emptyState);
        RecyclerView list = root.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup group, int type) {
                TextView row = new TextView(group.getContext());
                int pad = (int) (16 * group.getResources().getDisplayMetrics().density);
                row.setPadding(pad, pad / 2, pad, pad / 2);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(rows.get(position));
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        list.setAdapter(adapter);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onDestroyView() {
        if (read != null) read.dispose();
        super.onDestroyView();
    }

    private void load() {
        if (read != null) read.dispose();
        String token = BaseApp.inst().loginCertificate == null ? null : BaseApp.inst().loginCertificate.chatToken;
        if (token == null || token.isEmpty()) {
            show(null, "Sign in again to review");
            return;
        }
        String path = "customer_service/review/" + (appeals() ? "account_appeals" : "user_feedback") + "/list";
        read = N.API(CustomerServiceRepository.Transport.class)
                .request(path, token, new Parameter().buildJsonBody())
                .map(body -> JSON.parseObject(body.string()))
                .compose(N.IOMain())
                .subscribe(json -> {
                    if (CustomerServiceRepository.responseCode(json) != 0) {
                        show(null, CustomerServiceRepository.businessError(json));
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    show(data == null ? null : data.getJSONArray("list"), null);
                }, error -> show(null, "Network error, try again later"));
    }

    private void show(JSONArray items, String error) {
        if (adapter == null) return;
        rows.clear();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                String who = item.getString("nickname");
                if (who == null) who = item.getString("userID");
                rows.add(who + ": " + item.getString("content"));
            }
        }
        adapter.notifyDataSetChanged();
        empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        empty.setText(error != null ? error : "Nothing waits for review");
    }
}
