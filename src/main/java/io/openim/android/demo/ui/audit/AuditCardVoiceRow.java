/*
 * Builds and updates a voice row inside an AuditMessageFlow. The constructor adds a row holding a
 * tappable duration label and a transcription action, plus a hidden transcript line below it.
 * actions connects the two taps to runnables from the caller. playback maps an
 * AuditCardVoicePlayback.State to an icon and a spoken label, and transcription maps the
 * AuditCardTranscripts status for an id to the action text and the result body. Every spoken
 * description goes through description, so the bubble side is included.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.openim.android.demo.R;
import io.openim.android.ouicore.voice.VoiceTranscriptionQueue;

/** Row for card voice playback and transcription state. */
final class AuditCardVoiceRow {
    /**
     * Gravity.END marks the sender side, which gets an outline and extra padding; the value is
     * also passed into spoken descriptions.
     */
    private final int side;
    private final int ink;
    private final String duration; private final TextView play; private final FrameLayout playTarget;
    private final TextView action; private final TextView result;
    private final boolean playable;

    AuditCardVoiceRow(AuditMessageFlow container, int side, int ink, long seconds, boolean playable) {
        Context context = container.getContext();
        this.side = side;
        this.ink = ink;
        this.playable = playable;
        // Zero or negative seconds fall back to the short label, which has no number.
        duration = seconds > 0 ? context.getString(R.string.audit_card_voice, seconds)
                : context.getString(R.string.audit_card_voice_short);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        play = new TextView(context);
        style(play, 13, ink);
        play.setText(duration);
        play.setCompoundDrawablePadding(dp(context, 2));
        playTarget = new FrameLayout(context);
        playTarget.setFocusable(true); playTarget.setMinimumHeight(dp(context, 36));
        // The ripple that style set on play is moved to the outer playTarget. The larger frame is
        // then the single focusable, clickable and accessible element, and the text view is only
        // visual.
        Drawable actionRipple = play.getBackground();
        play.setBackground(null); playTarget.setBackground(actionRipple);
        play.setFocusable(false); play.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Lowers the inner view's minimum height from the 36dp set by style to 26dp; playTarget
        // keeps its 36dp touch height.
        play.setMinHeight(dp(context, 26));
        FrameLayout visualFrame = new FrameLayout(context);
        if (side == Gravity.END) {
            play.setPaddingRelative(dp(context, 7), 0, dp(context, 7), 0);
            // The outline is drawn as a foreground on visualFrame, so it fits the padded label and
            // not the whole touch target.
            visualFrame.setForeground(AuditMiniConversationView.senderOutline(context, ink, 14));
        }
        visualFrame.addView(play, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        playTarget.addView(visualFrame, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        row.addView(playTarget);
        action = new TextView(context);
        style(action, 12, context.getColor(R.color.brand_secondary_text));
        row.addView(action);
        container.addView(row, new ViewGroup.LayoutParams(-2, -2));
        result = new TextView(context);
        result.setTextSize(13);
        result.setTextColor(ink);
        result.setIncludeFontPadding(false);
        result.setVisibility(View.GONE);
        // result fills the width (-1 is MATCH_PARENT) and stays GONE until transcription has a
        // body to show.
        container.addView(result, new ViewGroup.LayoutParams(-1, -2));
    }

    /**
     * Gives play and action the same look: one ellipsized, centred line at least 48x36dp, with the
     * theme's selectable background when the theme resolves it.
     */
    private static void style(TextView view, int sizeSp, int color) {
        Context context = view.getContext();
        view.setTextSize(sizeSp); view.setTextColor(color); view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END); view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(context, 48)); view.setMinHeight(dp(context, 36));
        view.setPaddingRelative(dp(context, 3), 0, dp(context, 3), 0);
        view.setFocusable(true);
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackground, value, true))
            view.setBackgroundResource(value.resourceId);
    }

    void actions(Runnable playback, Runnable transcription) {
        playTarget.setOnClickListener(v -> playback.run());
        // A row that cannot play stays visible but is disabled and dimmed to 55% alpha.
        playTarget.setEnabled(playable); playTarget.setAlpha(playable ? 1f : 0.55f);
        action.setOnClickListener(v -> transcription.run());
    }

    void playback(AuditCardVoicePlayback.State state) {
        // LOADING counts as playing, so the pause icon and label appear at once; this matches tap,
        // which also pauses from LOADING.
        boolean playing = state == AuditCardVoicePlayback.State.PLAYING
                || state == AuditCardVoicePlayback.State.LOADING;
        boolean failed = state == AuditCardVoicePlayback.State.FAILED;
        int iconRes = playing ? R.drawable.ic_audit_card_voice_pause
                : failed ? R.drawable.ic_audit_card_voice_retry
                : R.drawable.ic_audit_card_voice_play;
        // mutate keeps the tint from changing the shared drawable that other rows use.
        Drawable icon = play.getContext().getDrawable(iconRes).mutate(); icon.setTint(ink);
        play.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
        // Labels take this precedence: missing audio overrides every state, then pause, retry,
        // resume and play. For example, FAILED on a playable row gives the retry label with the
        // duration.
        int label = !playable ? R.string.audit_card_voice_missing
                : playing ? R.string.audit_card_voice_pause
                : failed ? R.string.audit_card_voice_retry
                : state == AuditCardVoicePlayback.State.PAUSED ? R.string.audit_card_voice_resume
                : R.string.audit_card_voice_play;
        playTarget.setContentDescription(description(play.getContext().getString(label, duration)));
    }

    /**
     * Labels follow this order. With no transcripts the row keeps the transcribe label, and a busy
     * id shows transcribing. A completed result toggles between show and hide and, when expanded,
     * shows its text or an empty-transcript message. A stored notice or any other result offers
     * retry.
     */
    void transcription(String id, AuditCardTranscripts transcripts) {
        boolean busy = transcripts != null && transcripts.busy(id);
        int label = R.string.audit_card_transcribe;
        String body = "";
        if (transcripts != null) {
            VoiceTranscriptionQueue.Result value = transcripts.result(id);
            if (busy) label = R.string.audit_card_transcribing;
            else if (value != null && "completed".equals(value.status)) {
                boolean expanded = transcripts.expanded(id);
                label = expanded ? R.string.audit_card_transcript_hide : R.string.audit_card_transcript_show;
                if (expanded) body = TextUtils.isEmpty(value.text)
                        ? result.getContext().getString(R.string.audit_card_transcript_empty) : value.text;
            } else if (transcripts.notice(id) != 0 || value != null) {
                label = R.string.audit_card_transcript_retry;
                int notice = transcripts.notice(id);
                // A stored notice takes priority. Otherwise a "stopped" result shows no body,
                // "failed" shows the failed message and any other status shows the unavailable
                // message.
                if (notice == 0 && !"stopped".equals(value.status))
                    notice = "failed".equals(value.status)
                            ? R.string.audit_card_transcript_failed
                            : R.string.audit_card_transcript_unavailable;
                if (notice != 0) body = result.getContext().getString(notice);
            }
        }
        action.setText(label);
        action.setContentDescription(description(action.getContext().getString(
                R.string.audit_card_media_label, action.getText(), duration)));
        // The action is disabled while busy and when there is no id to transcribe.
        action.setEnabled(!busy && id != null && !id.isEmpty());
        // The result line is hidden whenever body is empty, for example when a completed
        // transcript is collapsed.
        result.setText(body); result.setVisibility(TextUtils.isEmpty(body) ? View.GONE : View.VISIBLE);
    }

    private String description(CharSequence text) {
        return AuditMiniConversationView.spoken(play.getContext(), side, text);
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 36dp gives 99px.
     */
    private static int dp(Context c, int v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
}
