package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * A disk cache (256 MB, least recently used out first) shared by the video pages: played bytes
 * are kept, the start of a video can be fetched ahead, and a broken entry is dropped on retry.
 */
public final class VideoStreamCache {
    private static final long MAX_BYTES = 256L * 1024 * 1024;
    /** The part fetched ahead of playback. */
    private static final long PREFETCH_BYTES = 1024L * 1024;
    private static SimpleCache cache;
    private static final ExecutorService PREFETCH = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "video-prefetch");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Future<?>> PREFETCHES = new ConcurrentHashMap<>();

    private VideoStreamCache() {
    }

    private static synchronized SimpleCache cache(Context context) {
        if (cache == null) {
            Context app = context.getApplicationContext();
            cache = new SimpleCache(new File(app.getCacheDir(), "video_stream"),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES), new StandaloneDatabaseProvider(app));
        }
        return cache;
    }

    public static DataSource.Factory playbackDataSourceFactory(Context context) {
        Context app = context.getApplicationContext();
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000);
        return new CacheDataSource.Factory()
                .setCache(cache(app))
                .setUpstreamDataSourceFactory(new DefaultDataSource.Factory(app, http))
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /** The item of a URL, cached under the URL. */
    public static MediaItem mediaItem(String url) {
        String value = url == null ? "" : url;
        return new MediaItem.Builder().setUri(Uri.parse(value)).setCustomCacheKey(value).build();
    }

    /** Fetches the start of the video into the cache in the background, once at a time per URL. */
    public static void prefetch(Context context, String url) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
        DataSource.Factory factory = playbackDataSourceFactory(context);
        PREFETCHES.computeIfAbsent(url, key -> PREFETCH.submit(() -> {
            try {
                DataSpec spec = new DataSpec.Builder().setUri(Uri.parse(url)).setKey(url)
                        .setLength(PREFETCH_BYTES).build();
                new CacheWriter((CacheDataSource) factory.createDataSource(), spec, null, null).cache();
            } catch (Exception ignored) {
                // Playback fetches what prefetching could not.
            } finally {
                PREFETCHES.remove(url);
            }
        }));
    }

    /** Drops what is cached for the URL so that playing it again fetches it afresh. */
    public static void retry(Context context, String url) {
        if (url == null) return;
        Future<?> running = PREFETCHES.remove(url);
        if (running != null) running.cancel(true);
        PREFETCH.execute(() -> cache(context).removeResource(url));
    }
}
