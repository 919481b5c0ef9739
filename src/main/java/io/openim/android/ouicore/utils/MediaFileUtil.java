package io.openim.android.ouicore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import io.openim.android.ouicore.base.BaseApp;

/** Preparing local media files for sending. */
public final class MediaFileUtil {
    private static final int MAX_IMAGE_SIDE = 2560;

    /**
     * A JPEG copy of the image, upright (EXIF rotation applied) and at most 2560 px on its longer
     * side; "" when the file can't be decoded or written.
     */
    public static String prepareImageForSend(String source) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return "";
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (options.inSampleSize * 2) >= MAX_IMAGE_SIDE) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(source, options);
        if (bitmap == null) return "";
        try {
            int degrees = new ExifInterface(source).getRotationDegrees();
            float scale = Math.min(1f, MAX_IMAGE_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
            if (degrees != 0 || scale < 1f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            return write(bitmap, 85);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /** A JPEG frame of the video, at most {@code maxSide} px on its longer side; null on failure. */
    public static String createVideoThumbnail(String path, int maxSide) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            Bitmap frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;
            float scale = Math.min(1f, maxSide / (float) Math.max(frame.getWidth(), frame.getHeight()));
            if (scale < 1f) {
                frame = Bitmap.createScaledBitmap(frame, Math.max(1, Math.round(frame.getWidth() * scale)),
                        Math.max(1, Math.round(frame.getHeight() * scale)), true);
            }
            String written = write(frame, 80);
            return written.isEmpty() ? null : written;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /** The media's duration in milliseconds, 0 when unknown. */
    public static long getDuration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return value == null ? 0 : Long.parseLong(value);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    private static String write(Bitmap bitmap, int quality) {
        File directory = new File(BaseApp.inst().getCacheDir(), "media");
        if (!directory.isDirectory() && !directory.mkdirs()) return "";
        File file = new File(directory, UUID.randomUUID() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out) ? file.getAbsolutePath() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private MediaFileUtil() {}
}
