/*
 * Holds typed handles for view_main_navigation: four radio buttons in a FloatingNavigationBar, a
 * FrameLayout around the audit tab, and three ViewBadgeBinding objects for the message, contact
 * and audit badges. As with the other data binding bases, every inflate and bind overload ends in
 * inflateInternal or the inherited bind with R.layout.view_main_navigation, and the runtime
 * chooses the concrete subclass. The badges are exposed as bindings of the badge layout, so
 * callers reach the badge views through those objects.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.main.FloatingNavigationBar;
import io.openim.android.ouicore.databinding.ViewBadgeBinding;

public abstract class ViewMainNavigationBinding extends ViewDataBinding {
  @NonNull
  public final ViewBadgeBinding auditBadge;

  @NonNull
  public final FrameLayout auditTabContainer;

  @NonNull
  public final ViewBadgeBinding contactDotBadge;

  @NonNull
  public final RadioButton men1;

  @NonNull
  public final RadioButton men2;

  @NonNull
  public final RadioButton men3;

  @NonNull
  public final RadioButton menAudit;

  @NonNull
  public final FloatingNavigationBar menuGroup;

  @NonNull
  public final ViewBadgeBinding messageBadge;

  /**
   * The concrete subclass builds each badge binding only when its view was found and otherwise
   * passes null here.
   */
  protected ViewMainNavigationBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ViewBadgeBinding auditBadge, FrameLayout auditTabContainer, ViewBadgeBinding contactDotBadge,
      RadioButton men1, RadioButton men2, RadioButton men3, RadioButton menAudit,
      FloatingNavigationBar menuGroup, ViewBadgeBinding messageBadge) {
    super(_bindingComponent, _root, _localFieldCount);
    this.auditBadge = auditBadge;
    this.auditTabContainer = auditTabContainer;
    this.contactDotBadge = contactDotBadge;
    this.men1 = men1;
    this.men2 = men2;
    this.men3 = men3;
    this.menAudit = menAudit;
    this.menuGroup = menuGroup;
    this.messageBadge = messageBadge;
  }

  @NonNull
  public static ViewMainNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default component so callers need no binding component of their own.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewMainNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Passes root and attachToRoot through, so the caller decides whether the bar is added to
    // root.
    return ViewDataBinding.<ViewMainNavigationBinding>inflateInternal(inflater, R.layout.view_main_navigation, root, attachToRoot, component);
  }

  @NonNull
  public static ViewMainNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ViewMainNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so the caller must add getRoot() to a
    // hierarchy.
    return ViewDataBinding.<ViewMainNavigationBinding>inflateInternal(inflater, R.layout.view_main_navigation, null, false, component);
  }

  @NonNull
  public static ViewMainNavigationBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ViewMainNavigationBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast relies on the runtime returning the binding it created for view_main_navigation.
    return (ViewMainNavigationBinding)bind(component, view, R.layout.view_main_navigation);
  }
}
