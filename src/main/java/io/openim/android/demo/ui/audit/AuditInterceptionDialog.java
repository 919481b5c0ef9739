package io.openim.android.demo.ui.audit;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import io.openim.android.demo.R;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Two-step confirmation for audit interception. */
final class AuditInterceptionDialog {

    /**
     * Overload without the end-calls option: the checkbox stays hidden and the boolean passed to
     * onConfirmed is dropped.
     */
    static void show(
        Activity activity,
        boolean enabled,
        BooleanSupplier stillEnabled,
        Runnable onConfirmed,
        Runnable onCancelled) {
        show(activity, enabled, false, stillEnabled, ignored -> onConfirmed.run(), onCancelled);
    }

    static void show(
        Activity activity,
        boolean enabled,
        boolean endOngoingCalls,
        BooleanSupplier stillEnabled,
        Consumer<Boolean> onConfirmed,
        Runnable onCancelled) {
        // Starts at step 1 with the end-calls checkbox pre-checked.
        showStep(activity, enabled, false, endOngoingCalls, true, stillEnabled, onConfirmed, onCancelled);
    }

    /**
     * Each step is a new dialog. Step 2 takes the checkbox state from step 1 and locks it.
     */
    private static void showStep(
        Activity activity,
        boolean enabled,
        boolean finalStep,
        boolean endOngoingCalls,
        boolean endOngoingCallsChecked,
        BooleanSupplier stillEnabled,
        Consumer<Boolean> onConfirmed,
        Runnable onCancelled) {
        // The condition is rechecked before every step. If it no longer holds, onCancelled runs
        // and no dialog is shown.
        if (!stillEnabled.getAsBoolean()) { onCancelled.run(); return; }
        Dialog dialog = new Dialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_audit_interception, null);
        bind(view, enabled, finalStep);
        CheckBox endOngoingCallsCheckbox = view.findViewById(R.id.interceptCallsCheckbox);
        // The checkbox appears only when enabling interception with the end-calls option.
        endOngoingCallsCheckbox.setVisibility(enabled && endOngoingCalls ? View.VISIBLE : View.GONE);
        endOngoingCallsCheckbox.setChecked(endOngoingCallsChecked);
        // Locked on the final step so the confirmed value is the one chosen in step 1.
        endOngoingCallsCheckbox.setEnabled(!finalStep);
        // Must run after bind(): when the checkbox is visible, this replaces the description set
        // there to match the checkbox state.
        Runnable updateDescription = () -> {
            if (enabled && endOngoingCalls) {
                ((TextView) view.findViewById(R.id.description)).setText(endOngoingCallsCheckbox.isChecked()
                    ? "拦截双方所有新消息及语音、视频通话，并结束双方正在进行的通话。"
                    : "拦截双方新消息（包括语音消息和视频文件）；允许语音、视频通话，不结束正在进行的通话。");
            }
        };
        endOngoingCallsCheckbox.setOnCheckedChangeListener((ignored, ignoredChecked) -> updateDescription.run());
        updateDescription.run();
        dialog.setContentView(view);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Back press and outside taps arrive here. The cancel button uses dismiss(), which does
        // not fire this listener, so it calls onCancelled itself and it runs only once.
        dialog.setOnCancelListener(ignored -> onCancelled.run());
        view.findViewById(R.id.cancel).setOnClickListener(ignored -> { dialog.dismiss(); onCancelled.run(); });
        view.findViewById(R.id.confirm).setOnClickListener(ignored -> {
            // Extra taps after dismissal are ignored, so the next step or onConfirmed runs only
            // once.
            if (!dialog.isShowing()) return; dialog.dismiss();
            // Rechecked after the tap because the condition may have changed while the dialog was
            // open.
            if (!stillEnabled.getAsBoolean()) { onCancelled.run(); return; }
            if (finalStep) onConfirmed.accept(endOngoingCallsCheckbox.isChecked());
            else showStep(activity, enabled, true, endOngoingCalls,
                endOngoingCallsCheckbox.isChecked(), stillEnabled, onConfirmed, onCancelled);
        });
        Window window = dialog.getWindow();
        if (window != null) {
            // Keep the decorative card's transparent corners from exposing
            // Android's default dialog background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.CENTER);
            window.setWindowAnimations(0);
        }
        dialog.show();
        // Width is set after show(). For example, density 3 on a 1080px screen gives min(1080,
        // 1080 − 144) = 936px.
        float density = activity.getResources().getDisplayMetrics().density;
        if (window != null) {
            int width = Math.min((int) (360 * density),
                activity.getResources().getDisplayMetrics().widthPixels - (int) (48 * density));
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Step label, title, description and button text depend on the step and on whether
     * interception is being turned on or off.
     */
    static void bind(View view, boolean enabled, boolean finalStep) {
        ((TextView) view.findViewById(R.id.confirmStep)).setText(finalStep ? "确认 2 / 2" : "确认 1 / 2");
        ((TextView) view.findViewById(R.id.title)).setText(finalStep
            ? (enabled ? "再次确认开启拦截？" : "再次确认关闭拦截？")
            : (enabled ? "开启双方通信拦截？" : "关闭双方通信拦截？"));
        ((TextView) view.findViewById(R.id.description)).setText(finalStep
            ? (enabled ? "确认后将开启当前双方的通信拦截。请核对对话，避免误操作。"
            : "确认后将恢复当前双方后续的正常通信。请核对对话，避免误操作。")
            : (enabled ? "将拦截双方的新消息、媒体与通话，并结束正在进行的通话。双方不会收到拦截提示。"
            : "关闭后，双方可继续正常发送消息和发起通话。已截留的消息不会补发。"));
        ((TextView) view.findViewById(R.id.confirm)).setText(finalStep
            ? (enabled ? "确认开启" : "确认关闭") : "继续");
    }
}
