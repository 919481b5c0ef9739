/*
 * Decides whether a card offers a live call-playback button, and passes a focus request through an
 * Intent extra. bind shows the button only when the conversation's active call is monitorable, of
 * a supported media type and in a connected state, and the supplier authorizes it. A click checks
 * both conditions again before handing the room ID on. open tags an Intent with the room. On the
 * receiving side, focusIfRequested consumes that extra, then scrolls to and focuses the matching
 * button once it is visible and enabled.
 */
package io.openim.android.demo.ui.audit;

import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.MessageAuditRepository;

import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class AuditCardCallPlay {

    private static final String FOCUS_ROOM = "audit.card.focusCallPlaybackRoom";

    private AuditCardCallPlay() {
    }

    private static boolean supported(String mediaType) {
        return "audio".equalsIgnoreCase(mediaType) || "voice".equalsIgnoreCase(mediaType)
                || "video".equalsIgnoreCase(mediaType);
    }

    private static String availableRoom(CustomerServiceRepository.AuditConversation conversation) {
        if (conversation == null || TextUtils.isEmpty(conversation.conversationID)) {
            return null;
        }
        MessageAuditRepository.ActiveCall call = conversation.activeCall;
        if (call == null || !call.monitorable || !supported(call.mediaType)) {
            return null;
        }
        // A null status is treated as empty; otherwise the status is trimmed and lower-cased, so "
        // Connected " matches "connected".
        String status = call.status == null ? "" : call.status.trim().toLowerCase(Locale.ROOT);
        switch (status) {
            case "ongoing":
            case "in_progress":
            case "connected":
            case "in_call":
                return call.roomID;
            case "active":
            case "":
                // These statuses only count once the call has actually connected.
                return call.connectedAt > 0 ? call.roomID : null;
            default:
                return null;
        }
    }

    static void bind(View button, CustomerServiceRepository.AuditConversation conversation,
                     BooleanSupplier authorized, Consumer<String> open) {
        String roomID = availableRoom(conversation);
        boolean visible = !TextUtils.isEmpty(roomID) && authorized.getAsBoolean();
        // The listener is cleared first so a hidden button keeps no handler from an earlier bind.
        button.setOnClickListener(null);
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            return;
        }
        // Only "video" selects the video label; "audio" and "voice" share the call label.
        int label = "video".equalsIgnoreCase(conversation.activeCall.mediaType)
                ? R.string.audit_card_open_video_playback : R.string.audit_card_open_call_playback;
        button.setContentDescription(button.getContext().getString(label));
        button.setOnClickListener(view -> {
            // The check is repeated at click time because the call or the access may have changed
            // since binding; a stale button hides itself instead of opening.
            if (!authorized.getAsBoolean() || !roomID.equals(availableRoom(conversation))) {
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
                return;
            }
            open.accept(roomID);
        });
    }

    static Intent open(Intent intent, String roomID) {
        return intent.putExtra(FOCUS_ROOM, roomID);
    }

    static void focusIfRequested(Intent intent, String roomID, String mediaType, View button) {
        if (intent == null || !intent.hasExtra(FOCUS_ROOM) || TextUtils.isEmpty(roomID)) {
            return;
        }
        // A request for another room or an unsupported type is removed so it does not linger on
        // the Intent.
        if (!roomID.equals(intent.getStringExtra(FOCUS_ROOM)) || !supported(mediaType)) {
            intent.removeExtra(FOCUS_ROOM);
            return;
        }
        // If the button is not ready yet, the extra is kept so a later call can still honour it.
        if (button.getVisibility() != View.VISIBLE || !button.isEnabled()) {
            return;
        }
        intent.removeExtra(FOCUS_ROOM);
        // Posting runs the scroll after layout, when width and height are known.
        button.post(() -> {
            if (button.isShown() && button.isEnabled()) {
                button.requestRectangleOnScreen(new Rect(0, 0, button.getWidth(), button.getHeight()), true);
                button.requestFocus();
            }
        });
    }
}
