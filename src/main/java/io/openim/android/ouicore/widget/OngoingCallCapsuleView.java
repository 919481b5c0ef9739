package io.openim.android.ouicore.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.openim.android.ouicore.R;

/**
 * The capsule that shows an ongoing call on a page; hidden while there is none. It shows the
 * peer, the call's status and audio level, and the microphone, speaker and hang-up controls, or
 * accept and reject while a call rings.
 */
public class OngoingCallCapsuleView extends FrameLayout {
    public enum VisualState { CALLING, CONNECTED }

    public interface ActionListener {
        void onToggleMicrophone();

        void onToggleSpeaker();

        void onReturnToCall();

        void onOpenConversation();

        void onHangup();

        void onAcceptIncoming();

        void onRejectIncoming();
    }

    private final TextView nameView;
    private final TextView statusView;
    private final ProgressBar levelView;
    private final TextView microphoneView;
    private final TextView speakerView;
    private final TextView hangupView;
    private final TextView acceptView;
    private final TextView rejectView;
    private final GradientDrawable background = new GradientDrawable();
    private ActionListener actionListener;
    private boolean hostPaused;
    private boolean controlsVisible = true;
    private boolean incomingMode;

    public OngoingCallCapsuleView(Context context) {
        this(context, null);
    }

    public OngoingCallCapsuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTag(OngoingCallCapsuleManager.VIEW_TAG);
        background.setCornerRadius(context.getResources().getDimension(R.dimen.ongoing_call_capsule_height) / 2f);
        setBackground(background);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, 0, padding, 0);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        nameView = text(context, "");
        statusView = text(context, "");
        levelView = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        levelView.setMax(100);
        texts.addView(nameView);
        texts.addView(statusView);
        texts.addView(levelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding / 3));
        row.addView(texts, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        microphoneView = button(context, row, R.string.call_capsule_microphone, () -> actionListener.onToggleMicrophone());
        speakerView = button(context, row, R.string.call_capsule_speaker, () -> actionListener.onToggleSpeaker());
        hangupView = button(context, row, R.string.call_capsule_hangup, () -> actionListener.onHangup());
        rejectView = button(context, row, R.string.call_capsule_reject, () -> actionListener.onRejectIncoming());
        acceptView = button(context, row, R.string.call_capsule_accept, () -> actionListener.onAcceptIncoming());
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(v -> act(() -> actionListener.onReturnToCall()));
        setVisualState(VisualState.CALLING);
        updateControls();
        setVisibility(GONE);
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    /** While the page is paused, taps are ignored. */
    public void setHostPaused(boolean paused) {
        hostPaused = paused;
    }

    public void setCallVisible(boolean visible) {
        setCallVisible(visible, false);
    }

    public void setCallVisible(boolean visible, boolean animate) {
        int next = visible ? VISIBLE : GONE;
        if (getVisibility() == next) return;
        setVisibility(next);
        if (animate && visible) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(180L).start();
        }
    }

    public void setPeerName(String name) {
        nameView.setText(name == null ? "" : name);
    }

    /** The capsule has no picture: the name stands for the avatar. */
    public void setPeerAvatar(String url, String name) {
        if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(nameView.getText())) nameView.setText(name);
    }

    public void setStatus(CharSequence status) {
        statusView.setText(status == null ? "" : status);
    }

    public void setMicrophoneEnabled(boolean enabled) {
        microphoneView.setSelected(enabled);
        microphoneView.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setSpeakerEnabled(boolean enabled) {
        speakerView.setSelected(enabled);
        speakerView.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setVisualState(VisualState state) {
        background.setColor(state == VisualState.CONNECTED ? 0xFF1F8A4C : 0xFF3A4A5C);
        levelView.setVisibility(state == VisualState.CONNECTED ? VISIBLE : INVISIBLE);
    }

    /** A warning tint while either side's network is poor. */
    public void setNetworkWarnings(boolean remote, boolean local) {
        statusView.setTextColor(remote || local ? 0xFFFFC107 : 0xFFFFFFFF);
    }

    public void setAudioLevel(float level) {
        levelView.setProgress(Math.round(Math.max(0f, Math.min(level, 1f)) * 100));
    }

    public void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        updateControls();
    }

    public void setIncomingMode(boolean incoming) {
        incomingMode = incoming;
        updateControls();
    }

    private void updateControls() {
        int active = controlsVisible && !incomingMode ? VISIBLE : GONE;
        microphoneView.setVisibility(active);
        speakerView.setVisibility(active);
        hangupView.setVisibility(active);
        acceptView.setVisibility(incomingMode ? VISIBLE : GONE);
        rejectView.setVisibility(incomingMode ? VISIBLE : GONE);
    }

    private void act(Runnable action) {
        if (!hostPaused && actionListener != null) action.run();
    }

    private TextView button(Context context, LinearLayout row, int text, Runnable action) {
        TextView view = text(context, context.getString(text));
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(v -> act(action));
        row.addView(view);
        return view;
    }

    private static TextView text(Context context, String value) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(0xFFFFFFFF);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        return view;
    }
}
