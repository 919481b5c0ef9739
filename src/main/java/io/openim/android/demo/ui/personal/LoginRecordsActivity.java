package io.openim.android.demo.ui.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import io.openim.android.demo.R;
import io.openim.android.demo.model.LoginRecord;
import io.openim.android.demo.vm.LoginRecordsVM;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/** The profile's "devices" row: where and when the account signed in. */
public class LoginRecordsActivity extends BaseActivity<LoginRecordsVM, ViewBinding> {
    private final List<LoginRecord> records = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(LoginRecordsVM.class);
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_record_list, null);
        bindViewDataBinding(() -> root);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.login_records_title);
        TextView empty = findViewById(R.id.emptyState);
        empty.setText(R.string.login_records_empty);
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_login_record, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                LoginRecord record = records.get(position);
                String name = record.getDeviceName();
                if (record.isCurrent()) name += " (" + getString(R.string.login_record_current) + ")";
                ((TextView) holder.itemView.findViewById(R.id.deviceName)).setText(name);
                ((TextView) holder.itemView.findViewById(R.id.deviceDetail)).setText(getString(
                    R.string.login_record_detail, record.getPlatformName(),
                    TimeUtil.getTime(record.getLoginTime(), "yyyy-MM-dd HH:mm")));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        };
        list.setAdapter(adapter);
        vm.records.observe(this, data -> {
            records.clear();
            records.addAll(data);
            adapter.notifyDataSetChanged();
            empty.setVisibility(data.isEmpty() && !Boolean.TRUE.equals(vm.loading.val()) ? View.VISIBLE : View.GONE);
        });
        vm.refreshList();
    }
}
