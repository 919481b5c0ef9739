package io.openim.android.ouicore.im;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.sdk.models.Message;

/**
 * The banner that shows a new message over the screen in use while the app is in the foreground.
 * One banner at a time: a newer message replaces it; it hides itself after a few seconds. A tap
 * opens the message's chat (or runs the given action instead).
 */
public final class InAppMessageBannerManager {
    private static final long SHOW_MS = 4_000L;
    private static final InAppMessageBannerManager INSTANCE = new InAppMessageBannerManager();

    private View banner;
    private final Runnable hide = this::hide;

    private InAppMessageBannerManager() {
    }

    public static InAppMessageBannerManager getInstance() {
        return INSTANCE;
    }

    /** Shows the message on the resumed screen; does nothing when no screen is resumed. */
    public void show(Message message, Runnable onOpen) {
        if (message == null) return;
        Common.UIHandler.post(() -> {
            Activity activity = ActivityManager.currentResumedActivity();
            if (activity == null || activity.isFinishing()) return;
            hide();
            ViewGroup content = activity.findViewById(android.R.id.content);
            View view = LayoutInflater.from(activity)
                    .inflate(R.layout.view_in_app_message_banner, content, false);
            TextView title = view.findViewById(R.id.inAppBannerTitle);
            TextView text = view.findViewById(R.id.inAppBannerText);
            title.setText(!TextUtils.isEmpty(message.getSenderNickname())
                    ? message.getSenderNickname() : message.getSendID());
            text.setText(IMUtil.getMsgParse(message, true));
            view.setOnClickListener(v -> {
                hide();
                if (onOpen != null) {
                    onOpen.run();
                } else {
                    boolean group = !TextUtils.isEmpty(message.getGroupID());
                    activity.startActivity(IMUtil.buildPushRouteIntent(
                            group ? null : message.getSendID(),
                            group ? message.getGroupID() : null, message));
                }
            });
            content.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP));
            banner = view;
            Common.UIHandler.postDelayed(hide, SHOW_MS);
            // The tone comes with the banner; the player checks the in-app sound setting itself.
            MessagePromptPlayer.play();
            MessagePushPresentationReporter.acknowledgeForegroundMessage(activity, message);
        });
    }

    private void hide() {
        Common.UIHandler.removeCallbacks(hide);
        View shown = banner;
        banner = null;
        if (shown != null && shown.getParent() instanceof ViewGroup) {
            ((ViewGroup) shown.getParent()).removeView(shown);
        }
    }
}
