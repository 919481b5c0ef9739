package io.openim.android.ouiconversation.widget;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/** A title, a hint and up to two actions, for what can be done with a previewed image. */
public final class ImageActionDialog {
    private ImageActionDialog() {
    }

    public static AlertDialog show(Activity activity, @StringRes int title, @StringRes int hint,
                                   @StringRes int firstLabel, Runnable firstAction,
                                   @Nullable Integer secondLabel, @Nullable Runnable secondAction) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(hint)
                .setPositiveButton(firstLabel, (dialog, which) -> firstAction.run())
                .setNegativeButton(android.R.string.cancel, null);
        if (secondLabel != null && secondAction != null) {
            builder.setNeutralButton(secondLabel, (dialog, which) -> secondAction.run());
        }
        return builder.show();
    }
}
