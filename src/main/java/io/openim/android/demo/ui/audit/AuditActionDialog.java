package io.openim.android.demo.ui.audit;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.Button;

/** A confirmation before an audit action; a destructive action's button is red. */
final class AuditActionDialog {
    private AuditActionDialog() {
    }

    static void show(Context context, String title, String message, String confirmText,
                     boolean destructive, Runnable onConfirm) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton("取消", null)
                .setPositiveButton(confirmText, (d, which) -> onConfirm.run())
                .show();
        Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (destructive && confirm != null) confirm.setTextColor(Color.parseColor("#FFE53935"));
    }
}
