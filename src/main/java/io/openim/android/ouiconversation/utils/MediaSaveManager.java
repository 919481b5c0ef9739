package io.openim.android.ouiconversation.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import io.openim.android.ouicore.net.AppDns;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Saves an image or video to the phone's shared Pictures or Movies folder (an app-named folder
 * in it), from a local file or a remote URL, reporting progress in percent and then the place
 * it was saved to.
 */
public final class MediaSaveManager {
    public enum Type { IMAGE, VIDEO }

    public static final class Result {
        /** Shown to the user, e.g. "Pictures/Rallevik". */
        public final String directory;
        public final Uri uri;

        Result(String directory, Uri uri) {
            this.directory = directory;
            this.uri = uri;
        }
    }

    public static final class Event {
        public final int progress;
        public final Result result;

        private Event(int progress, Result result) {
            this.progress = progress;
            this.result = result;
        }

        public boolean isComplete() {
            return result != null;
        }
    }

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().dns(AppDns.INSTANCE)
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private MediaSaveManager() {
    }

    /**
     * One of localPath or remoteUrl names the source; fileName and mimeType may be null, and are
     * then taken from the source.
     */
    public static Observable<Event> save(Context context, Type type, String localPath, String remoteUrl,
                                         String fileName, String mimeType) {
        Context app = context.getApplicationContext();
        return Observable.<Event>create(emitter -> {
            boolean local = !TextUtils.isEmpty(localPath);
            if (!local && TextUtils.isEmpty(remoteUrl)) throw new IOException("no media source");
            Response response = null;
            try {
                InputStream input;
                long length;
                String contentType = null;
                if (local) {
                    File file = new File(localPath.startsWith("file://") ? Uri.parse(localPath).getPath() : localPath);
                    input = new FileInputStream(file);
                    length = file.length();
                } else {
                    response = CLIENT.newCall(new Request.Builder().url(remoteUrl).build()).execute();
                    ResponseBody body = response.body();
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    input = body.byteStream();
                    length = body.contentLength();
                    if (body.contentType() != null) contentType = body.contentType().type() + "/" + body.contentType().subtype();
                }
                String name = TextUtils.isEmpty(fileName) ? fileName(local ? localPath : remoteUrl, type) : fileName;
                String mime = !TextUtils.isEmpty(mimeType) ? mimeType : mime(name, contentType, type);
                try (InputStream source = input) {
                    emitter.onNext(new Event(0, null));
                    Result result = write(app, type, name, mime, source, length, emitter);
                    emitter.onNext(new Event(100, result));
                    emitter.onComplete();
                }
            } finally {
                if (response != null) response.close();
            }
        });
    }

    private static Result write(Context context, Type type, String name, String mime, InputStream input,
                                long length, ObservableEmitter<Event> emitter) throws IOException {
        String folder = type == Type.VIDEO ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        String directory = folder + "/" + appFolder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = context.getContentResolver();
            Uri collection = type == Type.VIDEO
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri uri = resolver.insert(collection, values);
            if (uri == null) throw new IOException("media store refused " + name);
            try (OutputStream output = resolver.openOutputStream(uri)) {
                if (output == null) throw new IOException("no stream for " + uri);
                copy(input, output, length, emitter);
            } catch (IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
            return new Result(directory, uri);
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(folder), appFolder(context));
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File file = new File(dir, name);
        try (OutputStream output = new FileOutputStream(file)) {
            copy(input, output, length, emitter);
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{mime}, null);
        return new Result(directory, Uri.fromFile(file));
    }

    private static void copy(InputStream input, OutputStream output, long length,
                             ObservableEmitter<Event> emitter) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long copied = 0;
        int reported = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (emitter.isDisposed()) throw new IOException("cancelled");
            output.write(buffer, 0, read);
            copied += read;
            // Progress is known only with a length; it stays below 100 until the result.
            if (length > 0) {
                int percent = (int) Math.min(99, copied * 100 / length);
                if (percent > reported) {
                    reported = percent;
                    emitter.onNext(new Event(percent, null));
                }
            }
        }
    }

    private static String appFolder(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        String folder = label == null ? "" : label.toString().replaceAll("[\\\\/:*?\"<>|]", "").trim();
        return folder.isEmpty() ? context.getPackageName() : folder;
    }

    /** The source's last path segment, or a time-stamped name with the type's extension. */
    static String fileName(String source, Type type) {
        String path = Uri.parse(source).getLastPathSegment();
        if (!TextUtils.isEmpty(path) && path.contains(".")) return path.replaceAll("[\\\\/:*?\"<>|]", "_");
        return (type == Type.VIDEO ? "VID_" : "IMG_") + System.currentTimeMillis()
                + (type == Type.VIDEO ? ".mp4" : ".jpg");
    }

    private static String mime(String name, String contentType, Type type) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(name);
        String byName = TextUtils.isEmpty(extension) ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        if (!TextUtils.isEmpty(byName)) return byName;
        if (!TextUtils.isEmpty(contentType) && !contentType.startsWith("application/")) return contentType;
        return type == Type.VIDEO ? "video/mp4" : "image/jpeg";
    }
}
