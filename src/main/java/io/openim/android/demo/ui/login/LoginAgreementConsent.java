/*
 * Gates an action behind acceptance of the user agreement and privacy policy. ensureAccepted
 * returns true at once when the supplied check reports consent; otherwise it shows a modal prompt
 * and returns false. The prompt's accept button runs the accept callback and then the caller's
 * continuation, and its two inline links pass asset URLs to openLink. The dialog field holds the
 * one prompt currently shown, so calls made while it is up open nothing new. close() marks the
 * object closed so later calls, accepts and link taps are ignored.
 */
package io.openim.android.demo.ui.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import io.openim.android.demo.R;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class LoginAgreementConsent {
    private final Activity activity;
    /**
     * Queried on every ensureAccepted call; this class keeps no consent flag of its own.
     */
    private final BooleanSupplier accepted;
    private final Runnable accept;
    private final Consumer<String> openLink;
    /**
     * The prompt currently showing, or null; cancel, accept and dismiss clear it only while it
     * still points at their own prompt.
     */
    private Dialog dialog;
    /**
     * Set by close() and never reset; it blocks new prompts, the accept action and link taps.
     */
    private boolean closed;

    LoginAgreementConsent(
            Activity activity,
            BooleanSupplier accepted,
            Runnable accept,
            Consumer<String> openLink) {
        this.activity = activity;
        this.accepted = accepted;
        this.accept = accept;
        this.openLink = openLink;
    }

    /**
     * True means the caller may proceed now. False means it must not, and continueAfterAccept runs
     * only if the user later accepts. A call made while a prompt is already open returns false,
     * and the open prompt keeps the continuation it was built with.
     */
    boolean ensureAccepted(Runnable continueAfterAccept) {
        if (closed || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        if (accepted.getAsBoolean()) {
            return true;
        }
        if (dialog != null) {
            return false;
        }

        // Hides the soft keyboard attached to the focused view before the prompt appears; with no
        // focused view nothing is hidden.
        View focusedView = activity.getCurrentFocus();
        if (focusedView != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
            }
        }

        Dialog prompt = new Dialog(activity);
        prompt.requestWindowFeature(Window.FEATURE_NO_TITLE);
        prompt.setContentView(R.layout.dialog_login_agreement);
        // Outside touches no longer close the prompt, but the back key still dismisses it, and the
        // dismiss listener then clears dialog.
        prompt.setCanceledOnTouchOutside(false);

        TextView links = prompt.findViewById(R.id.agreementPromptLinks);
        // Builds read-text, first link, and-text, second link; each clickable span covers exactly
        // its own label.
        SpannableStringBuilder text =
                new SpannableStringBuilder(activity.getString(R.string.login_agreement_read));
        appendLink(text, R.string.user_agreement_label, "user_agreement.html");
        text.append(activity.getString(R.string.login_agreement_and));
        appendLink(text, R.string.privacy_policy_label, "privacy_policy.html");
        links.setText(text);
        // Without LinkMovementMethod the ClickableSpan taps would not fire; the transparent
        // highlight removes the tap flash.
        links.setMovementMethod(LinkMovementMethod.getInstance());
        links.setHighlightColor(Color.TRANSPARENT);

        prompt.findViewById(R.id.agreementPromptCancel).setOnClickListener(view -> {
            // The identity check stops a stale prompt from clearing the reference to a newer one.
            if (dialog == prompt) {
                dialog = null;
            }
            prompt.dismiss();
        });
        prompt.findViewById(R.id.agreementPromptAccept).setOnClickListener(view -> {
            // Ignores the tap if this prompt is no longer the current one or the activity is going
            // away.
            if (dialog != prompt || closed || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Clearing dialog before dismiss makes the dismiss listener a no-op; accept runs
            // before continueAfterAccept.
            dialog = null;
            prompt.dismiss();
            accept.run();
            continueAfterAccept.run();
        });
        prompt.setOnDismissListener(dismissed -> {
            if (dialog == prompt) {
                dialog = null;
            }
        });
        // Assigned before show(), so any ensureAccepted call from here on sees a prompt in place
        // and returns false.
        dialog = prompt;

        Window window = prompt.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.42f);
        }
        prompt.show();
        // The layout is set after show() so the width sticks. Example: 1080 px wide at density 3
        // gives min(1080 − 192, 1080) = 888; 1440 px at density 2 gives min(1312, 720) = 720.
        if (window != null) {
            int width = Math.min(
                    activity.getResources().getDisplayMetrics().widthPixels - dp(64),
                    dp(360));
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return false;
    }

    /**
     * The span runs from the length before the append to the length after it; EXCLUSIVE_EXCLUSIVE
     * keeps text appended later out of the link.
     */
    private void appendLink(SpannableStringBuilder text, int labelResId, String fileName) {
        int start = text.length();
        text.append(activity.getString(labelResId));
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                if (!closed) {
                    openLink.accept(
                            "file:///android_asset/legal/" + fileName);
                }
            }

            @Override
            public void updateDrawState(@NonNull TextPaint drawState) {
                // Links draw in the accent colour with no underline.
                drawState.setColor(ContextCompat.getColor(activity, R.color.login_accent));
                drawState.setUnderlineText(false);
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Dismisses any open prompt; its dismiss listener then clears dialog.
     */
    void close() {
        closed = true;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Converts dp to pixels, rounded; at density 2.625, dp(64) = round(168.0) = 168.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
