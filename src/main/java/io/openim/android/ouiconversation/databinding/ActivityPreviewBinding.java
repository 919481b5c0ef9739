package io.openim.android.ouiconversation.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager.widget.ViewPager;

import io.openim.android.ouiconversation.R;

/** View binding of {@code activity_preview}. */
public final class ActivityPreviewBinding implements ViewBinding {
    @NonNull private final RelativeLayout rootView;
    @NonNull public final View backgroundMask;
    @NonNull public final TextView close;
    @NonNull public final TextView download;
    @NonNull public final LinearLayout guide;
    @NonNull public final LinearLayout mediaMetaContainer;
    @NonNull public final TextView mediaMetaCaption;
    @NonNull public final TextView mediaMetaDate;
    @NonNull public final TextView pageIndex;
    @NonNull public final ViewPager pager;

    private ActivityPreviewBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
        backgroundMask = find(rootView, R.id.background_mask);
        close = find(rootView, R.id.close);
        download = find(rootView, R.id.download);
        guide = find(rootView, R.id.guide);
        mediaMetaContainer = find(rootView, R.id.media_meta_container);
        mediaMetaCaption = find(rootView, R.id.media_meta_caption);
        mediaMetaDate = find(rootView, R.id.media_meta_date);
        pageIndex = find(rootView, R.id.page_index);
        pager = find(rootView, R.id.pager);
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityPreviewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_preview, parent, false);
        if (attachToParent) parent.addView(root);
        return new ActivityPreviewBinding((RelativeLayout) root);
    }

    private static <T extends View> T find(View root, int id) {
        T view = root.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
        }
        return view;
    }
}
