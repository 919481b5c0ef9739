package io.openim.android.demo.ui.audit;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import io.openim.android.ouicore.entity.AuditPresenceSnapshot;
import io.openim.android.ouicore.repository.CustomerServiceRepository;

/** The dot on an audited user's avatar: green online, grey offline, red for a banned account. */
final class AuditAccountStatusDot {
    private AuditAccountStatusDot() {
    }

    /** No snapshot (not read, not allowed or expired) hides the dot. */
    static void render(View dot, CustomerServiceRepository.AuditProfile profile,
                       AuditPresenceSnapshot snapshot) {
        if (dot == null) return;
        if (snapshot == null || profile == null) {
            dot.setVisibility(View.GONE);
            dot.setContentDescription(null);
            return;
        }
        boolean banned = "banned".equals(snapshot.accountStatus) || "deleted".equals(snapshot.accountStatus);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(banned ? Color.parseColor("#FFE53935")
                : snapshot.online ? Color.parseColor("#FF43A047") : Color.parseColor("#FFB0B8C4"));
        shape.setStroke(2, Color.WHITE);
        dot.setBackground(shape);
        dot.setVisibility(View.VISIBLE);
        dot.setContentDescription(banned ? "账号已停用" : snapshot.online ? "在线" : "离线");
    }
}
