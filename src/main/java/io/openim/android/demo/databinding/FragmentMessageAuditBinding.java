/*
 * Builds one object that holds the views of the fragment_message_audit layout, either by inflating
 * that layout or by binding a view tree that already exists. Both inflate overloads end in bind,
 * which looks up each required descendant by id in a fixed order and throws a NullPointerException
 * naming the first one that is absent. When every view is found, bind passes them all to the
 * private constructor. The fields are final, so a binding reflects only the tree it was built
 * from, and a newly inflated tree needs a new binding.
 */
package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentContainerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.demo.ui.audit.AuditRoutePlaceholder;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

public final class FragmentMessageAuditBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot. bind casts the view it receives to LinearLayout
   * before storing it, so a root of any other class fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView auditCardFilter;

  @NonNull
  public final FrameLayout auditConversationContent;

  @NonNull
  public final FragmentContainerView auditReviewContent;

  @NonNull
  public final AuditRoutePlaceholder auditRoutePlaceholder;

  @NonNull
  public final ImageButton clearSearch;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout groupStrip;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView loadMore;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final OngoingCallCapsuleView ongoingCallCapsule;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final TextView searchNotice;

  @NonNull
  public final TextView syncStatus;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each field annotated
   * non-null really holds a view.
   */
  private FragmentMessageAuditBinding(@NonNull LinearLayout rootView,
      @NonNull TextView auditCardFilter, @NonNull FrameLayout auditConversationContent,
      @NonNull FragmentContainerView auditReviewContent,
      @NonNull AuditRoutePlaceholder auditRoutePlaceholder, @NonNull ImageButton clearSearch,
      @NonNull TextView empty, @NonNull LinearLayout groupStrip, @NonNull LinearLayout header,
      @NonNull RecyclerView list, @NonNull TextView loadMore, @NonNull ProgressBar loading,
      @NonNull OngoingCallCapsuleView ongoingCallCapsule, @NonNull TextView searchButton,
      @NonNull EditText searchInput, @NonNull TextView searchNotice, @NonNull TextView syncStatus) {
    this.rootView = rootView;
    this.auditCardFilter = auditCardFilter;
    this.auditConversationContent = auditConversationContent;
    this.auditReviewContent = auditReviewContent;
    this.auditRoutePlaceholder = auditRoutePlaceholder;
    this.clearSearch = clearSearch;
    this.empty = empty;
    this.groupStrip = groupStrip;
    this.header = header;
    this.list = list;
    this.loadMore = loadMore;
    this.loading = loading;
    this.ongoingCallCapsule = ongoingCallCapsule;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.searchNotice = searchNotice;
    this.syncStatus = syncStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout parameters from a container and is not
   * attached to anything.
   */
  @NonNull
  public static FragmentMessageAuditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent lets the inflater turn the root's layout_ attributes into layout parameters
   * for that parent even when nothing is attached. If attachToParent is true and parent is null,
   * addView throws a NullPointerException.
   */
  @NonNull
  public static FragmentMessageAuditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation itself never attaches. LayoutInflater returns the parent instead of the layout
    // root when it attaches, so attaching separately keeps bind working on the inflated root.
    View root = inflater.inflate(R.layout.fragment_message_audit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * ViewBindings.findChildViewById searches beneath rootView, not rootView itself. Each found view
   * is also cast to its field's type on assignment, so an id that carries a view of another class
   * throws ClassCastException here.
   */
  @NonNull
  public static FragmentMessageAuditBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The id is stored before each lookup, so after a break it still names the view that was not
      // found. For example, if list is missing, id holds R.id.list and the views found earlier are
      // discarded.
      id = R.id.auditCardFilter;
      TextView auditCardFilter = ViewBindings.findChildViewById(rootView, id);
      if (auditCardFilter == null) {
        break missingId;
      }

      id = R.id.auditConversationContent;
      FrameLayout auditConversationContent = ViewBindings.findChildViewById(rootView, id);
      if (auditConversationContent == null) {
        break missingId;
      }

      id = R.id.auditReviewContent;
      FragmentContainerView auditReviewContent = ViewBindings.findChildViewById(rootView, id);
      if (auditReviewContent == null) {
        break missingId;
      }

      id = R.id.auditRoutePlaceholder;
      AuditRoutePlaceholder auditRoutePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (auditRoutePlaceholder == null) {
        break missingId;
      }

      id = R.id.clearSearch;
      ImageButton clearSearch = ViewBindings.findChildViewById(rootView, id);
      if (clearSearch == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.groupStrip;
      LinearLayout groupStrip = ViewBindings.findChildViewById(rootView, id);
      if (groupStrip == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loadMore;
      TextView loadMore = ViewBindings.findChildViewById(rootView, id);
      if (loadMore == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.ongoingCallCapsule;
      OngoingCallCapsuleView ongoingCallCapsule = ViewBindings.findChildViewById(rootView, id);
      if (ongoingCallCapsule == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchNotice;
      TextView searchNotice = ViewBindings.findChildViewById(rootView, id);
      if (searchNotice == null) {
        break missingId;
      }

      id = R.id.syncStatus;
      TextView syncStatus = ViewBindings.findChildViewById(rootView, id);
      if (syncStatus == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups have succeeded.
      return new FragmentMessageAuditBinding((LinearLayout) rootView, auditCardFilter,
          auditConversationContent, auditReviewContent, auditRoutePlaceholder, clearSearch, empty,
          groupStrip, header, list, loadMore, loading, ongoingCallCapsule, searchButton, searchInput,
          searchNotice, syncStatus);
    }
    // getResourceName turns the int id into a name of the form package:type/entry, so the message
    // shows which view is missing rather than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported by throwing rather than by returning null, so callers never
    // receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
