package io.openim.android.demo.ui.audit;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.AuditMessageEdit;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.MessageAuditRepository;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.models.PutArgs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The edit dialog of one text or picture message. The edit is bound to the message as the dialog
 * opened it; a replacement picture is uploaded first and checked before it can be saved.
 */
final class AuditMessageEditController {
    final AppCompatActivity activity;
    Dialog dialog;
    CustomerServiceRepository.AuditMessage target;
    AuditMessageEdit.Snapshot snapshot;
    /** The uploaded replacement picture, once it passed the check. */
    JSONObject image;
    private final Supplier<Boolean> allowed;
    private final Consumer<CustomerServiceRepository.AuditMessage> edited;
    private final Runnable pickImage;
    private boolean busy;

    AuditMessageEditController(AppCompatActivity activity, Supplier<Boolean> allowed,
                               Consumer<CustomerServiceRepository.AuditMessage> edited, Runnable pickImage) {
        this.activity = activity;
        this.allowed = allowed;
        this.edited = edited;
        this.pickImage = pickImage;
    }

    /** Whether results may still touch the dialog: the page lives and the reviewer may still edit. */
    boolean alive() {
        return !activity.isFinishing() && !activity.isDestroyed() && allowed.get();
    }

    void open(CustomerServiceRepository.AuditMessage message) {
        if (!alive() || !AuditMessageEdit.editable(message)) return;
        if (dialog != null) dialog.dismiss();
        target = message;
        snapshot = new AuditMessageEdit.Snapshot(message);
        image = null;
        busy = false;
        dialog = new Dialog(activity);
        View content = activity.getLayoutInflater().inflate(R.layout.dialog_audit_message_edit, null);
        dialog.setContentView(content);
        EditText input = content.findViewById(R.id.auditEditInput);
        boolean text = message.contentType == 101;
        input.setVisibility(text ? View.VISIBLE : View.GONE);
        input.setText(snapshot.text);
        content.findViewById(R.id.auditEditPickImage).setVisibility(text ? View.GONE : View.VISIBLE);
        content.findViewById(R.id.auditEditPickImage).setOnClickListener(v -> {
            if (!busy) pickImage.run();
        });
        content.findViewById(R.id.auditEditCancel).setOnClickListener(v -> dialog.dismiss());
        content.findViewById(R.id.auditEditSave).setOnClickListener(v -> save(input.getText().toString()));
        dialog.setOnDismissListener(d -> {
            if (dialog == d) dialog = null;
        });
        dialog.show();
    }

    void busy(boolean value, String status) {
        busy = value;
        if (dialog == null) return;
        ((TextView) dialog.findViewById(R.id.auditEditStatus)).setText(status == null ? "" : status);
        dialog.findViewById(R.id.auditEditSave).setEnabled(!value);
    }

    /** A picture chosen for a picture edit: copied, measured, then uploaded. */
    void imagePicked(Uri uri) {
        if (uri == null || dialog == null || !alive() || busy) return;
        File file = new File(activity.getCacheDir(), "audit-edit-" + System.nanoTime());
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new java.io.IOException("no stream");
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) out.write(buffer, 0, read);
        } catch (Exception e) {
            busy(false, "无法读取图片");
            return;
        }
        BitmapFactory.Options info = new BitmapFactory.Options();
        info.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), info);
        if (info.outWidth <= 0 || info.outHeight <= 0) {
            busy(false, "图片格式或上传地址不支持");
            return;
        }
        busy(true, "正在上传图片…");
        OpenIMClient.getInstance().uploadFile(new AuditMessageEditUploadListener(this, info, file), null,
                new PutArgs(file.getPath()));
    }

    private void save(String text) {
        if (busy || !alive()) return;
        JSONObject body;
        try {
            body = AuditMessageEdit.submission(target, snapshot, "submit",
                    target.contentType == 101 ? text : null, image);
        } catch (RuntimeException e) {
            busy(false, e.getMessage());
            return;
        }
        busy(true, "正在保存…");
        CustomerServiceRepository.AuditMessage editing = target;
        MessageAuditRepository.editMessage(body, new MessageAuditRepository.Callback<CustomerServiceRepository.AuditMessage>() {
            @Override
            public void onSuccess(CustomerServiceRepository.AuditMessage data) {
                if (!alive() || target != editing) return;
                busy(false, "");
                if (dialog != null) dialog.dismiss();
                edited.accept(data);
            }

            @Override
            public void onError(int code, String message) {
                if (!alive() || target != editing) return;
                busy(false, message);
            }
        });
    }
}
