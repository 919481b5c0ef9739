package io.openim.android.demo.vm;

import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.listener.OnBase;

/** The login screen's model: signs in through UserLogic and tells the screen the outcome. */
public class LoginVM extends BaseViewModel<LoginVM.ViewAction> {

    public interface ViewAction extends IView {
        void err(String msg);

        void jump();
    }

    public void login(String account, String password) {
        Easy.find(UserLogic.class).login(account, password, new OnBase<LoginCertificate>() {
            @Override
            public void onError(int code, String error) {
                if (getIView() != null) getIView().err(error);
            }

            @Override
            public void onSuccess(LoginCertificate data) {
                if (getIView() != null) getIView().jump();
            }
        });
    }
}
