package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.openim.android.ouicore.widget.AvatarImage;

/** A user-card message: avatar, nickname and user ID, with a meta line under them. */
public class CardMessageView extends LinearLayout {
    private final AvatarImage avatar;
    private final TextView name;
    private final TextView identity;
    private final TextView meta;

    public CardMessageView(Context context) {
        this(context, null);
    }

    public CardMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        LinearLayout top = new LinearLayout(context);
        top.setGravity(Gravity.CENTER_VERTICAL);
        avatar = new AvatarImage(context);
        top.addView(avatar, new LayoutParams(dp(40), dp(40)));
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPaddingRelative(dp(8), 0, 0, 0);
        name = new TextView(context);
        name.setTextSize(15);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        identity = new TextView(context);
        identity.setTextSize(12);
        texts.addView(name);
        texts.addView(identity);
        top.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(top);
        meta = new TextView(context);
        meta.setTextSize(11);
        meta.setText("名片");
        addView(meta);
    }

    /** An empty user ID hides the ID line; the avatar falls back to the nickname. */
    public void bind(String userID, String nickname, String faceURL) {
        avatar.load(faceURL == null ? "" : faceURL, nickname);
        name.setText(nickname == null ? "" : nickname);
        identity.setText(TextUtils.isEmpty(userID) ? "" : "ID: " + userID);
        identity.setVisibility(TextUtils.isEmpty(userID) ? View.GONE : View.VISIBLE);
    }

    /** Hides the meta line (time, card label), as in previews. */
    public void clearMessageMeta() {
        meta.setText("");
        meta.setVisibility(View.GONE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
