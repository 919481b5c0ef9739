/*
 * Drives a startup panel from login and connection status. It sets the panel's top padding from
 * the window insets, and each render call either hides the panel or fills in its title, status,
 * message and retry button. A failed login or a connection error switches the texts to failure
 * wording and reveals the retry button, which calls back into the owner.
 */
package io.openim.android.demo.ui.main;

import android.view.View;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.openim.android.demo.R;
import io.openim.android.ouicore.vm.UserLogic;

/**
 * Startup placeholder shown while the session is being restored, with a retry action when login
 * or the connection fails.
 */
final class MainStartupContent {
    private final View root;

    MainStartupContent(View root, Runnable retry) {
        this.root = root;
        root.findViewById(R.id.startupRetry).setOnClickListener(view -> retry.run());
        // Only the top inset, covering the status bar and any cutout, is applied, and the bottom
        // padding is forced to 0. The insets are returned unconsumed, so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            int topInset = insets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()).top;
            view.setPadding(view.getPaddingLeft(), topInset, view.getPaddingRight(), 0);
            return insets;
        });
        // Asks for an insets pass right away, so the padding is set even if the view was attached
        // before the listener existed.
        ViewCompat.requestApplyInsets(root);
    }

    void render(boolean showContent, int titleRes, UserLogic.LoginStatus loginStatus,
                UserLogic.ConnectStatus connectStatus) {
        root.setVisibility(showContent ? View.GONE : View.VISIBLE);
        if (showContent) {
            return;
        }
        ((TextView) root.findViewById(R.id.startupTitle)).setText(titleRes);
        // Either signal alone counts as failure. A login that fails while the connection is still
        // reported as fine still shows the failure texts and the retry button.
        boolean failed = loginStatus == UserLogic.LoginStatus.FAIL
                || connectStatus == UserLogic.ConnectStatus.CONNECT_ERR;
        ((TextView) root.findViewById(R.id.startupStatus))
                .setText(failed ? io.openim.android.ouicore.R.string.conn_failed
                        : io.openim.android.ouicore.R.string.connecting);
        ((TextView) root.findViewById(R.id.startupMessage))
                .setText(failed ? R.string.main_startup_failed : R.string.main_startup_restoring);
        root.findViewById(R.id.startupRetry).setVisibility(failed ? View.VISIBLE : View.GONE);
    }
}
