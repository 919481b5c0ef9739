package io.openim.android.demo.databinding;

import android.content.res.Resources;
import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LiveData;

import io.openim.android.demo.BR;
import io.openim.android.demo.R;
import io.openim.android.demo.vm.LoginVM;

public class ActivityVerificationCodeBindingImpl extends ActivityVerificationCodeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot 0 is the root, slots 1 and 2 the bound views (tags binding_1, binding_2), then the
        // views that only have ids.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.codeEditText, 3);
        sViewsWithIds.put(R.id.submit, 4);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ActivityVerificationCodeBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ActivityVerificationCodeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two local fields: LoginVM.countdown (0) and LoginVM.account (1).
        super(bindingComponent, root, 2
            , (io.openim.android.ouicore.widget.CodeEditText) bindings[3]
            , (android.widget.TextView) bindings[2]
            , (android.widget.Button) bindings[4]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.resend.setTag(null);
        this.tip.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.LoginVM == variableId) {
            setLoginVM((LoginVM) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setLoginVM(@Nullable LoginVM LoginVM) {
        this.mLoginVM = LoginVM;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(BR.LoginVM);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        if (fieldId != BR._all) return false;
        switch (localFieldId) {
            case 0 :
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            case 1 :
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        LoginVM loginVM = mLoginVM;
        Resources resources = getRoot().getResources();
        String resendText = null;
        String tipText = null;

        if ((dirtyFlags & 0xdL) != 0) {
            LiveData<Integer> countdown = loginVM != null ? loginVM.countdown : null;
            updateLiveDataRegistration(0, countdown);
            int seconds = ViewDataBinding.safeUnbox(countdown != null ? countdown.getValue() : null);
            // The label counts down while a new code may not be asked for yet.
            resendText = seconds > 0 ? resources.getString(R.string.verification_resend_countdown, seconds)
                : resources.getString(R.string.verification_resend);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            LiveData<String> account = loginVM != null ? loginVM.account : null;
            updateLiveDataRegistration(1, account);
            String value = account != null ? account.getValue() : null;
            tipText = resources.getString(R.string.verification_code_sent, value == null ? "" : value);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            this.resend.setText(resendText);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            this.tip.setText(tipText);
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): LoginVM.countdown
        flag 1 (0x2L): LoginVM.account
        flag 2 (0x4L): LoginVM
        flag 3 (0x8L): null
    flag mapping end*/
}
