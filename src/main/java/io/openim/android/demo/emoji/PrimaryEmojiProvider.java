/*
 * Supplies a single emoji category of bundled image emojis to the emoji library, built from a
 * fixed list of numbers. Each number becomes an emoji whose text form is a bracketed tag ending in
 * that number, and getDrawable maps it back to a drawable resource named after the zero-padded
 * number. The category builds its list once, and the provider hands out copies of its category
 * array.
 */
package io.openim.android.demo.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.appcompat.content.res.AppCompatResources;

import com.vanniktech.emoji.Emoji;
import com.vanniktech.emoji.EmojiAndroidProvider;
import com.vanniktech.emoji.EmojiCategory;

import io.openim.android.demo.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class PrimaryEmojiProvider implements EmojiAndroidProvider {

    /**
     * The numbers are not contiguous, so only these values get an emoji; each must have a matching
     * drawable or getDrawable returns null for it.
     */
    private static final int[] SOURCE_NUMBERS = new int[]{
            1, 2, 3, 4, 6, 7, 10,
            11, 12, 13, 14, 15, 17, 19,
            20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33,
            34, 35, 36, 37, 38, 39, 40,
            41, 42, 43, 44, 46, 47, 48,
            49, 50, 53, 54, 55, 56, 57,
            58, 59, 61, 63, 64, 65, 66,
            67, 68, 69, 70, 71, 73, 74,
            75, 76, 77, 78, 79, 80, 81,
            82, 83, 84, 86, 87, 88, 89,
            90, 91, 92, 93, 94, 96, 97,
            98, 99, 101, 102, 103, 104, 105, 107
    };

    /**
     * Only one category exists, so every emoji shown by the library comes from this list.
     */
    private final EmojiCategory[] categories = new EmojiCategory[]{
            new RallevikEmojiCategory(),
    };

    @Override
    public EmojiCategory[] getCategories() {
        // A copy is returned so callers cannot replace the shared category entry.
        return categories.clone();
    }

    @Override
    public int getIcon(final EmojiCategory category) {
        // The same icon is returned for any category passed in.
        return R.drawable.wechat_emoji_001;
    }

    /**
     * Nothing is cached, so there is nothing to free.
     */
    @Override
    public void release() {
    }

    private static final class RallevikEmojiCategory implements EmojiCategory {

        private final List<Emoji> emojis;

        /**
         * Builds the emoji list in SOURCE_NUMBERS order and wraps it read-only, so the order shown
         * to users matches the array.
         */
        RallevikEmojiCategory() {
            final List<Emoji> values = new ArrayList<>(SOURCE_NUMBERS.length);
            for (final int number : SOURCE_NUMBERS) {
                values.add(new RallevikEmoji(number));
            }
            this.emojis = Collections.unmodifiableList(values);
        }

        @Override
        public Map<String, String> getCategoryNames() {
            return Collections.singletonMap("zh", "聊往表情");
        }

        @Override
        public List<Emoji> getEmojis() {
            return emojis;
        }
    }

    private static final class RallevikEmoji implements Emoji {

        /**
         * Parcels carry only the number; createFromParcel rebuilds the tag and shortcode through
         * the constructor, so they never have to be written.
         */
        public static final Parcelable.Creator<RallevikEmoji> CREATOR = new Parcelable.Creator<RallevikEmoji>() {
            @Override
            public RallevikEmoji createFromParcel(final Parcel source) {
                return new RallevikEmoji(source.readInt());
            }

            @Override
            public RallevikEmoji[] newArray(final int size) {
                return new RallevikEmoji[size];
            }
        };

        private final int sourceNumber;
        private final String unicode;
        private final List<String> shortcodes;

        RallevikEmoji(final int sourceNumber) {
            this.sourceNumber = sourceNumber;
            // The text inserted into messages is this bracketed tag, for example 12 gives the tag
            // text followed by "12]".
            this.unicode = "[聊往表情" + sourceNumber + "]";
            this.shortcodes = Collections.singletonList("聊往表情" + sourceNumber);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(sourceNumber);
        }

        @Override
        public Emoji getBase() {
            return this;
        }

        @Override
        public List<Emoji> getVariants() {
            return Collections.emptyList();
        }

        @Override
        public List<String> getShortcodes() {
            return shortcodes;
        }

        @Override
        public String getUnicode() {
            return unicode;
        }

        @Override
        public boolean isDuplicate() {
            return false;
        }

        /**
         * Identity rests only on the number, matching hashCode, so two instances built from one
         * number are interchangeable in sets and maps.
         */
        @Override
        public boolean equals(final Object obj) {
            return obj instanceof RallevikEmoji && sourceNumber == ((RallevikEmoji) obj).sourceNumber;
        }

        @Override
        public int hashCode() {
            return sourceNumber;
        }
    }

    @Override
    public Drawable getDrawable(final Emoji emoji, final Context context) {
        if (!(emoji instanceof RallevikEmoji)) {
            return null;
        }
        // The number is zero-padded to three digits, so 7 looks up the name ending in "_007" and
        // 105 the name ending in "_105".
        final String name = String.format(Locale.US, "wechat_emoji_%03d", ((RallevikEmoji) emoji).sourceNumber);
        final int resource = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists, which yields null rather
        // than an exception.
        return resource == 0 ? null : AppCompatResources.getDrawable(context, resource);
    }
}
