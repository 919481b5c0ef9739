/*
 * Dialog for picking a user whose card is sent. It shows the sender and recipient, takes a user ID
 * and hands it to Lookup.search together with this dialog. The lookup answers through preview,
 * with the profile and the send action, or through error, with a message. The pending action lives
 * in confirm and is cleared when the input is edited, a new lookup starts or an error arrives, so
 * an action never outlives the ID it was found for. bindBusy and bindPreview switch the controls,
 * the status text and the preview between these states.
 */
package io.openim.android.demo.ui.audit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.ouiconversation.widget.CardMessageView;

final class AuditCardDialog extends Dialog {

    interface Lookup {
        void search(String userID, AuditCardDialog dialog);
    }

    private final View content;
    /**
     * Null while nothing can be confirmed, and then the confirm button does nothing.
     */
    private Runnable confirm;

    AuditCardDialog(Context context, String ownerID, String sessionID, Lookup lookup) {
        super(context);
        content = LayoutInflater.from(context).inflate(R.layout.dialog_audit_card, null);
        setContentView(content);
        bindIdentity(content, ownerID, sessionID);
        content.findViewById(R.id.cardCancel).setOnClickListener(view -> dismiss());
        content.findViewById(R.id.cardConfirm).setOnClickListener(view -> {
            Runnable action = confirm;
            if (action != null) {
                action.run();
            }
        });
        EditText lookupInput = content.findViewById(R.id.cardLookupInput);
        lookupInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Editing the ID invalidates the shown profile, so the action and the preview are
                // dropped and the controls return to idle.
                confirm = null;
                bindBusy(content, false, "");
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        content.findViewById(R.id.cardLookupAction).setOnClickListener(view -> {
            String userID = lookupInput.getText().toString().trim();
            if (userID.isEmpty()) {
                error("请输入用户ID");
                return;
            }
            // Clearing before the search stops a confirm click during the lookup from sending the
            // previous profile. The input and the lookup button stay disabled until preview or
            // error re-enables them.
            confirm = null;
            bindBusy(content, true, "正在查找用户…");
            lookup.search(userID, this);
        });
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            window.setWindowAnimations(0);
        }
        // The width is set on show: at most 420dp, and 16dp is left on each side. For example, a
        // screen 360dp wide gives 328dp.
        setOnShowListener(dialog -> {
            Window showing = getWindow();
            if (showing == null) {
                return;
            }
            int screen = context.getResources().getDisplayMetrics().widthPixels;
            showing.setLayout(Math.min(dp(context, 420), screen - dp(context, 32)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        });
    }

    void preview(JSONObject profile, Runnable action) {
        confirm = action;
        bindPreview(content, profile);
    }

    void error(String message) {
        confirm = null;
        bindBusy(content, false, message);
    }

    static void bindIdentity(View view, String ownerID, String sessionID) {
        ((TextView) view.findViewById(R.id.cardSender)).setText("发送身份：" + ownerID);
        ((TextView) view.findViewById(R.id.cardRecipient)).setText("接收人：" + sessionID);
    }

    static void bindBusy(View view, boolean loading, String message) {
        view.findViewById(R.id.cardLookupAction).setEnabled(!loading);
        view.findViewById(R.id.cardLookupInput).setEnabled(!loading);
        // Confirm is always disabled and dimmed here; only bindPreview re-enables it.
        view.findViewById(R.id.cardConfirm).setEnabled(false);
        view.findViewById(R.id.cardConfirm).setAlpha(.5f);
        view.findViewById(R.id.cardPreview).setVisibility(View.GONE);
        TextView status = view.findViewById(R.id.cardStatus);
        status.setText(message);
        // A null or empty message hides the status line.
        status.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    static void bindPreview(View view, JSONObject profile) {
        view.findViewById(R.id.cardLookupAction).setEnabled(true);
        view.findViewById(R.id.cardLookupInput).setEnabled(true);
        view.findViewById(R.id.cardPreview).setVisibility(View.VISIBLE);
        AuditCardPresentation.bindProfile((CardMessageView) view.findViewById(R.id.cardPreviewBubble), profile);
        String userID = profile.getString("userID");
        String nickname = profile.getString("nickname");
        // The user ID is used when the nickname is missing or blank.
        String account = nickname == null || nickname.trim().isEmpty() ? userID : nickname;
        ((TextView) view.findViewById(R.id.cardPreviewIdentity)).setText(
                "名片账号：" + account + "（ID：" + userID + "）");
        view.findViewById(R.id.cardStatus).setVisibility(View.GONE);
        view.findViewById(R.id.cardConfirm).setEnabled(true);
        view.findViewById(R.id.cardConfirm).setAlpha(1f);
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
