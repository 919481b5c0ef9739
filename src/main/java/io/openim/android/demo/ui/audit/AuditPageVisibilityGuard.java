/*
 * Keeps an Activity's audit content covered until a server call confirms that the captured audit
 * session may still view the target, and covers it again on background, scope or projection
 * changes, and loss of capability. The constructor captures the session and token endpoint, may
 * lay a loading overlay over the content's first child, hides, and registers lifecycle and
 * repository observers. verify takes a fresh stamp from a request counter and probes
 * listAuditConversations for user targets or listAuditMessages otherwise. show and deny act only
 * if that stamp is still current. Denial codes finish the Activity, and other errors retry after
 * five seconds. The factory methods keep no reference; the instance lives on only through the
 * callbacks it registers.
 */
package io.openim.android.demo.ui.audit;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.utils.Constants;

import java.util.Objects;

/**
 * Keeps the audit page hidden while the app is in the background or the session
 * or token endpoint changes, until the current visible Activity has been
 * reauthorized. Capability state never authorizes content.
 */
public final class AuditPageVisibilityGuard {
    private final AppCompatActivity owner;
    private final CustomerServiceRepository repo;
    /**
     * Captured once at construction; when it stops being current, verify and current() treat the
     * page as unauthorized.
     */
    private final CustomerServiceRepository.AuditSession session;
    private final String target;
    /**
     * Token endpoint at construction; a different endpoint later counts like a changed session.
     */
    private final String endpoint;
    private final boolean user;
    private final View content;
    private final View loadingSurface;
    private final View protectedPage;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rechecks state because a posted retry may still fire after the Activity left the resumed
     * state.
     */
    private final Runnable retry = () -> {
        if (this.resumed && !this.closed) verify();
    };
    /**
     * Generation counter. Pause, destroy, background, projection change, invalidate and verify all
     * bump it, so responses stamped earlier are dropped by current().
     */
    private long request;
    private long projectionStamp;
    private boolean resumed;
    /**
     * Set only by a successful check and cleared by invalidate. While it is true, verify and
     * ON_RESUME leave the page visible.
     */
    private boolean confirmed;
    /**
     * Marks the shown content as possibly stale, so a resume that reveals at once still
     * re-verifies.
     */
    private boolean projectionPending;
    private boolean closed;

    public static void conversation(AppCompatActivity activity, String conversationID) {
        // Without an overlay layout, hide makes the whole content container invisible.
        new AuditPageVisibilityGuard(activity, conversationID, false, 0);
    }

    public static void conversationWithLoadingSurface(AppCompatActivity activity,
                                                      String conversationID) {
        new AuditPageVisibilityGuard(activity, conversationID, false,
                R.layout.view_audit_conversation_loading);
    }

    public static void user(AppCompatActivity activity, String userID) {
        new AuditPageVisibilityGuard(activity, userID, true,
                R.layout.view_audit_page_loading).title("用户对话");
    }

    public static void profile(AppCompatActivity activity, String conversationID,
                               String userID) {
        // Without a conversation the page is authorized through the user's conversations.
        boolean byUser = conversationID == null || conversationID.isEmpty();
        // Example: profile(a, "", "u1") checks user "u1" through its conversations; profile(a,
        // "c1", "u1") checks conversation "c1" through its messages.
        new AuditPageVisibilityGuard(activity, byUser ? userID : conversationID, byUser,
                R.layout.view_audit_page_loading).title("用户资料");
    }

    private AuditPageVisibilityGuard(AppCompatActivity activity, String target, boolean user,
                                     int loadingLayout) {
        owner = activity;
        repo = CustomerServiceRepository.getInstance();
        session = repo.captureAuditSession();
        endpoint = Constants.getChatTokenUrl();
        this.target = target;
        this.user = user;
        View active = activity.findViewById(R.id.auditConversationContent);
        // Prefers the dedicated conversation container and falls back to the window's content
        // root.
        content = active == null ? activity.findViewById(android.R.id.content) : active;
        // The overlay is added only when a layout is given and the container has a child. The
        // first child becomes the protected page, and the overlay is appended after it so it draws
        // on top. title needs this overlay.
        if (loadingLayout != 0 && content instanceof ViewGroup
                && ((ViewGroup) content).getChildCount() > 0) {
            ViewGroup root = (ViewGroup) content;
            protectedPage = root.getChildAt(0);
            loadingSurface = LayoutInflater.from(activity)
                    .inflate(loadingLayout, root, false);
            root.addView(loadingSurface);
            loadingSurface.findViewById(R.id.back)
                    .setOnClickListener(v -> owner.onBackPressed());
        } else {
            protectedPage = null;
            loadingSurface = null;
        }
        // The page starts hidden and stays so until a check succeeds.
        hide();
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                resumed = true;
                // Fast path: if the page is already confirmed and neither session nor endpoint
                // changed, it is revealed without waiting and re-verified only if the projection
                // changed. Otherwise verify hides it and checks.
                if (confirmed && session.isCurrent() && Objects.equals(endpoint, Constants.getChatTokenUrl())) {
                    reveal();
                    if (projectionPending) verify();
                } else {
                    verify();
                }
            }
            if (event == Lifecycle.Event.ON_PAUSE) {
                resumed = false;
                // Bumping here makes responses that arrive while paused fail current(); ON_RESUME
                // then checks again.
                request++;
                handler.removeCallbacks(retry);
            }
            if (event == Lifecycle.Event.ON_DESTROY) {
                closed = true;
                request++;
                handler.removeCallbacksAndMessages(null);
            }
        });
        // Backgrounding hides but keeps confirmed, so a resume can reveal at once;
        // projectionPending forces a re-check then.
        AuditAppBackgroundObserver.observe(activity, () -> {
            request++;
            handler.removeCallbacks(retry);
            projectionPending = true;
            hide();
        });
        repo.auditScopeChanged.observe(activity, value -> {
            invalidate();
            if (resumed) verify();
        });
        // Baseline for the comparison below, so a value equal to it does not trigger a re-check.
        projectionStamp = repo.auditProjectionChanged.val();
        repo.auditProjectionChanged.observe(activity, value -> {
            if (value == null || value == projectionStamp) return;
            projectionStamp = value;
            projectionPending = true;
            // Discards checks made against the old projection without dropping confirmation, so a
            // visible page stays visible while it is re-verified.
            request++;
            if (resumed) verify();
        });
        repo.capabilities.observe(activity, capabilities -> {
            // Capabilities can only revoke access, never grant it. When not resumed the page just
            // stays hidden, and the next resume's verify finishes it on failure.
            if (capabilities == null || !capabilities.canAuditMessages()) {
                invalidate();
                if (resumed) owner.finish();
            }
        });
    }

    private void title(String title) {
        ((TextView) loadingSurface.findViewById(R.id.auditLoadingTitle)).setText(title);
    }

    /**
     * With an overlay the page goes INVISIBLE, keeping its layout, while the overlay is shown; the
     * container itself must stay visible for the overlay to appear.
     */
    private void hide() {
        if (loadingSurface != null) {
            protectedPage.setVisibility(View.INVISIBLE);
            loadingSurface.setVisibility(View.VISIBLE);
            content.setVisibility(View.VISIBLE);
            return;
        }
        if (content != null) content.setVisibility(View.INVISIBLE);
    }

    private void reveal() {
        if (loadingSurface != null) {
            protectedPage.setVisibility(View.VISIBLE);
            loadingSurface.setVisibility(View.GONE);
        }
        if (content != null) content.setVisibility(View.VISIBLE);
    }

    private void invalidate() {
        confirmed = false;
        request++;
        hide();
    }

    /**
     * A response counts only if the Activity is still open, resumed and not finishing, no newer
     * request was stamped, and session and endpoint are unchanged.
     */
    private boolean current(long stamp) {
        return !closed && resumed && !owner.isFinishing() && stamp == request
                && session.isCurrent() && Objects.equals(endpoint, Constants.getChatTokenUrl());
    }

    /**
     * Example: verify takes stamp 7, a pause moves request to 8, and the late response carrying 7
     * is ignored. Only an unconfirmed page is hidden here.
     */
    private void verify() {
        if (!confirmed) hide();
        handler.removeCallbacks(retry);
        long stamp = ++request;
        // Returns after bumping the counter, so even this early exit voids earlier in-flight
        // checks.
        if (closed || !resumed) return;
        if (!session.isCurrent() || !Objects.equals(endpoint, Constants.getChatTokenUrl())
                || target == null || target.isEmpty()) {
            owner.finish();
            return;
        }
        if (user) {
            // Asks for one item with no cursor; the page contents are ignored and only success or
            // error matters.
            repo.listAuditConversations(target, null, 1,
                    new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditConversationPage>() {
                        public void onSuccess(CustomerServiceRepository.AuditConversationPage page) {
                            show(stamp);
                        }

                        public void onError(int code, String error) {
                            deny(stamp, code);
                        }
                    });
        } else {
            repo.listAuditMessages(target, null, 1,
                    new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMessagePage>() {
                        public void onSuccess(CustomerServiceRepository.AuditMessagePage page) {
                            show(stamp);
                        }

                        public void onError(int code, String error) {
                            deny(stamp, code);
                        }
                    });
        }
    }

    private void show(long stamp) {
        if (!current(stamp)) return;
        confirmed = true;
        projectionPending = false;
        reveal();
    }

    private void deny(long stamp, int code) {
        if (!current(stamp)) return;
        // These codes end access. Any other error keeps the current visibility and retries in 5000
        // ms, and marks the content stale.
        if (code == 401 || code == 403 || code == 404
                || code == 1002
                || code == 1004) {
            invalidate();
            owner.finish();
        } else {
            projectionPending = true;
            handler.postDelayed(retry, 5000);
        }
    }
}
