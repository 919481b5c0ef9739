package io.openim.android.ouicore.base;

import android.content.Context;

import androidx.lifecycle.ViewModel;

import java.lang.ref.WeakReference;

/** A screen's view model; holds its screen weakly, so a closed screen is never kept alive. */
public class BaseViewModel<T extends IView> extends ViewModel {
    private WeakReference<Context> context = new WeakReference<>(null);
    private WeakReference<T> iView = new WeakReference<>(null);

    public void setContext(Context context) {
        this.context = new WeakReference<>(context);
    }

    public Context getContext() {
        return context.get();
    }

    public void setIView(T iView) {
        this.iView = new WeakReference<>(iView);
    }

    public T getIView() {
        return iView.get();
    }
}
