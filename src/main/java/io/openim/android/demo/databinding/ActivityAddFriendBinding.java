package io.openim.android.demo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.openim.android.demo.R;
import io.openim.android.ouicore.widget.SearchInputView;

/**
 * Binds R.layout.activity_add_friend.
 */
public final class ActivityAddFriendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ViewBackBarBinding back;

  @NonNull
  public final TextView emptyDescription;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final SearchInputView input;

  @NonNull
  public final ProgressBar loadingState;

  @NonNull
  public final TextView notFind;

  @NonNull
  public final TextView pageTitle;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView resultTitle;

  @NonNull
  public final TextView searchAction;

  private ActivityAddFriendBinding(@NonNull LinearLayout rootView, @NonNull ViewBackBarBinding back,
      @NonNull TextView emptyDescription, @NonNull LinearLayout emptyState,
      @NonNull TextView emptyTitle, @NonNull SearchInputView input,
      @NonNull ProgressBar loadingState, @NonNull TextView notFind, @NonNull TextView pageTitle,
      @NonNull RecyclerView recyclerView, @NonNull TextView resultTitle,
      @NonNull TextView searchAction) {
    this.rootView = rootView;
    this.back = back;
    this.emptyDescription = emptyDescription;
    this.emptyState = emptyState;
    this.emptyTitle = emptyTitle;
    this.input = input;
    this.loadingState = loadingState;
    this.notFind = notFind;
    this.pageTitle = pageTitle;
    this.recyclerView = recyclerView;
    this.resultTitle = resultTitle;
    this.searchAction = searchAction;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAddFriendBinding inflate(@NonNull LayoutInflater inflater) {
    View root = inflater.inflate(R.layout.activity_add_friend, null, false);
    return new ActivityAddFriendBinding((LinearLayout) root,
        ViewBackBarBinding.bind(ViewBindings.findChildViewById(root, R.id.back)),
        ViewBindings.findChildViewById(root, R.id.emptyDescription),
        ViewBindings.findChildViewById(root, R.id.emptyState),
        ViewBindings.findChildViewById(root, R.id.emptyTitle),
        ViewBindings.findChildViewById(root, R.id.input),
        ViewBindings.findChildViewById(root, R.id.loadingState),
        ViewBindings.findChildViewById(root, R.id.notFind),
        ViewBindings.findChildViewById(root, R.id.pageTitle),
        ViewBindings.findChildViewById(root, R.id.recyclerView),
        ViewBindings.findChildViewById(root, R.id.resultTitle),
        ViewBindings.findChildViewById(root, R.id.searchAction));
  }
}
