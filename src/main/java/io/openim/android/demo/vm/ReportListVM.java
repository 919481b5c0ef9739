/*
 * Pages through the report list from getMyReportList, 20 per request, and keeps the accumulated
 * list, a loading flag and a hasMore flag as observable State. refreshList restarts at page 1 and
 * replaces the list, while loadMore advances pageNumber and appends. Both go through fetch, which
 * sends the paging values and unwraps the response. It then drops records that have neither a
 * reported user ID nor a reason, and sets hasMore from how many remain. A failed load-more rolls
 * pageNumber back so the same page is asked for again.
 */
package io.openim.android.demo.vm;

import android.text.TextUtils;

import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.ReportRecord;
import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.UserErrorMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportListVM extends BaseViewModel {

    /**
     * Sent as showNumber and also used as the threshold for hasMore.
     */
    private static final int PAGE_SIZE = 20;

    public final State<List<ReportRecord>> records = new State<>(new ArrayList<>());
    public final State<Boolean> loading = new State<>(false);
    public final State<Boolean> hasMore = new State<>(true);

    /**
     * 1-based page of the latest request; changed before the request goes out and restored when a
     * load-more fails.
     */
    private int pageNumber = 1;

    public void refreshList() {
        // This runs before fetch's loading check, so a refresh that arrives during a pending
        // request is dropped but still resets pageNumber to 1.
        pageNumber = 1;
        fetch(true);
    }

    public void loadMore() {
        // Skipped while loading or once a short page has set hasMore to false; with page 3 loaded,
        // this requests page 4.
        if (Boolean.TRUE.equals(loading.val()) || !Boolean.TRUE.equals(hasMore.val())) {
            return;
        }
        pageNumber++;
        fetch(false);
    }

    private void fetch(boolean reset) {
        if (Boolean.TRUE.equals(loading.val())) {
            return;
        }
        loading.setValue(true);
        Parameter p = new Parameter()
            .add("pageNumber", pageNumber)
            .add("showNumber", PAGE_SIZE);
        // Paging values are sent both at the top level and nested under "pagination"
        Parameter body = new Parameter()
            .add("pageNumber", pageNumber)
            .add("showNumber", PAGE_SIZE)
            .add("pagination", p.buildMap());
        N.API(BusinessService.class).getMyReportList(body.buildJsonBody())
            .map(BusinessService.turnData())
            .compose(N.IOMain())
            .subscribe(new NetObserver<Object>(getContext()) {
                @Override
                protected void onFailure(Throwable e) {
                    loading.setValue(false);
                    if (!reset) {
                        // Undoes loadMore's increment: if page 4 fails, pageNumber returns to 3
                        // and the next loadMore asks for page 4 again.
                        pageNumber--;
                    }
                    notifyToast(UserErrorMessage.fromThrowable(e));
                }

                @Override
                public void onSuccess(Object data) {
                    loading.setValue(false);
                    List<Map<String, Object>> rawList = BusinessParsers.extractMapList(data, "reports", "records", "list", "items", "data");
                    List<ReportRecord> result = new ArrayList<>();
                    for (Map<String, Object> item : rawList) {
                        ReportRecord record = ReportRecord.fromObject(item);
                        // Entries whose reportedUserID and reason are both empty are not kept.
                        if (!TextUtils.isEmpty(record.getReportedUserID()) || !TextUtils.isEmpty(record.getReason())) {
                            result.add(record);
                        }
                    }
                    // Counts only kept records, so a page of 20 with one dropped gives 19 and
                    // hasMore becomes false.
                    hasMore.setValue(result.size() >= PAGE_SIZE);
                    if (reset) {
                        records.setValue(result);
                    } else {
                        // Builds a new list instead of adding to the current one, so State
                        // receives a different instance; a null current value is treated as empty.
                        List<ReportRecord> current = records.val();
                        List<ReportRecord> next = new ArrayList<>();
                        if (current != null) {
                            next.addAll(current);
                        }
                        next.addAll(result);
                        records.setValue(next);
                    }
                }
            });
    }

    private void notifyToast(String msg) {
        if (getIView() != null && !TextUtils.isEmpty(msg)) {
            getIView().toast(msg);
        }
    }
}
