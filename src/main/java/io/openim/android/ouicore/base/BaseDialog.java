package io.openim.android.ouicore.base;

import android.app.Dialog;
import android.content.Context;

import androidx.annotation.NonNull;

/** The app's dialogs: without a title bar. */
public class BaseDialog extends Dialog {
    public BaseDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
    }
}
