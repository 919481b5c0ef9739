package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** A picked video is sent as it is, compressed first, or refused. */
@RunWith(RobolectricTestRunner.class)
public class VideoSendPreprocessorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the listener heard, in order. */
    private static final class Heard implements VideoSendPreprocessor.Listener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onReady(String path, boolean compressed) {
            events.add("ready " + path + " " + compressed);
        }

        @Override
        public void onFailure() {
            events.add("failure");
        }

        @Override
        public void onCompressionStarted() {
            events.add("started");
        }

        boolean done() {
            return events.stream().anyMatch(event -> event.startsWith("ready") || event.equals("failure"));
        }
    }

    @Test
    public void smallVideoIsSentAsItIs() throws IOException {
        File video = new File(context.getCacheDir(), "small.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[4096]);
        }
        metadata(video, 1920, 1080, 10_000);
        Heard heard = prepare(video);
        assertEquals(List.of("ready " + video.getAbsolutePath() + " false"), heard.events);
    }

    @Test
    public void unreadableVideoIsRefused() {
        Heard heard = prepare(new File(context.getCacheDir(), "missing.mp4"));
        assertEquals(List.of("failure"), heard.events);
    }

    /** 30 MiB over a minute is about 4.2 Mbps: compressed, and on an encoder failure the original goes. */
    @Test
    public void heavyVideoIsCompressedOrItsOriginalSent() throws IOException {
        File video = new File(context.getCacheDir(), "heavy.mp4");
        try (RandomAccessFile file = new RandomAccessFile(video, "rw")) {
            file.setLength(30L * 1024 * 1024);
        }
        metadata(video, 1920, 1080, 60_000);
        Heard heard = prepare(video);
        assertEquals("started", heard.events.get(0));
        assertEquals("ready " + video.getAbsolutePath() + " false", heard.events.get(heard.events.size() - 1));
        File[] outputs = new File(context.getCacheDir(), "video-send").listFiles();
        assertEquals("the partial output is removed", 0, outputs == null ? 0 : outputs.length);
    }

    private static void metadata(File video, int width, int height, long durationMs) {
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
    }

    private Heard prepare(File video) {
        Heard heard = new Heard();
        VideoSendPreprocessor.prepare(context, video.getAbsolutePath(), heard);
        long end = System.currentTimeMillis() + 30_000;
        while (!heard.done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out: " + heard.events, heard.done());
        return heard;
    }
}
