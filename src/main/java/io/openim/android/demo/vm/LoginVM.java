package io.openim.android.demo.vm;

import io.openim.android.demo.repository.BusinessService;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.Easy;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.ouicore.vm.UserLogic;
import io.openim.android.sdk.listener.OnBase;
import io.reactivex.Observable;
import okhttp3.ResponseBody;

/**
 * The login screens' model: signs in through UserLogic (password or carrier one-click) and runs the
 * password reset (code, check, new password) for {@link #account}. Shared by the reset screens.
 */
public class LoginVM extends BaseViewModel<LoginVM.ViewAction> {
    /** The business API's answer to a login of a banned account. */
    public static final int ACCOUNT_BANNED = 20012;

    public interface ViewAction extends IView {
        void initDate();

        void err(String msg);

        /** A step succeeded; {@code o} names it ("getVerificationCode", "checkVerificationCode" ...). */
        void succ(Object o);

        void jump();
    }

    /** The account (account name, phone number or user ID) signing in or resetting its password. */
    public final State<String> account = new State<>("");
    /** Seconds until another verification code may be asked for. */
    public final State<Integer> countdown = new State<>(60);
    /** The account of a login the server refused as banned, until the screen has shown it. */
    public final State<String> bannedAccount = new State<>(null);
    private String verificationCode;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            Integer left = countdown.getValue();
            if (left == null || left <= 0) return;
            countdown.setValue(left - 1);
            if (left > 1) Common.UIHandler.postDelayed(this, 1000);
        }
    };

    public void login(String account, String password) {
        this.account.setValue(account);
        Easy.find(UserLogic.class).login(account, password, signedIn(account));
    }

    /** Signs in with the token the carrier's one-click SDK gave. */
    public void oneClickLogin(String token) {
        Easy.find(UserLogic.class).loginByCarrierToken(token, signedIn(null));
    }

    private OnBase<LoginCertificate> signedIn(String account) {
        return new OnBase<LoginCertificate>() {
            @Override
            public void onError(int code, String error) {
                if (code == ACCOUNT_BANNED) bannedAccount.setValue(account == null ? "" : account);
                if (getIView() != null) getIView().err(error);
            }

            @Override
            public void onSuccess(LoginCertificate data) {
                if (getIView() != null) getIView().jump();
            }
        };
    }

    /** Counts {@link #countdown} down by one each second, from its value, to 0. */
    public void countdown() {
        Common.UIHandler.removeCallbacks(tick);
        Common.UIHandler.postDelayed(tick, 1000);
    }

    /** Has the server send a code for {@code usedFor} (2: password reset) to the account's phone. */
    public void getVerificationCode(int usedFor) {
        request(N.API(BusinessService.class).sendVerificationCode(new Parameter()
            .add("account", account.val())
            .add("usedFor", usedFor)
            .buildJsonBody()), "getVerificationCode");
    }

    /** Checks the code; the one the server accepts is the one {@link #resetPassword} sends. */
    public void checkVerificationCode(String code, int usedFor) {
        verificationCode = code;
        request(N.API(BusinessService.class).checkVerificationCode(new Parameter()
            .add("account", account.val())
            .add("usedFor", usedFor)
            .add("verifyCode", code)
            .buildJsonBody()), "checkVerificationCode");
    }

    public void resetPassword(String password) {
        request(N.APIWithoutReplay(BusinessService.class).resetPassword(new Parameter()
            .add("account", account.val())
            .add("verifyCode", verificationCode)
            .add("password", UserLogic.md5(password))
            .buildJsonBody()), "resetPassword");
    }

    private void request(Observable<ResponseBody> call, String step) {
        call.map(BusinessService.turnData())
            .compose(N.IOMain())
            .subscribe(new NetObserver<Object>(step) {
                @Override
                public void onSuccess(Object value) {
                    if (getIView() != null) getIView().succ(step);
                }

                @Override
                protected void onFailure(Throwable e) {
                    if (getIView() != null) getIView().err(UserErrorMessage.fromThrowable(e));
                }
            });
    }
}
