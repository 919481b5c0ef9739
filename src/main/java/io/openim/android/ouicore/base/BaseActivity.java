package io.openim.android.ouicore.base;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.ViewDataBinding;
import androidx.viewbinding.ViewBinding;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.openim.android.ouicore.utils.SinkHelper;
import io.openim.android.ouicore.widget.AppNotice;

/**
 * An activity with a view model and a (data) binding. A shared view model is cached by class, so
 * the next screen of a flow can take it over with {@link #bindVMByCache}. bindVM works before or
 * after super.onCreate.
 */
public class BaseActivity<T extends BaseViewModel, A extends ViewBinding> extends AppCompatActivity
    implements IView {
    private static final Map<Class<?>, BaseViewModel> SHARED = new ConcurrentHashMap<>();
    protected T vm;
    protected A view;

    protected void bindVM(Class<T> vm) {
        bindVM(vm, false);
    }

    @SuppressWarnings("unchecked")
    protected void bindVM(Class<T> vm, boolean shareVM) {
        T instance = shareVM ? (T) SHARED.get(vm) : null;
        if (instance == null) {
            try {
                instance = vm.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + vm.getName(), e);
            }
            if (shareVM) SHARED.put(vm, instance);
        }
        attach(instance);
    }

    /** Takes the shared view model of that class; vm stays null when none is shared. */
    @SuppressWarnings("unchecked")
    protected void bindVMByCache(Class<T> vm) {
        T instance = (T) SHARED.get(vm);
        if (instance != null) attach(instance);
    }

    @SuppressWarnings("unchecked")
    private void attach(T instance) {
        vm = instance;
        vm.setContext(this);
        vm.setIView(this);
    }

    protected void removeCacheVM() {
        if (vm != null) SHARED.remove(vm.getClass(), vm);
    }

    protected void bindViewDataBinding(A binding) {
        view = binding;
        if (binding instanceof ViewDataBinding) ((ViewDataBinding) binding).setLifecycleOwner(this);
        setContentView(binding.getRoot());
    }

    /** Draws the content under a transparent status bar. */
    protected void sink() {
        SinkHelper.get(this).setTranslucentStatus(null);
    }

    /** Dark status-bar icons, for light pages. */
    @SuppressWarnings("deprecation")
    protected void setLightStatus() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Override
    public void toast(String msg) {
        AppNotice.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
