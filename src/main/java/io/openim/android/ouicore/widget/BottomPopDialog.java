/*
 * Bottom-anchored dialog that fills the screen width, wraps its height, uses the dialog animation
 * and has a transparent window background. The photo and album menu binding is always inflated,
 * but a view passed to the constructor replaces it as the content.
 */
package io.openim.android.ouicore.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseDialog;
import io.openim.android.ouicore.databinding.DialogPhotographAlbumBinding;

public class BottomPopDialog extends BaseDialog {
    private DialogPhotographAlbumBinding mainView;
    private View customMainView;

    public BottomPopDialog(@NonNull Context context, View customView) {
        super(context);
        // The custom view must be stored before initView, which checks it to choose the content.
        customMainView = customView;
        initView();
    }

    public BottomPopDialog(@NonNull Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // The binding is inflated even when a custom view is used, so getMainView does not return
        // null after construction.
        mainView = DialogPhotographAlbumBinding.inflate(getLayoutInflater());
        mainView.albumActionCard.setClipToOutline(true);
        mainView.menu3.setClipToOutline(true);
        if (null == customMainView) {
            setContentView(mainView.getRoot());
        } else {
            setContentView(customMainView);
        }
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.dialog_animation;
        getWindow().setAttributes(params);
        // A transparent window background lets the content draw its own background instead of the
        // default dialog frame.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }


    public View getCustomMainView() {
        return customMainView;
    }

    public DialogPhotographAlbumBinding getMainView() {
        return mainView;
    }
}
