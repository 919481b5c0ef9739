/*
 * Receives the result of uploading a replacement image for an audit message edit and reports it
 * back to AuditMessageEditController on the UI thread. On success it builds an image JSON object
 * from the URL in the response, the decoded bitmap bounds and the file size. It validates that
 * object through AuditMessageEdit.submission in "validate-only" mode and only then stores it on
 * the controller. Callbacks that arrive after the controller is no longer alive are dropped, and
 * progress updates are ignored.
 */
package io.openim.android.demo.ui.audit;

import android.graphics.BitmapFactory;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.repository.AuditMessageEdit;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;

import java.io.File;

class AuditMessageEditUploadListener implements OnFileUploadProgressListener {
    /**
     * Read for outWidth, outHeight and outMimeType, so it must already hold the decoded bounds of
     * the chosen image.
     */
    final BitmapFactory.Options info;
    final File file;
    final AuditMessageEditController controller;

    AuditMessageEditUploadListener(AuditMessageEditController controller, BitmapFactory.Options info, File file) {
        this.controller = controller;
        this.info = info;
        this.file = file;
    }

    @Override
    public void onProgress(long progress) {
    }

    @Override
    public void onError(int code, String message) {
        controller.activity.runOnUiThread(() -> {
            if (controller.alive()) {
                controller.busy(false, "上传失败，请重新选择图片");
            }
        });
    }

    @Override
    public void onSuccess(String data) {
        controller.activity.runOnUiThread(() -> {
            // Unlike onError, a successful upload also requires the dialog to be open.
            if (!controller.alive() || controller.dialog == null) {
                return;
            }
            try {
                JSONObject image = new JSONObject();
                image.put("url", JSON.parseObject(data).getString("url"));
                image.put("width", info.outWidth);
                image.put("height", info.outHeight);
                image.put("size", file.length());
                image.put("mediaType", info.outMimeType);
                // Validation runs before the assignment. If the image is rejected, or the response
                // cannot be parsed, a RuntimeException goes to the catch and controller.image
                // stays unchanged.
                AuditMessageEdit.submission(controller.target, controller.snapshot, "validate-only", null, image);
                controller.image = image;
                controller.busy(false, "已选择新图片，点击保存修改");
            } catch (RuntimeException e) {
                controller.busy(false, "图片格式或上传地址不支持");
            }
        });
    }
}
