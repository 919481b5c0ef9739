/*
 * Checks a local video and its generated cover, builds the send metadata, and then uploads the
 * video followed by the cover, reporting through a Callback. prepare rejects bad files by throwing
 * IllegalArgumentException and returns a draft whose ProxySendVideo holds sizes, duration, types
 * and cover dimensions. upload runs uploadPart for the video first; each success stores its URL on
 * that shared object, and the cover success calls ready. The BooleanSupplier is checked before
 * each part and again on progress and success, so a draft whose state has changed stops with an
 * error. A part that already has a URL is skipped, so calling upload again after a failure resumes
 * where it stopped.
 */
package io.openim.android.demo.ui.audit;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;

import io.openim.android.ouicore.repository.MessageAuditRepository;
import io.openim.android.ouicore.utils.MediaFileUtil;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnFileUploadProgressListener;
import io.openim.android.sdk.models.PutArgs;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.function.BooleanSupplier;

final class AuditProxyVideoDraft {
    interface Callback {
        /**
         * The snapshot flag tells which part is reporting: false for the video, true for the
         * cover; percent is passed on from the uploader unchanged.
         */
        void progress(boolean snapshot, long percent);
        void ready(MessageAuditRepository.ProxySendVideo video);
        void error(String message);
    }

    interface Uploader {
        /**
         * The private constructor supplies the default implementation, which calls OpenIMClient
         * uploadFile with PutArgs built from the path.
         */
        void upload(String path, OnFileUploadProgressListener listener);
    }

    final String path, coverPath;
    final MessageAuditRepository.ProxySendVideo video;
    private final Uploader uploader;
    /**
     * Listener results are posted to the main looper, so progress, error and ready from the
     * uploader arrive on the main thread whatever thread the uploader reports on.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AuditProxyVideoDraft(String path, String coverPath, MessageAuditRepository.ProxySendVideo video) {
        this(path, coverPath, video, (item, listener) -> OpenIMClient.getInstance().uploadFile(listener, null, new PutArgs(item)));
    }

    AuditProxyVideoDraft(String path, String coverPath, MessageAuditRepository.ProxySendVideo video, Uploader uploader) {
        this.path = path; this.coverPath = coverPath; this.video = video; this.uploader = uploader;
    }

    static AuditProxyVideoDraft prepare(String path, String mime) {
        File file = new File(path);
        // The limit is computed in long arithmetic: 500 × 1024 × 1024 = 524,288,000 bytes.
        if (!file.isFile() || file.length() <= 0 || file.length() > 500L * 1024L * 1024L) {
            throw new IllegalArgumentException("视频无效或超过 500MB");
        }
        long duration = MediaFileUtil.getDuration(path);
        // The duration is taken as milliseconds, so the cap is 86,400,000, which is 24 hours.
        if (duration <= 0 || duration > 24L * 60L * 60L * 1000L) {
            throw new IllegalArgumentException("无法读取视频时长");
        }
        String cover = MediaFileUtil.createVideoThumbnail(path, 720);
        if (cover == null || cover.isEmpty()) throw new IllegalArgumentException("无法生成视频封面");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // In bounds-only mode decodeFile fills outWidth, outHeight and outMimeType without
        // allocating pixels; its return value is not used.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(cover, options);
        File snapshot = new File(cover);
        if (options.outWidth <= 0 || options.outHeight <= 0 || !snapshot.isFile()
            || snapshot.length() <= 0 || snapshot.length() > 50L * 1024L * 1024L) {
            throw new IllegalArgumentException("无法读取视频封面");
        }
        MessageAuditRepository.ProxySendVideo send = new MessageAuditRepository.ProxySendVideo();
        send.size = file.length();
        // Rounds up to whole seconds with a minimum of 1: 1500 ms gives (1500 + 999) / 1000 = 2,
        // and 1000 ms gives 1.
        send.duration = Math.max(1, (duration + 999) / 1000);
        // A null type defaults to video/mp4; lowercasing with Locale.ROOT lets "VIDEO/MP4" pass
        // the prefix check on any device locale.
        send.mediaType = mime == null ? "video/mp4" : mime.toLowerCase(Locale.ROOT);
        if (!send.mediaType.startsWith("video/")) throw new IllegalArgumentException("请选择视频文件");
        send.snapshot.size = snapshot.length();
        send.snapshot.width = options.outWidth;
        send.snapshot.height = options.outHeight;
        send.snapshot.mediaType = options.outMimeType == null ? "image/jpeg" : options.outMimeType;
        return new AuditProxyVideoDraft(path, cover, send);
    }

    void upload(BooleanSupplier current, Callback callback) {
        uploadPart(false, current, callback);
    }

    private void uploadPart(boolean snapshot, BooleanSupplier current, Callback callback) {
        // This error is delivered synchronously on the caller's thread, unlike the listener
        // results, which are posted.
        if (!current.getAsBoolean()) { callback.error("处理状态已变化，请重试原发送"); return; }
        String existing = snapshot ? video.snapshot.url : video.url;
        if (existing != null && !existing.isEmpty()) {
            // A video that already has a URL goes straight to the cover, and a cover that already
            // has one reports ready.
            if (snapshot) callback.ready(video); else uploadPart(true, current, callback);
            return;
        }
        try {
            uploader.upload(snapshot ? coverPath : path, new OnFileUploadProgressListener() {
                @Override public void onProgress(long value) { main.post(() -> {
                    // Progress is dropped silently once the state check fails.
                    if (current.getAsBoolean()) callback.progress(snapshot, value);
                }); }
                @Override public void onError(int code, String message) { main.post(() ->
                    callback.error(snapshot ? "视频封面上传失败，请重试" : "视频上传失败，请重试")); }
                @Override public void onSuccess(String data) { main.post(() -> {
                    // Checked again because the state can change while the upload is running.
                    if (!current.getAsBoolean()) { callback.error("处理状态已变化，请重试原发送"); return; }
                    String url;
                    // The result must be a JSON object with a "url" field; a parse failure, or a
                    // missing field that yields null, is reported as invalid.
                    try { url = JSON.parseObject(data).getString("url"); }
                    catch (RuntimeException ignored) { callback.error("视频上传结果无效，请重试"); return; }
                    if (!validUploadURL(url)) { callback.error("视频上传结果无效，请重试"); return; }
                    if (snapshot) { video.snapshot.url = url; callback.ready(video); }
                    else {
                        // Stored before the cover upload starts, so a retry after a cover failure
                        // does not upload the video again.
                        video.url = url;
                        uploadPart(true, current, callback);
                    }
                }); }
            });
        } catch (RuntimeException e) { callback.error("视频上传失败，请重试"); }
    }

    static boolean validUploadURL(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            return ("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null;
        } catch (URISyntaxException ignored) { return false; }
    }
}
