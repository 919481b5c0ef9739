package io.openim.android.ouicore.vm;

import android.text.TextUtils;

import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * What the media preview shows: a list of images and videos, the one on screen, and optionally a
 * pager that loads earlier media page by page.
 */
public class PreviewMediaVM {
    public static class MediaData {
        /** Unique within one gallery, e.g. "messageID:index". */
        public final String key;
        public String mediaUrl;
        public String thumbnail;
        public boolean isVideo;
        public long sendTime;
        public CharSequence dateLabel;
        public CharSequence caption;
        /** The chat message it comes from, when there is one. */
        public Message message;

        public MediaData(String key) {
            this.key = key;
        }
    }

    public interface MediaPageCallback {
        void onSuccess(List<MediaData> media, boolean more, long nextTime, String nextID);

        void onError(String message);
    }

    /** Loads the page of media before the cursor. */
    public interface LoadEarlier {
        void load(long cursorTime, String cursorID, MediaPageCallback callback);
    }

    /** Sends an edited image (a local file path) to the conversation it came from. */
    public interface EditedImageSender {
        void send(String path);
    }

    public List<MediaData> mediaDataList = new ArrayList<>();
    public MediaData mediaData;
    public int currentIndex;
    /** Newest first with a thumbnail strip, as a gallery; else in list order with dots. */
    public boolean showThumbnails;
    /** A key to open on once its page has loaded. */
    public String pendingMediaKey;
    public BooleanSupplier accessAllowed;
    public EditedImageSender editedImageSender;
    /** Null once every page has loaded. */
    public LoadEarlier loadEarlier;
    public long cursorTime;
    public String cursorID = "";

    public void preview(List<MediaData> list, int index) {
        mediaDataList = new ArrayList<>(list);
        currentIndex = mediaDataList.isEmpty() ? 0 : Math.max(0, Math.min(index, mediaDataList.size() - 1));
        mediaData = mediaDataList.isEmpty() ? null : mediaDataList.get(currentIndex);
    }

    /**
     * The number shown for an item: in a newest-first gallery the oldest loaded is 1, so item 0
     * of 5 is "5"; otherwise item 0 is "1".
     */
    public int ordinal(int index, int count) {
        return showThumbnails ? count - index : index + 1;
    }

    /**
     * Adds a loaded page at the end (older media), skipping keys already present, and returns what
     * it added. Moves the cursor on; after the last page there is nothing more to load. A pending
     * key found in the list becomes the current item; after the last page it is dropped.
     */
    public List<MediaData> appendGalleryPage(List<MediaData> page, boolean more, long nextTime, String nextID) {
        Set<String> keys = new HashSet<>();
        for (MediaData item : mediaDataList) keys.add(item.key);
        List<MediaData> appended = new ArrayList<>();
        if (page != null) {
            for (MediaData item : page) {
                if (item == null || !keys.add(item.key)) continue;
                mediaDataList.add(item);
                appended.add(item);
            }
        }
        cursorTime = nextTime;
        cursorID = nextID == null ? "" : nextID;
        if (!more) loadEarlier = null;
        if (pendingMediaKey != null) {
            for (int i = 0; i < mediaDataList.size(); i++) {
                if (TextUtils.equals(pendingMediaKey, mediaDataList.get(i).key)) {
                    currentIndex = i;
                    mediaData = mediaDataList.get(i);
                    pendingMediaKey = null;
                    break;
                }
            }
            if (!more) pendingMediaKey = null;
        }
        if (mediaData == null && !mediaDataList.isEmpty()) mediaData = mediaDataList.get(currentIndex);
        return appended;
    }

    /** Whether every item may still be shown: items without a message always may. */
    public static boolean sourcesVisible(List<MediaData> list, Predicate<Message> keep) {
        for (MediaData item : list) {
            if (item.message != null && !keep.test(item.message)) return false;
        }
        return true;
    }
}
