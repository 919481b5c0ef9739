/*
 * Concrete binding for view_main_navigation that maps twelve slots of the view tree, wraps the
 * three badge views in ViewBadgeBinding, and keeps the root and two unnamed FrameLayouts as
 * private references. sViewsWithIds covers slots 4 to 11, and mapBindings fills slots 0 to 3 from
 * the layout's tagged views. With no variables or expressions in the layout, the dirty flag is
 * only set by invalidateAll and cleared by executeBindings.
 */
package io.openim.android.demo.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.ouicore.databinding.ViewBadgeBinding;

public class ViewMainNavigationBindingImpl extends ViewMainNavigationBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Badges take slots 4 to 6, the menu group slot 7, and the buttons slots 8 to 11. menAudit
        // is 10 and men3 is 11, so slot order follows the view tree and not the names.
        sViewsWithIds.put(R.id.messageBadge, 4);
        sViewsWithIds.put(R.id.contactDotBadge, 5);
        sViewsWithIds.put(R.id.auditBadge, 6);
        sViewsWithIds.put(R.id.menuGroup, 7);
        sViewsWithIds.put(R.id.men1, 8);
        sViewsWithIds.put(R.id.men2, 9);
        sViewsWithIds.put(R.id.menAudit, 10);
        sViewsWithIds.put(R.id.men3, 11);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.FrameLayout mboundView1;
    @NonNull
    private final android.widget.FrameLayout mboundView2;

    public ViewMainNavigationBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Twelve slots cover indices 0 through 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private ViewMainNavigationBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order differs from slot order: auditBadge comes first from slot 6 and
        // messageBadge last from slot 4. A badge is wrapped with ViewBadgeBinding.bind only when
        // its slot holds a view.
        super(bindingComponent, root, 0
            , (bindings[6] != null) ? ViewBadgeBinding.bind((View) bindings[6]) : null
            , (android.widget.FrameLayout) bindings[3]
            , (bindings[5] != null) ? ViewBadgeBinding.bind((View) bindings[5]) : null
            , (android.widget.RadioButton) bindings[8]
            , (android.widget.RadioButton) bindings[9]
            , (android.widget.RadioButton) bindings[11]
            , (android.widget.RadioButton) bindings[10]
            , (io.openim.android.demo.ui.main.FloatingNavigationBar) bindings[7]
            , (bindings[4] != null) ? ViewBadgeBinding.bind((View) bindings[4]) : null
            );
        // Clears the tags of the four tagged views in slots 0 to 3 once they are mapped, and
        // setRootTag then stores this binding on the root.
        this.auditTabContainer.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.FrameLayout) bindings[2];
        this.mboundView2.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets the single flag 0x1 so that requestRebind has a pending pass to run.
                mDirtyFlags = 0x1L;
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
            // Reports every variable as set although none is stored, since the layout declares no
            // variables.
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, so no field change is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The pass only resets the flags, after which hasPendingBindings returns false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
}
