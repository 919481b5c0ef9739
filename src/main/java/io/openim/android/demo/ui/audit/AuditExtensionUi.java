/*
 * Static helpers that write audit-page state into existing views: the attachment toggle, draft
 * input, history-clearing controls and contact switch, plus the receipt and confirmation strings.
 */
package io.openim.android.demo.ui.audit;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.switchmaterial.SwitchMaterial;

import io.openim.android.demo.R;

final class AuditExtensionUi {
  private AuditExtensionUi() {
  }

  /**
   * Only a positive delegated-read time produces text. Zero or a negative one gives an empty receipt.
   */
  static String receipt(boolean read, long delegatedReadAt) {
    if (delegatedReadAt > 0) return "客服已代读";
    return "";
  }

  static void composerAttachments(View page, boolean expanded) {
    page.findViewById(R.id.proxyAttachmentPanel).setVisibility(expanded ? View.VISIBLE : View.GONE);
    TextView toggle = page.findViewById(R.id.proxyAttachmentToggle);
    toggle.setText(expanded ? "×" : "＋");
    toggle.setContentDescription(expanded ? "收起附件" : "展开附件");
  }

  static void draft(EditText input, boolean present) {
    // setEnabled runs only on a real change, so repeated calls with the same flag do nothing.
    if (input.isEnabled() != present) input.setEnabled(present);
  }

  static String historyConfirmation(String subject, boolean pendingCheck) {
    // pendingCheck selects wording for re-checking an earlier clear instead of the first-clear
    // warning.
    return pendingCheck
        ? subject + "\n\n若已完成，不会重复执行；若尚未提交，将继续原清空操作。清空范围在首次提交时确定，另一方记录和审核记录保留。"
        : subject + "\n\n清空此账号全部设备上的本会话历史；对方及审核记录保留。\n以首次提交时为界，离线设备联网后同步。不可恢复。";
  }

  static void history(View page, String accountID, String proxyID, boolean pendingCheck,
      boolean busy, String status) {
    TextView scope = page.findViewById(R.id.auditHistoryScope);
    scope.setText("仅影响 " + accountID + " 与 " + proxyID + " 的历史记录，涵盖此账号全部设备");
    TextView clear = page.findViewById(R.id.auditHistoryClear);
    // busy outranks pendingCheck; while busy, the button is also disabled and dimmed to half
    // alpha.
    clear.setText(busy ? "正在处理…" : pendingCheck ? "核对清空结果" : "清空此账号的会话记录");
    clear.setTextColor(pendingCheck
        ? ContextCompat.getColor(page.getContext(), R.color.customer_scene_accent)
        : 0xffe34747);
    clear.setEnabled(!busy);
    clear.setAlpha(busy ? 0.5f : 1f);
    TextView caption = page.findViewById(R.id.auditHistoryStatus);
    // A pending check replaces any status, and a null status counts as empty, which hides the
    // caption.
    String text = pendingCheck ? "上次操作结果待核对" : status == null ? "" : status;
    caption.setText(text);
    caption.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
  }

  static void contact(View page, boolean resolved, boolean enabled, boolean pending,
      boolean canChange) {
    SwitchMaterial toggle = page.findViewById(R.id.auditContactSwitch);
    // INVISIBLE keeps the switch's space while pending or unresolved. The checked value is written
    // only once resolved, so an unknown setting leaves the old position.
    toggle.setVisibility(pending || !resolved ? View.INVISIBLE : View.VISIBLE);
    if (resolved) toggle.setChecked(enabled);
    toggle.setEnabled(resolved && !pending && canChange);
    page.findViewById(R.id.auditContactLoading).setVisibility(pending ? View.VISIBLE : View.GONE);
    TextView status = page.findViewById(R.id.auditContactStatus);
    status.setText(pending ? "正在确认联系设置…"
        : !resolved ? "设置尚未确认 · 点击重新获取"
        : enabled ? "已开启" : "已关闭");
    status.setEnabled(!pending);
    // Status shows only while pending or unresolved; the resolved on/off text is set but stays
    // hidden. The view is disabled while pending.
    status.setVisibility(pending || !resolved ? View.VISIBLE : View.GONE);
  }
}
