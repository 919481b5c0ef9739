package io.openim.android.ouicore.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import io.openim.android.ouicore.R;

/**
 * Binds R.layout.dialog_photograph_album: the action card and the cancel item of the bottom menu.
 */
public final class DialogPhotographAlbumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout albumActionCard;

  @NonNull
  public final TextView menu3;

  private DialogPhotographAlbumBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout albumActionCard, @NonNull TextView menu3) {
    this.rootView = rootView;
    this.albumActionCard = albumActionCard;
    this.menu3 = menu3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotographAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotographAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_photograph_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotographAlbumBinding bind(@NonNull View rootView) {
    int id = R.id.albumActionCard;
    LinearLayout albumActionCard = rootView.findViewById(id);
    if (albumActionCard != null) {
      id = R.id.menu3;
      TextView menu3 = rootView.findViewById(id);
      if (menu3 != null) {
        return new DialogPhotographAlbumBinding((LinearLayout) rootView, albumActionCard, menu3);
      }
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
