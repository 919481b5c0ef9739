/*
 * Inspects a selected video on a background thread and then either returns its original path or
 * recompresses it to H.264 video and AAC audio at a capped height and bitrate with Media3
 * Transformer. Inspection runs on a single-thread executor, while the Transformer is built,
 * started, polled and finished on the main looper. Every onReady or onFailure goes through
 * postResult, so the listener hears at most one of them, on the main thread, and none after
 * cancel. A failed compression, or output that is not at least 4% smaller than the source, falls
 * back to sending the original file. Compressed files go into a "video-send" cache directory, and
 * files there older than three days are removed each time a readable video is inspected.
 */
package io.openim.android.ouiconversation.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import io.openim.android.ouicore.utils.GetFilePathFromUri;

import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decides whether a selected video needs H.264 recompression before upload.
 */
public final class VideoSendPreprocessor {
    public interface Listener {
        /** Called with the path to send and whether it is the compressed output. */
        void onReady(String path, boolean compressed);

        /** Called once if the source file is unreadable or inspection fails. */
        void onFailure();

        /** Called when transcoding starts. */
        default void onCompressionStarted() {
        }

        /** Percentage of the compression, not the overall upload. */
        default void onCompressionProgress(int percent) {
        }
    }

    /**
     * Handle returned by prepare and shared by the caller, the inspector thread and the main
     * thread; input is set on the inspector thread, and output and transformer are set on the main
     * thread.
     */
    public static final class Request {
        /**
         * Volatile because cancel may set it on one thread while the inspector and main threads
         * read it.
         */
        private volatile boolean cancelled;
        private Transformer transformer;
        private File input;
        private File output;
        /**
         * Flipped once by postResult, so only the first result reaches the listener.
         */
        private final AtomicBoolean completed = new AtomicBoolean();

        /** Stops a pending send and removes any partial output. */
        public void cancel() {
            cancelled = true;
            MAIN.post(() -> {
                if (transformer != null) {
                    try {
                        transformer.cancel();
                    } catch (RuntimeException ignored) {
                    }
                    transformer = null;
                }
                deleteQuietly(output);
            });
        }
    }

    private static final class VideoInfo {
        int width;
        int height;
        long durationMs;
    }

    /**
     * Bitrate requested from the encoder, 2.8 Mbit/s.
     */
    private static final int TARGET_VIDEO_BITRATE = 2_800_000;
    /**
     * 24 MiB (25,165,824 bytes); smaller files are always sent as they are.
     */
    private static final long MIN_COMPRESS_BYTES = 24L * 1024L * 1024L;
    /**
     * Estimated source bitrate above which a file large enough to qualify is compressed.
     */
    private static final int MIN_SOURCE_BITRATE = 3_300_000;
    private static final int LANDSCAPE_TARGET_HEIGHT = 720;
    /**
     * Cap on portrait output height, and also the longest-side limit in shouldCompress.
     */
    private static final int PORTRAIT_TARGET_HEIGHT = 1280;
    /**
     * Three days in milliseconds (259,200,000).
     */
    private static final long MAX_CACHE_AGE_MS = 3L * 24L * 60L * 60L * 1000L;
    /**
     * One thread, so inspections run one at a time in submission order; fallbackToInput also uses
     * it for its file check.
     */
    private static final ExecutorService INSPECTOR =
            Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private VideoSendPreprocessor() {
    }

    /**
     * Returns at once, so the request can be cancelled before inspection starts. Only the
     * application context is captured by the background task. Any runtime error or out-of-memory
     * error during inspection reports failure.
     */
    public static Request prepare(Context context, String videoPath, Listener listener) {
        Request request = new Request();
        Context safeContext = context.getApplicationContext();
        INSPECTOR.execute(() -> {
            try {
                inspectAndPrepare(safeContext, videoPath, listener, request);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                postResult(request, listener, null, false);
            }
        });
        return request;
    }

    private static void inspectAndPrepare(Context context, String videoPath,
                                          Listener listener, Request request) {
        File input = new File(videoPath);
        // Stored before the cancel check so fallbackToInput can re-check and resend this file
        // later.
        request.input = input;
        if (request.cancelled) return;
        if (!GetFilePathFromUri.isReadableNonEmptyFile(input)) {
            postResult(request, listener, null, false);
            return;
        }
        pruneOldOutputs(context);

        // If metadata cannot be read, every field stays 0, and the zero duration makes
        // shouldCompress return false.
        VideoInfo info = readVideoInfo(videoPath);
        if (!shouldCompress(input, info)) {
            postReady(request, listener, videoPath, false);
            return;
        }

        // Compression is set up on the main thread; an exception thrown during setup falls back to
        // the original file.
        MAIN.post(() -> {
            try {
                startCompression(context, input, info, listener, request);
            } catch (RuntimeException | OutOfMemoryError ignored) {
                fallbackToInput(request, listener);
            }
        });
    }

    /**
     * Multiplying bytes by 8,000 and dividing by milliseconds gives bits per second. For example,
     * a 31,457,280-byte clip lasting 60,000 ms estimates to 4,194,304 bit/s, which exceeds
     * 3,300,000, so it is compressed. A 1920x1080 clip over 24 MiB is compressed whatever its
     * bitrate, because its longest side exceeds 1280.
     */
    private static boolean shouldCompress(File input, VideoInfo info) {
        if (input.length() < MIN_COMPRESS_BYTES || info.durationMs <= 0L) return false;
        long estimatedBitrate = input.length() * 8_000L / info.durationMs;
        return estimatedBitrate > MIN_SOURCE_BITRATE
                || Math.max(info.width, info.height) > PORTRAIT_TARGET_HEIGHT;
    }

    private static void startCompression(Context context, File input, VideoInfo info,
                                         Listener listener, Request request) {
        // Checked again because cancel may arrive between inspection and this posted task.
        if (request.cancelled) return;
        File directory = new File(context.getCacheDir(), "video-send");
        if (!directory.exists() && !directory.mkdirs()) {
            fallbackToInput(request, listener);
            return;
        }
        // A random name keeps repeated sends from overwriting each other's output.
        File output = new File(directory, UUID.randomUUID() + ".mp4");
        request.output = output;
        // Width and height already reflect rotation. A landscape or square source is capped at 720
        // high and a portrait one at 1280; for example, 1920x1080 gives 720, 1080x1920 gives 1280,
        // and 640x360 keeps 360. Math.max keeps the height at least 2 when the height read was 0.
        int targetHeight;
        if (info.width >= info.height) {
            targetHeight = Math.min(Math.max(2, info.height), LANDSCAPE_TARGET_HEIGHT);
        } else {
            targetHeight = Math.min(Math.max(2, info.height), PORTRAIT_TARGET_HEIGHT);
        }
        // Forces an even height; for example, 479 becomes 478.
        targetHeight = targetHeight - targetHeight % 2;
        EditedMediaItem item = new EditedMediaItem.Builder(
                MediaItem.fromUri(Uri.fromFile(input)))
                .setEffects(new Effects(Collections.emptyList(),
                        Collections.singletonList(Presentation.createForHeight(targetHeight))))
                .build();
        VideoEncoderSettings settings = new VideoEncoderSettings.Builder()
                .setBitrate(TARGET_VIDEO_BITRATE)
                .build();
        Transformer compressed = new Transformer.Builder(context)
                .setVideoMimeType(androidx.media3.common.MimeTypes.VIDEO_H264)
                .setAudioMimeType(androidx.media3.common.MimeTypes.AUDIO_AAC)
                .setEncoderFactory(new DefaultEncoderFactory.Builder(context)
                        .setEnableFallback(true)
                        .setRequestedVideoEncoderSettings(settings)
                        .build())
                .addListener(new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition composition,
                                            ExportResult exportResult) {
                        // A null transformer means cancel or fallbackToInput already dealt with
                        // this run, so late callbacks are ignored.
                        if (request.transformer == null) return;
                        request.transformer = null;
                        if (request.cancelled) {
                            deleteQuietly(output);
                            return;
                        }
                        // Sent directly rather than through postResult; the poll never reports
                        // more than 99.
                        listener.onCompressionProgress(100);
                        // The output is kept only if it is non-empty and below 96% of the source;
                        // for a 30,000,000-byte input it must be under 28,800,000 bytes.
                        if (!output.isFile() || output.length() <= 0L
                                || output.length() >= input.length() * 0.96) {
                            deleteQuietly(output);
                            fallbackToInput(request, listener);
                            return;
                        }
                        postReady(request, listener, output.getAbsolutePath(), true);
                    }

                    @Override
                    public void onError(Composition composition, ExportResult exportResult,
                                        ExportException exportException) {
                        if (request.transformer == null) return;
                        request.transformer = null;
                        fallbackToInput(request, listener);
                    }
                }).build();
        // Must be set before start, because the callbacks and the poll only act while
        // request.transformer is this instance.
        request.transformer = compressed;
        listener.onCompressionStarted();
        compressed.start(item, output.getAbsolutePath());
        pollProgress(compressed, request, listener);
    }

    /**
     * Reschedules itself every 500 ms on the main looper until the request is cancelled or its
     * transformer is cleared or replaced. It abandons compression early once the partial output
     * reaches 96% of the input's size. Progress is clamped to 0–99, so 100 comes only from
     * onCompleted.
     */
    private static void pollProgress(Transformer compressed, Request request, Listener listener) {
        ProgressHolder holder = new ProgressHolder();
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                if (request.cancelled || request.transformer != compressed) return;
                if (request.output != null && request.input != null
                        && request.output.length() >= request.input.length() * 0.96) {
                    fallbackToInput(request, listener);
                    return;
                }
                int state;
                try {
                    state = compressed.getProgress(holder);
                } catch (RuntimeException ignored) {
                    fallbackToInput(request, listener);
                    return;
                }
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    listener.onCompressionProgress(
                            Math.max(0, Math.min(99, holder.progress)));
                }
                MAIN.postDelayed(this, 500L);
            }
        };
        MAIN.post(poll);
    }

    private static VideoInfo readVideoInfo(String videoPath) {
        VideoInfo info = new VideoInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If this or any extraction throws, the remaining fields keep 0 and the retriever is
            // still released.
            retriever.setDataSource(videoPath);
            info.width = parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.durationMs = parseLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            int rotation = parseInt(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Swapping makes width and height describe the displayed orientation, which decides
            // the portrait or landscape cap.
            if (rotation == 90 || rotation == 270) {
                int width = info.width;
                info.width = info.height;
                info.height = width;
            }
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return info;
    }

    /**
     * Null, non-numeric and negative values all become 0; parseLong follows the same rule.
     */
    private static int parseInt(String value) {
        if (value == null) return 0;
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        if (value == null) return 0L;
        try {
            return Math.max(0L, Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    private static void postReady(Request request, Listener listener,
                                  String path, boolean compressed) {
        postResult(request, listener, path, compressed);
    }

    /**
     * Cancels any running Transformer and deletes partial output, then checks on the inspector
     * thread that the input is still readable; if so it reports the original path uncompressed,
     * otherwise it reports failure.
     */
    private static void fallbackToInput(Request request, Listener listener) {
        Transformer current = request.transformer;
        request.transformer = null;
        if (current != null) {
            try {
                current.cancel();
            } catch (RuntimeException ignored) {
            }
        }
        deleteQuietly(request.output);
        INSPECTOR.execute(() -> postResult(request, listener,
                GetFilePathFromUri.isReadableNonEmptyFile(request.input)
                        ? request.input.getAbsolutePath() : null, false));
    }

    /**
     * Runs on the main looper and drops the result if the request was cancelled or already
     * completed.
     */
    private static void postResult(Request request, Listener listener, String path,
                                   boolean compressed) {
        MAIN.post(() -> {
            if (request.cancelled || !request.completed.compareAndSet(false, true)) return;
            if (path == null) listener.onFailure();
            else listener.onReady(path, compressed);
        });
    }

    private static void pruneOldOutputs(Context context) {
        File[] outputs = new File(context.getCacheDir(), "video-send").listFiles();
        // listFiles returns null when the directory does not exist yet.
        if (outputs == null) return;
        long cutoff = System.currentTimeMillis() - MAX_CACHE_AGE_MS;
        for (File output : outputs) {
            if (output.isFile() && output.lastModified() < cutoff) deleteQuietly(output);
        }
    }

    private static void deleteQuietly(File file) {
        // Only regular files are deleted, and a failed delete is ignored.
        if (file != null && file.isFile()) file.delete();
    }
}
