package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/** Shows whether a row's two users are friends; hidden while that is unknown. */
public class AuditFriendshipBadge extends AppCompatTextView {
    public AuditFriendshipBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void bind(String userA, String userB) {
        Boolean friends = AuditFriendshipController.friends(userA, userB);
        if (friends == null) {
            setVisibility(View.GONE);
            return;
        }
        setVisibility(View.VISIBLE);
        setText(friends ? "好友" : "非好友");
        setTextColor(friends ? Color.parseColor("#FF2E7D32") : Color.parseColor("#FF8E9AB0"));
    }
}
