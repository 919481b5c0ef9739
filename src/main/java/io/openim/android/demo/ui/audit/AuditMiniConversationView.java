/*
 * Renders a compact transcript of one audit conversation: bind records the conversation, display
 * names, voice playback and media callback, and shows a loading placeholder whenever the
 * conversation, user pair or playback object changes. show then rebuilds one row per message, with
 * a clipped speaker name, the message body and a send time. Voice rows are registered in voiceRows
 * by message ID so playback state and lazily created transcriptions can update them later. Image
 * and video tiles load thumbnails through Glide and forward taps to OpenMedia. clear, pauseVoices
 * and detaching from the window release playback and close transcriptions; placeholder keeps the
 * earlier height while loading so the view does not collapse.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.im.BundledEmojiText;
import io.openim.android.ouicore.repository.AuditAttachmentContent;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/** Compact transcript of up to eight messages with voice and media actions. */
public final class AuditMiniConversationView extends LinearLayout {
    /**
     * Receives the conversation ID and an item ID built as "messageID:index", where index is the
     * attachment's position in the message content.
     */
    interface OpenMedia { void open(String conversationID, String itemID); }

    public AuditMiniConversationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.bg_audit_transcript);
        setPaddingRelative(dp(7), dp(4), dp(7), dp(4));
    }
    /**
     * Start empty; bind replaces them with the user IDs when the given display names are empty.
     */
    private String nameA = "", nameB = "";
    private CustomerServiceRepository.AuditConversation row;
    private AuditCardVoicePlayback voices;
    private AuditCardTranscripts transcripts;
    private OpenMedia openMedia;
    private final Map<String, AuditCardVoiceRow> voiceRows = new HashMap<>();
    private final List<ImageView> images = new ArrayList<>();
    /**
     * The list currently rendered, or null while a placeholder is shown or after clearing; show
     * compares it by identity to skip rebuilding the same list.
     */
    private List<CustomerServiceRepository.AuditMessage> displayed;
    /**
     * String resource of the placeholder on screen, 0 otherwise, so a repeated placeholder call
     * with the same text does nothing.
     */
    private int status;

    void bind(CustomerServiceRepository.AuditConversation next, String a, String b,
              AuditCardVoicePlayback voicePlayback, OpenMedia media) {
        // Rows built for another conversation, user pair or playback object must not stay visible.
        // row is assigned before placeholder so the estimated height can use the new messageCount.
        if (row == null || !TextUtils.equals(row.conversationID, next.conversationID)
                || !TextUtils.equals(row.userA, next.userA) || !TextUtils.equals(row.userB, next.userB)
                || voices != voicePlayback) {
            clear(); row = next; placeholder(R.string.audit_card_loading);
        }
        row = next; voices = voicePlayback; openMedia = media;
        // Empty display names fall back to the raw user IDs.
        a = TextUtils.isEmpty(a) ? next.userA : a; b = TextUtils.isEmpty(b) ? next.userB : b;
        if (!TextUtils.equals(nameA, a) || !TextUtils.equals(nameB, b)) {
            nameA = a == null ? "" : a; nameB = b == null ? "" : b;
            // displayed is nulled before calling show, because show returns early when given the
            // list it already shows; this forces the rows to be rebuilt with the new names.
            if (displayed != null) { var old = displayed; displayed = null; show(old); }
        }
    }

    /**
     * pauseVoices runs before voices is nulled, because it needs voices to leave playback.
     */
    void clear() { pauseVoices(); clearChildren(); row = null; setMinimumHeight(0); voices = null; openMedia = null; }

    /** Leaves voice playback for this view and closes any open transcriptions. */
    void pauseVoices() {
        if (voices != null) voices.leave(this);
        // Voice rows are refreshed after transcripts is nulled so they drop any shown
        // transcription.
        if (transcripts != null) { transcripts.close(); transcripts = null; refreshVoiceText(); }
    }

    @Override
    protected void onDetachedFromWindow() {
        pauseVoices();
        super.onDetachedFromWindow();
    }

    private void clearChildren() {
        // Cancels pending or finished Glide loads on the tiles' image views before the views are
        // removed; the same application context is used for loading in addTile.
        for (var view : images) Glide.with(getContext().getApplicationContext()).clear(view);
        images.clear(); voiceRows.clear(); removeAllViews(); displayed = null; status = 0;
    }

    void placeholder(int textRes) {
        if (status == textRes) return;
        // Only a view that was showing real messages keeps its measured height; a
        // placeholder-to-placeholder switch falls back to the estimate.
        var oldHeight = displayed == null ? 0 : getHeight();
        pauseVoices(); clearChildren(); status = textRes;
        // Line count is clamped to 1..8, so 20 messages estimate 8 lines and 0 messages estimate
        // 1.
        var lines = row == null ? 1 : (int) Math.max(1, Math.min(8, row.messageCount));
        var messageLine = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
        // For example, at density 2 and normal font scale with 8 lines: 16 px padding + 32 × 8 + 4
        // × 7 = 300 px.
        var estimated = getPaddingTop() + getPaddingBottom() + messageLine * lines + dp(2) * (lines - 1);
        // Only the loading text reserves height; the empty text and other placeholders reset the
        // minimum to 0.
        setMinimumHeight(textRes == R.string.audit_card_loading ? (oldHeight > 0 ? oldHeight : estimated) : 0);
        var view = new TextView(getContext()); view.setText(textRes); view.setTextSize(12);
        view.setTextColor(getContext().getColor(R.color.brand_secondary_text));
        addView(view);
    }

    /**
     * Sorts by send time in milliseconds, with the message ID (null treated as "") breaking ties,
     * and keeps the newest eight; 12 messages keep sorted positions 4 to 11. The copy stops the
     * result from being a view into the sorted list.
     */
    static List<CustomerServiceRepository.AuditMessage> latestMessages(
            List<CustomerServiceRepository.AuditMessage> source) {
        var safe = AuditAttachmentContent.unique(source);
        safe.sort(Comparator.comparingLong((CustomerServiceRepository.AuditMessage m) -> millis(m.sentAt))
                .thenComparing(m -> m.messageID == null ? "" : m.messageID));
        return new ArrayList<>(safe.subList(Math.max(0, safe.size() - 8), safe.size()));
    }

    void show(List<CustomerServiceRepository.AuditMessage> source) {
        // Without a bound conversation nothing is drawn; the same list instance is not redrawn.
        if (row == null || displayed == source) return;
        if (source.isEmpty()) { placeholder(R.string.audit_card_empty); return; }
        // Passes playback a predicate that matches a voice message in the new list with the same
        // ID and the same audio URL.
        if (voices != null) voices.retain(this, (id, url) -> source.stream().anyMatch(message ->
                isVoiceMessage(message) && id.equals(message.messageID)
                        && Objects.equals(url, message.content.url)));
        // clearChildren resets displayed to null, so displayed is assigned only afterwards.
        clearChildren(); displayed = source; setMinimumHeight(0);
        if (transcripts != null) transcripts.sync(source);
        for (var message : source) {
            int side = side(message), sideColor = getContext().getColor(side ==
                    Gravity.END ? R.color.audit_preview_right :
                    side == Gravity.START ? R.color.audit_preview_left : R.color.brand_secondary_text);
            // Revoked messages and messages without content get no tiles, only their label.
            var content = message.content == null || Boolean.TRUE.equals(message.revoked)
                    ? Collections.<CustomerServiceRepository.AuditMedia>emptyList()
                    : AuditAttachmentContent.media(message.content);
            boolean voice = isVoiceMessage(message);
            boolean hasMedia = content.stream().anyMatch(AuditMiniConversationView::isVisual);
            // Voice messages show no text label; their row carries the content.
            var label = voice ? "" : labelFor(message, hasMedia);
            // Voice rows and media-only rows push the name and time down to line up with their content.
            var flow = addMessageRow(side, sideColor, voice ? 10 : hasMedia && label.isEmpty() ? 14 : 1, message.sentAt);
            if (voice) { addVoice(flow, message, side, sideColor); continue; }
            if (!TextUtils.isEmpty(label)) {
                var lineView = new EmojiTextView(getContext(), null);
                lineView.setTextSize(13);
                lineView.setEmojiSize(dp(15), false);
                lineView.setTextColor(sideColor);
                lineView.setIncludeFontPadding(false);
                lineView.setMaxLines(2);
                lineView.setEllipsize(TextUtils.TruncateAt.END);
                var displayLabel = BundledEmojiText.normalizeForDisplay(label);
                lineView.setText(displayLabel);
                lineView.setContentDescription(spoken(getContext(), side,
                        BundledEmojiText.accessibilityDescription(displayLabel)));
                flow.addView(lineView, new ViewGroup.LayoutParams(-1, -2));
            }
            // i counts every attachment, not only visual ones, so item IDs keep the attachment's
            // position in the content list. A duration is passed only when the message has exactly
            // one attachment.
            for (int i = 0; i < content.size(); i++) {
                var item = content.get(i);
                if (isVisual(item)) addTile(flow, message, item, i,
                        content.size() == 1 ? message.content.durationSeconds : 0, side, sideColor);
            }
        }
    }

    private static boolean isVisual(CustomerServiceRepository.AuditMedia media) {
        return "image".equalsIgnoreCase(media.type) || "video".equalsIgnoreCase(media.type);
    }

    /**
     * A revoked voice message is not treated as voice, so show renders it through labelFor as
     * recalled text.
     */
    static boolean isVoiceMessage(CustomerServiceRepository.AuditMessage message) {
        return message != null && !Boolean.TRUE.equals(message.revoked) && message.content != null
                && ("audio".equalsIgnoreCase(message.content.kind)
                || "voice".equalsIgnoreCase(message.content.kind));
    }

    /**
     * Builds a horizontal row of name column, flexible content flow (weight 1) and time column,
     * adds it to this view and returns the flow for the body. topDp shifts name and time down.
     */
    private AuditMessageFlow addMessageRow(int side, int color, int topDp, long sentAt) {
        var row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setBaselineAligned(false);
        var rowLp = new LinearLayout.LayoutParams(-1, -2);
        // Rows after the first are separated by 2 dp.
        if (getChildCount() > 0) rowLp.topMargin = dp(2);
        addView(row, rowLp);

        var name = new TextView(getContext());
        name.setTextSize(11.5f);
        name.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        name.setIncludeFontPadding(false);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextColor(color);
        // A message from neither side gets a dash as its speaker.
        String raw = side == Gravity.START ? nameA : side == Gravity.END ? nameB : "—";
        // Keep the speaker distinct, but do not let either name push the message
        // body. Truncate before the separator so the contribution remains parseable.
        var separator = getResources().getString(R.string.audit_card_speaker_separator);
        // Every row gets the same name width: the widest of both names and the dash plus 1 px,
        // capped at 54 dp. At density 2 the cap is 108 px, so names measuring 60 and 140 px give
        // 108.
        int nameCap = Math.min(dp(54), (int) Math.ceil(Math.max(Math.max(name.getPaint().measureText(nameA),
                name.getPaint().measureText(nameB)), name.getPaint().measureText("—"))) + 1);
        int separatorWidth = (int) Math.ceil(name.getPaint().measureText(separator));
        var label = TextUtils.concat(TextUtils.ellipsize(raw, name.getPaint(), nameCap, TextUtils.TruncateAt.END),
                separator);
        name.setText(label);
        name.setContentDescription(raw + separator);
        // The column fits the truncated name, the untruncated separator and 1 px of rounding
        // slack.
        var nameLp = new LinearLayout.LayoutParams(nameCap + separatorWidth + 1, -2);
        nameLp.setMarginEnd(dp(2));
        nameLp.topMargin = dp(topDp);
        row.addView(name, nameLp);

        var flow = new AuditMessageFlow(getContext());
        row.addView(flow, new LinearLayout.LayoutParams(0, -2, 1));
        var time = new TextView(getContext());
        time.setTextSize(10.5f);
        time.setTextColor(getContext().getColor(R.color.brand_secondary_text));
        // Tabular figures keep "HH:mm" times the same width across rows.
        time.setFontFeatureSettings("tnum");
        time.setIncludeFontPadding(false);
        time.setSingleLine();
        time.setGravity(Gravity.END);
        time.setMinWidth((int) Math.ceil(time.getPaint().measureText("00:00")));
        // A zero or negative send time is shown as a dash with an unknown-time description.
        if (sentAt > 0) {
            var text = TimeUtil.getTime(millis(sentAt), "HH:mm");
            time.setText(text);
            time.setContentDescription(getContext().getString(R.string.audit_card_sent_time, text));
        } else {
            time.setText("—");
            time.setContentDescription(getContext().getString(R.string.audit_card_time_unknown));
        }
        var timeLp = new LinearLayout.LayoutParams(-2, -2);
        timeLp.setMarginStart(dp(4));
        // One extra dp lines the smaller time text up with the name.
        timeLp.topMargin = dp(topDp + 1);
        row.addView(time, timeLp);
        return flow;
    }

    /**
     * The sender ID decides first: userA maps to START, userB to END. Otherwise the side field "A"
     * or "B" decides, and anything else is centred.
     */
    private int side(CustomerServiceRepository.AuditMessage message) {
        if (!TextUtils.isEmpty(message.senderUserID)) {
            if (TextUtils.equals(row.userA, message.senderUserID)) return Gravity.START;
            if (TextUtils.equals(row.userB, message.senderUserID)) return Gravity.END;
        }
        if ("B".equalsIgnoreCase(message.side)) return Gravity.END;
        return "A".equalsIgnoreCase(message.side) ? Gravity.START : Gravity.CENTER_HORIZONTAL;
    }

    /**
     * Returns recalled text for revoked messages and a generic label when content is missing. When
     * the message has visual media, empty text and the three bracketed placeholder texts give "",
     * so the tile stands alone; other empty text gets the generic label.
     */
    private String labelFor(CustomerServiceRepository.AuditMessage message, boolean hasMedia) {
        var content = message.content;
        if (Boolean.TRUE.equals(message.revoked)) return getResources().getString(R.string.audit_card_recalled);
        if (content == null) return getResources().getString(R.string.audit_card_message);
        var text = AuditAttachmentContent.text(content.text);
        if (hasMedia && (text.isEmpty() || "[图片]".equals(text) || "[视频]".equals(text)
                || "[图文消息]".equals(text))) {
            return "";
        }
        return text.isEmpty() ? getResources().getString(R.string.audit_card_message) : text;
    }

    /**
     * Prefixes the text with the left or right speaker wording; centred messages are read as plain
     * text.
     */
    static String spoken(Context context, int side, CharSequence text) {
        if (side == Gravity.START) return context.getString(R.string.audit_card_left, text);
        if (side == Gravity.END) return context.getString(R.string.audit_card_right, text);
        return text == null ? "" : text.toString();
    }

    // Voice row with play and transcription actions, registered under its message ID.
    private void addVoice(AuditMessageFlow parent, CustomerServiceRepository.AuditMessage message, int side, int sideColor) {
        // Without a message ID the row is neither registered nor playable.
        String key = message.messageID == null ? "" : message.messageID;
        long duration = message.content.durationSeconds;
        boolean playable = !key.isEmpty() && !TextUtils.isEmpty(message.content.url);
        var row = new AuditCardVoiceRow(parent, side, sideColor, duration, playable);
        if (!key.isEmpty()) voiceRows.put(key, row);
        // The button reports playback state changes to the row through row::playback.
        var button = new AuditCardVoicePlayback.Button(this, key, message.content.url, row::playback);
        if (voices != null) voices.bind(button);
        else row.playback(AuditCardVoicePlayback.State.IDLE);
        // Both actions re-check canUseVoice at tap time, since the row may be stale by then.
        row.actions(() -> { if (canUseVoice(message, row)) voices.tap(button); }, () -> {
            if (!canUseVoice(message, row)) return;
            if (transcripts == null) {
                // Transcriptions are created on the first transcription tap. They use the current
                // conversation ID and a permission check that reads voices at call time, refresh
                // all voice rows on changes, and are synced to the rows on screen.
                transcripts = new AuditCardTranscripts(voices.textBackend.get(), this.row.conversationID,
                        () -> voices != null && voices.allowed.getAsBoolean(), this::refreshVoiceText);
                transcripts.sync(displayed);
            }
            transcripts.tap(key);
        });
        // transcripts may still be null here; the row is told which state to show.
        row.transcription(key, transcripts);
    }

    /**
     * Also requires that voiceRows still maps the message ID to this exact row, so a row from an
     * earlier show cannot act after a rebuild.
     */
    private boolean canUseVoice(CustomerServiceRepository.AuditMessage message, AuditCardVoiceRow row) {
        // Every delayed click re-checks the current binding and window state.
        return voices != null && voices.allowed.getAsBoolean() && displayed != null
                && displayed.contains(message) && isVoiceMessage(message)
                && voiceRows.get(message.messageID) == row && isAttachedToWindow();
    }

    private void refreshVoiceText() {
        // Called on every transcription change and after closing transcriptions, with transcripts
        // possibly null.
        for (var entry : voiceRows.entrySet()) entry.getValue().transcription(entry.getKey(), transcripts);
    }

    private void addTile(AuditMessageFlow parent,
                         CustomerServiceRepository.AuditMessage message, CustomerServiceRepository.AuditMedia media,
                         int index, long duration, int side, int sideColor) {
        boolean video = "video".equalsIgnoreCase(media.type);
        // Video tiles are 62 × 44 dp, image tiles 44 × 44 dp.
        int width = dp(video ? 62 : 44), height = dp(44);
        var tile = new FrameLayout(getContext());
        tile.setBackground(rounded(getContext().getColor(io.openim.android.ouicore.R.color.page_bg), 6));
        tile.setClipToOutline(true);
        // Only END-side (user B) tiles get the sender-coloured outline.
        if (side == Gravity.END) tile.setForeground(senderOutline(getContext(), sideColor, 6));
        parent.addView(tile, new ViewGroup.LayoutParams(width, height));
        String kind = getResources().getString(video ? R.string.audit_card_video : R.string.audit_card_image);
        var placeholder = new TextView(getContext());
        // Fallback text stays visible until Glide draws an image over it.
        placeholder.setText(video ? "" : kind);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextSize(11);
        // The owning tile carries one accessible label and remains clickable;
        // decorative children must not create blank speech/focus targets.
        placeholder.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        placeholder.setTextColor(getContext().getColor(R.color.brand_secondary_text));
        tile.addView(placeholder, new FrameLayout.LayoutParams(-1, -1));
        var image = new ImageView(getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        tile.addView(image, new FrameLayout.LayoutParams(-1, -1));
        String thumbnail = AuditAttachmentContent.text(media.thumbnailURL);
        // A thumbnail is loaded unless it is empty, or the tile is a video whose thumbnail URL
        // equals its own media URL.
        if (!thumbnail.isEmpty() && (!video || !thumbnail.equals(media.url))) {
            // Tracked so clearChildren can cancel the load.
            images.add(image);
            Glide.with(getContext().getApplicationContext()).asBitmap()
                    .load(Constants.resolveAssetUrl(thumbnail)).override(width, height).centerCrop().into(image);
        } else if (!video && !TextUtils.isEmpty(media.url)) {
            // Without a thumbnail, show the full image only if Glide already has it cached.
            images.add(image);
            Glide.with(getContext().getApplicationContext()).asBitmap()
                    .load(Constants.resolveAssetUrl(media.url)).onlyRetrieveFromCache(true)
                    .override(width, height).centerCrop().into(image);
        }
        String durationText = "";
        if (video) {
            if (duration > 0) {
                // Minutes are not folded into hours: 125 s gives "2:05" and 3725 s gives "62:05".
                durationText = String.format(Locale.ROOT, "%d:%02d", duration / 60, duration % 60);
            }
            var play = new TextView(getContext());
            // When unknown, a centred play-only state is shown instead of 0:00.
            play.setText(durationText);
            play.setGravity(Gravity.CENTER);
            play.setIncludeFontPadding(false);
            play.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            play.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            play.setTextColor(0xffffffff);
            play.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_audit_video_play_small, 0, 0, 0);
            // No gap between icon and text when the text is empty.
            play.setCompoundDrawablePadding(durationText.isEmpty() ? 0 : dp(2));
            play.setPadding(dp(4), dp(2), dp(4), dp(2));
            play.setBackground(rounded(0xdb17212f, 5));
            var lp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
            lp.setMarginEnd(dp(3));
            lp.bottomMargin = dp(3);
            tile.addView(play, lp);
        }
        // The spoken label includes the duration when it is known.
        String accessibility = durationText.isEmpty()
                ? kind : getResources().getString(R.string.audit_card_media_label, kind, durationText);
        tile.setContentDescription(spoken(getContext(), side, accessibility));
        if (!TextUtils.isEmpty(message.messageID)) {
            // The conversation ID and item ID are captured when the tile is built; the click
            // compares them with the current state.
            String id = row.conversationID, item = message.messageID + ":" + index;
            tile.setOnClickListener(view -> {
                // Revocation, row reuse or closure can occur after inflation.  Evaluate the
                // current row instead of letting an old click act on a re-used conversation.
                var current = row;
                if (current == null || !id.equals(current.conversationID) || displayed == null
                        || !displayed.contains(message) || Boolean.TRUE.equals(message.revoked)
                        || openMedia == null) return;
                // Playback is cleared before the media viewer opens.
                if (voices != null) voices.clear();
                openMedia.open(id, item);
            });
            // Long presses go to the parent view, so the whole card handles them.
            tile.setOnLongClickListener(view -> getParent() instanceof View && ((View) getParent()).performLongClick());
        }
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        var drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /**
     * Transparent fill with a coloured stroke, drawn as a foreground over the tile's image.
     */
    static GradientDrawable senderOutline(Context context, int color, int radiusDp) {
        float density = context.getResources().getDisplayMetrics().density;
        var stroke = new GradientDrawable();
        stroke.setColor(Color.TRANSPARENT);
        stroke.setCornerRadius(radiusDp * density);
        stroke.setStroke(strokeWidth(context), color);
        return stroke;
    }

    /**
     * 1.25 dp rounded to whole pixels, at least 1: density 1 gives 1, density 3 gives 4.
     */
    static int strokeWidth(Context context) {
        return Math.max(1, Math.round(context.getResources().getDisplayMetrics().density * 1.25f));
    }

    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    /**
     * Values from 1,000,000,000 to 9,999,999,999 are taken as seconds and scaled, so 1,700,000,000
     * becomes 1,700,000,000,000; other values pass through as milliseconds.
     */
    private static long millis(long value) {
        return value >= 1_000_000_000L && value <= 9_999_999_999L ? value * 1_000L : value;
    }

    /**
     * The conversation currently bound, or null after clear.
     */
    CustomerServiceRepository.AuditConversation conversation() { return row; }
}
