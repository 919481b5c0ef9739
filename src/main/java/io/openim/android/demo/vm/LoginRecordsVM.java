/*
 * Fetches one page of up to 50 device login records and exposes it, with a loading flag, as
 * observable State for a view. refreshList sends the request through the business API and unwraps
 * the response data. On success it turns each raw map into a LoginRecord and replaces the whole
 * list. On failure it only clears loading and toasts an error.
 */
package io.openim.android.demo.vm;

import android.text.TextUtils;

import io.openim.android.demo.model.BusinessParsers;
import io.openim.android.demo.model.LoginRecord;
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

public class LoginRecordsVM extends BaseViewModel {
    public final State<List<LoginRecord>> records = new State<>(new ArrayList<>());
    public final State<Boolean> loading = new State<>(false);

    public void refreshList() {
        // A call while a request is pending is dropped, not queued; both callbacks reset loading
        // so a later refresh can run.
        if (Boolean.TRUE.equals(loading.val())) {
            return;
        }
        loading.setValue(true);
        Parameter parameter = new Parameter()
            .add("pageNumber", 1)
            .add("showNumber", 50);
        N.API(BusinessService.class).getDeviceLoginRecords(parameter.buildJsonBody())
            .map(BusinessService.turnData())
            .compose(N.IOMain())
            .subscribe(new NetObserver<Object>(getContext()) {
                @Override
                protected void onFailure(Throwable e) {
                    loading.setValue(false);
                    notifyToast(UserErrorMessage.fromThrowable(e));
                }

                @Override
                public void onSuccess(Object data) {
                    loading.setValue(false);
                    List<Map<String, Object>> rawList = BusinessParsers.extractMapList(data, "records", "list", "items", "devices", "data");
                    List<LoginRecord> result = new ArrayList<>();
                    for (Map<String, Object> item : rawList) {
                        result.add(LoginRecord.fromObject(item));
                    }
                    // Replaces instead of appending, since only page 1 is ever requested.
                    records.setValue(result);
                }
            });
    }

    private void notifyToast(String msg) {
        // No toast when no view is attached or the message is empty.
        if (getIView() != null && !TextUtils.isEmpty(msg)) {
            getIView().toast(msg);
        }
    }

}
