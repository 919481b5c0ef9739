package io.openim.android.ouicore.net.RXRetrofit;

import java.io.IOException;

import io.openim.android.ouicore.net.RXRetrofit.Exception.NetworkException;
import io.openim.android.ouicore.utils.L;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observer of one request. Its subscription is registered under {@code tag} (a screen, a view
 * model's context or a name), so {@link N#clearDispose} can drop every request of that owner.
 */
public abstract class NetObserver<T> implements Observer<T> {
    private final Object tag;
    private Disposable disposable;

    public NetObserver(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        N.addDispose(tag, d);
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    /** A transport failure reaches onFailure as a {@link NetworkException}. */
    @Override
    public void onError(Throwable e) {
        release();
        onFailure(e instanceof IOException ? new NetworkException(e) : e);
    }

    @Override
    public void onComplete() {
        release();
    }

    public abstract void onSuccess(T value);

    protected void onFailure(Throwable e) {
        L.e("NetObserver", String.valueOf(e));
    }

    private void release() {
        if (disposable != null) N.removeDispose(tag, disposable);
    }
}
