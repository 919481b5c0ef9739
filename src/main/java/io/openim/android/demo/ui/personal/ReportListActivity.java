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
import io.openim.android.demo.databinding.ItemReportRecordBinding;
import io.openim.android.demo.model.ReportRecord;
import io.openim.android.demo.vm.ReportListVM;
import io.openim.android.ouicore.base.BaseActivity;
import io.openim.android.ouicore.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/** The profile's "my reports" row: the reports the user filed, loading more at the list's end. */
public class ReportListActivity extends BaseActivity<ReportListVM, ViewBinding> {
    private final List<ReportRecord> reports = new ArrayList<>();

    private static final class Holder extends RecyclerView.ViewHolder {
        final ItemReportRecordBinding binding;

        Holder(ItemReportRecordBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bindVM(ReportListVM.class);
        super.onCreate(savedInstanceState);
        View root = getLayoutInflater().inflate(R.layout.activity_record_list, null);
        bindViewDataBinding(() -> root);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.pageTitle)).setText(R.string.my_reports_title);
        TextView empty = findViewById(R.id.emptyState);
        empty.setText(R.string.my_reports_empty);
        RecyclerView list = findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(this));
        RecyclerView.Adapter<Holder> adapter = new RecyclerView.Adapter<Holder>() {
            @NonNull
            @Override
            public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new Holder(ItemReportRecordBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull Holder holder, int position) {
                ReportRecord report = reports.get(position);
                holder.binding.type.setText(report.getType() + " · " + report.getReason());
                holder.binding.status.setText(report.getStatus());
                holder.binding.detail.setText(report.getDetail());
                holder.binding.detail.setVisibility(report.getDetail().isEmpty() ? View.GONE : View.VISIBLE);
                holder.binding.target.setText(getString(R.string.report_target, report.getReportedName()));
                holder.binding.time.setText(TimeUtil.getTime(report.getCreateTime(), "yyyy-MM-dd HH:mm"));
            }

            @Override
            public int getItemCount() {
                return reports.size();
            }
        };
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !recyclerView.canScrollVertically(1)) vm.loadMore();
            }
        });
        vm.records.observe(this, data -> {
            reports.clear();
            reports.addAll(data);
            adapter.notifyDataSetChanged();
            empty.setVisibility(data.isEmpty() && !Boolean.TRUE.equals(vm.loading.val()) ? View.VISIBLE : View.GONE);
        });
        vm.refreshList();
    }
}
