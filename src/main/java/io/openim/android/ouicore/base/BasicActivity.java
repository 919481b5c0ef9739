package io.openim.android.ouicore.base;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewbinding.ViewBinding;

import io.openim.android.ouicore.widget.AppNotice;

/** An activity with a view binding; {@link #recycle()} runs once when it is finishing. */
public class BasicActivity<B extends ViewBinding> extends AppCompatActivity implements IView {
    protected B view;
    private boolean recycled;

    protected void viewBinding(B binding) {
        view = binding;
        setContentView(binding.getRoot());
    }

    /** A back or close button's click: leaves the screen. */
    public void toBack(View view) {
        finish();
    }

    @Override
    public void toast(String msg) {
        AppNotice.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /** Releases what the screen started (subscriptions, shared view models). */
    protected void recycle() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) release();
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (recycled) return;
        recycled = true;
        recycle();
    }
}
