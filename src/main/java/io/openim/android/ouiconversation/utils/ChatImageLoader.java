package io.openim.android.ouiconversation.utils;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a chat image into a view with its thumbnail shown first. When it fails, a fallback source
 * (if given) is tried, then the failure view asks for a tap, and {@link #retry} loads it again.
 */
public final class ChatImageLoader {
    private static final class Load {
        final TextView failureView;
        final String url;
        final String thumbnail;
        final String fallback;
        final RequestOptions options;
        boolean failed;

        Load(TextView failureView, String url, String thumbnail, String fallback, RequestOptions options) {
            this.failureView = failureView;
            this.url = url;
            this.thumbnail = thumbnail;
            this.fallback = fallback;
            this.options = options;
        }
    }

    private static final Map<ImageView, Load> LOADS = new WeakHashMap<>();

    private ChatImageLoader() {
    }

    public static void load(ImageView view, TextView failureView, String url, String thumbnail,
                            @Nullable String fallback, RequestOptions options) {
        Load load = new Load(failureView, url, thumbnail, fallback, options);
        LOADS.put(view, load);
        start(view, load);
    }

    /** Loads a failed image again; false when the image did not fail (nothing to retry). */
    public static boolean retry(ImageView view) {
        Load load = LOADS.get(view);
        if (load == null || !load.failed) return false;
        start(view, load);
        return true;
    }

    public static void clear(ImageView view) {
        LOADS.remove(view);
        // The application's request manager, since pages are also cleared while the activity is
        // being destroyed.
        Glide.with(view.getContext().getApplicationContext()).clear(view);
        view.setImageDrawable(null);
    }

    private static void start(ImageView view, Load load) {
        load.failed = false;
        if (load.failureView != null) load.failureView.setVisibility(View.GONE);
        RequestBuilder<Drawable> request = Glide.with(view).load(load.url).apply(load.options);
        if (!TextUtils.isEmpty(load.thumbnail) && !load.thumbnail.equals(load.url)) {
            request = request.thumbnail(Glide.with(view).load(load.thumbnail).apply(load.options));
        }
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                        @NonNull Target<Drawable> target, boolean isFirstResource) {
                if (LOADS.get(view) != load) return false;
                load.failed = true;
                if (load.failureView != null) {
                    load.failureView.setText("图片加载失败，点击重试");
                    load.failureView.setVisibility(View.VISIBLE);
                }
                return false;
            }

            @Override
            public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model,
                                           Target<Drawable> target, @NonNull DataSource dataSource,
                                           boolean isFirstResource) {
                return false;
            }
        };
        if (!TextUtils.isEmpty(load.fallback)) {
            request = request.error(Glide.with(view).load(load.fallback).apply(load.options)
                    .listener(listener));
        } else {
            request = request.listener(listener);
        }
        request.into(view);
    }
}
