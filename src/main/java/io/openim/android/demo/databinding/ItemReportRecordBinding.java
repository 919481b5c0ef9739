/*
 * Holds typed references to the five TextViews of the item_report_record layout and offers
 * factories that either inflate that layout or attach to a view that already exists. Every inflate
 * and bind overload ends in ViewDataBinding.inflateInternal or the inherited bind with
 * R.layout.item_report_record, so the data binding runtime decides which concrete subclass is
 * created. Overloads without a component argument pass DataBindingUtil.getDefaultComponent().
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;

public abstract class ItemReportRecordBinding extends ViewDataBinding {
  @NonNull
  public final TextView detail;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView target;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView type;

  /**
   * Subclasses pass in views they have already looked up; the fields are final, so each reference
   * is fixed for the binding's lifetime.
   */
  protected ItemReportRecordBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView detail, TextView status, TextView target, TextView time, TextView type) {
    super(_bindingComponent, _root, _localFieldCount);
    this.detail = detail;
    this.status = status;
    this.target = target;
    this.time = time;
    this.type = type;
  }

  @NonNull
  public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Passes root and attachToRoot through unchanged, so the caller decides whether the inflated
    // row is added to root.
    return ViewDataBinding.<ItemReportRecordBinding>inflateInternal(inflater, R.layout.item_report_record, root, attachToRoot, component);
  }

  @NonNull
  public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemReportRecordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the returned root has no parent and no
    // parent-supplied layout params.
    return ViewDataBinding.<ItemReportRecordBinding>inflateInternal(inflater, R.layout.item_report_record, null, false, component);
  }

  @NonNull
  public static ItemReportRecordBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ItemReportRecordBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the runtime returning the binding it created for item_report_record.
    return (ItemReportRecordBinding)bind(component, view, R.layout.item_report_record);
  }
}
