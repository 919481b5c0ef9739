/*
 * Acts as an invisible relay for incoming-call notification actions. It stops the ringing service
 * for the room, forwards the action to the call screen through the intent that
 * IncomingCallRingingService builds, logs the outcome and finishes at once with no transition. A
 * fresh launch and a reused instance both run the same path.
 */
package io.openim.android.ouicalling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouicore.utils.L;

public final class IncomingCallActionActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this action rather than the one
        // that launched the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(@Nullable Intent intent) {
        if (intent == null) {
            finishWithoutAnimation();
            return;
        }

        String action = intent.getStringExtra(IncomingCallRingingService.EXTRA_ACTION);
        // A missing or empty action is handled as a plain open.
        if (TextUtils.isEmpty(action)) action = "open";
        String roomId = intent.getStringExtra(IncomingCallRingingService.EXTRA_ROOM_ID);
        // Ringing stops before the call screen starts, with the reason tagged by the action, for
        // example notification_open.
        IncomingCallRingingService.stop(this, roomId, "notification_" + action);
        Intent callIntent = IncomingCallRingingService.buildCallActivityIntent(this, intent, action);
        try {
            startActivity(callIntent);
            L.i("CallingServiceImp", "[CALL_NOTIFICATION_ACTION] action="
                    + action + ", roomID=" + valueOrEmpty(roomId));
        } catch (RuntimeException e) {
            L.e("CallingServiceImp", "[CALL_NOTIFICATION_ACTION_FAILED] action="
                    + action + ", roomID=" + valueOrEmpty(roomId) + ", error=" + e.getMessage());
        }
        finishWithoutAnimation();
    }

    private void finishWithoutAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }

    @NonNull
    private static String valueOrEmpty(@Nullable String value) {
        // Makes log lines show an empty room ID instead of the word null.
        return value == null ? "" : value;
    }
}
