/*
 * Binds the fragment_personal_page layout: a LinearLayout root holding an OngoingCallCapsuleView
 * and a nested fragment_personal tree. The nested tree is bound in turn by
 * FragmentPersonalBinding.bind and exposed as a nested binding.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

public final class FragmentPersonalPageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final OngoingCallCapsuleView ongoingCallCapsule;

  /**
   * Holds a binding rather than a view; the ScrollView with id scrollContent is reachable as
   * scrollContent.getRoot().
   */
  @NonNull
  public final FragmentPersonalBinding scrollContent;

  private FragmentPersonalPageBinding(@NonNull LinearLayout rootView,
      @NonNull OngoingCallCapsuleView ongoingCallCapsule,
      @NonNull FragmentPersonalBinding scrollContent) {
    this.rootView = rootView;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.scrollContent = scrollContent;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPersonalPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPersonalPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_personal_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPersonalPageBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ongoingCallCapsule;
      OngoingCallCapsuleView ongoingCallCapsule = ViewBindings.findChildViewById(rootView, id);
      if (ongoingCallCapsule == null) {
        break missingId;
      }

      id = R.id.scrollContent;
      // Looked up as plain View because only its presence is checked here;
      // FragmentPersonalBinding.bind does the ScrollView cast and the inner lookups.
      View scrollContent = ViewBindings.findChildViewById(rootView, id);
      if (scrollContent == null) {
        break missingId;
      }
      // A view missing inside the nested tree is reported by FragmentPersonalBinding's own
      // exception with that nested id, not by the throw below.
      FragmentPersonalBinding binding_scrollContent = FragmentPersonalBinding.bind(scrollContent);

      return new FragmentPersonalPageBinding((LinearLayout) rootView, ongoingCallCapsule,
          binding_scrollContent);
    }
    // Reached only when ongoingCallCapsule or scrollContent itself is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
