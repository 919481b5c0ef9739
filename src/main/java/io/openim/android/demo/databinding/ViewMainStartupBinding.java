/*
 * Binds view_main_startup, a LinearLayout root with four TextViews for title, status, message and
 * retry, and exposes them as final fields. Both inflate overloads inflate detached, add the root
 * to parent only when asked, and then call bind. bind looks up each TextView by id in a fixed
 * order and throws a NullPointerException naming the first one it cannot find.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;

public final class ViewMainStartupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView startupMessage;

  @NonNull
  public final TextView startupRetry;

  @NonNull
  public final TextView startupStatus;

  @NonNull
  public final TextView startupTitle;

  private ViewMainStartupBinding(@NonNull LinearLayout rootView,
      @NonNull TextView startupMessage, @NonNull TextView startupRetry,
      @NonNull TextView startupStatus, @NonNull TextView startupTitle) {
    this.rootView = rootView;
    this.startupMessage = startupMessage;
    this.startupRetry = startupRetry;
    this.startupStatus = startupStatus;
    this.startupTitle = startupTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewMainStartupBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is returned detached, and the caller must add getRoot() to a
    // hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewMainStartupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind runs on the startup root itself; parent must be non-null when
    // attachToParent is true, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.view_main_startup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewMainStartupBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order message, retry, status, title, and id keeps the id of the current
    // lookup. If message and retry are found but status is not, the error names R.id.startupStatus
    // and title is never checked.
    missingId: {
      id = R.id.startupMessage;
      TextView startupMessage = ViewBindings.findChildViewById(rootView, id);
      if (startupMessage == null) {
        break missingId;
      }

      id = R.id.startupRetry;
      TextView startupRetry = ViewBindings.findChildViewById(rootView, id);
      if (startupRetry == null) {
        break missingId;
      }

      id = R.id.startupStatus;
      TextView startupStatus = ViewBindings.findChildViewById(rootView, id);
      if (startupStatus == null) {
        break missingId;
      }

      id = R.id.startupTitle;
      TextView startupTitle = ViewBindings.findChildViewById(rootView, id);
      if (startupTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new ViewMainStartupBinding((LinearLayout) rootView, startupMessage, startupRetry,
          startupStatus, startupTitle);
    }
    // Converts the id to its resource name so the exception names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
