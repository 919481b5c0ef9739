package io.openim.android.ouiconversation.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.widget.AppNotice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Edits a previewed image: it can be turned a quarter at a time, then saved, or sent when the
 * caller can send edited images. The result carries the edited file's path and the action.
 */
public class ImageEditorActivity extends AppCompatActivity {
    public static final String EXTRA_SOURCE = "image_editor_source";
    public static final String EXTRA_CAN_SEND = "image_editor_can_send";
    public static final String EXTRA_OUTPUT_PATH = "image_editor_output_path";
    public static final String EXTRA_RESULT_ACTION = "image_editor_result_action";
    public static final int ACTION_SEND = 2;
    public static final int ACTION_SAVE = 3;

    private ImageView image;
    private Bitmap source;
    private int quarterTurns;

    /** GIFs are animated and can't be edited as one still image. */
    public static boolean isAnimatedSource(String url) {
        if (url == null) return false;
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    public static Intent createPreviewIntent(Context context, String url, boolean canSendEdited) {
        return new Intent(context, ImageEditorActivity.class)
                .putExtra(EXTRA_SOURCE, url)
                .putExtra(EXTRA_CAN_SEND, canSendEdited);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) quarterTurns = savedInstanceState.getInt("quarter_turns");
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        actions.addView(button(R.string.image_editor_rotate, v -> {
            quarterTurns = (quarterTurns + 1) % 4;
            show();
        }));
        actions.addView(button(R.string.preview_save_to_phone, v -> finishWith(ACTION_SAVE)));
        if (getIntent().getBooleanExtra(EXTRA_CAN_SEND, false)) {
            actions.addView(button(R.string.image_editor_send, v -> finishWith(ACTION_SEND)));
        }
        root.addView(actions, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        Glide.with(this).asBitmap().load(getIntent().getStringExtra(EXTRA_SOURCE)).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                source = resource;
                show();
            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                AppNotice.makeText(ImageEditorActivity.this, "图片加载失败", 0).show();
            }

            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
                source = null;
                image.setImageDrawable(null);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("quarter_turns", quarterTurns);
        super.onSaveInstanceState(outState);
    }

    private Button button(int label, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(click);
        return button;
    }

    private Bitmap edited() {
        if (source == null) return null;
        if (quarterTurns == 0) return source;
        Matrix matrix = new Matrix();
        matrix.postRotate(90f * quarterTurns);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void show() {
        image.setImageBitmap(edited());
    }

    /** Writes the edited image as a PNG under the cache and returns it; nothing while it loads. */
    private void finishWith(int action) {
        Bitmap bitmap = edited();
        if (bitmap == null) return;
        File dir = new File(getCacheDir(), "image_editor");
        File output = new File(dir, "edited_" + System.currentTimeMillis() + ".png");
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            try (FileOutputStream out = new FileOutputStream(output)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("not encoded");
            }
        } catch (IOException e) {
            AppNotice.makeText(this, getString(io.openim.android.ouicore.R.string.save_failure), 0).show();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_PATH, output.getAbsolutePath())
                .putExtra(EXTRA_RESULT_ACTION, action));
        finish();
    }
}
