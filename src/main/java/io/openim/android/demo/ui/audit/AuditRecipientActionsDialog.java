/*
 * Shows a bottom sheet where a reviewer checks a recipient-side message and can start a revoke or
 * delete, or re-check one recorded as unresolved. The constructor records the reviewer, token and
 * account generation, then builds a SharedPreferences-backed pending-operation store and a
 * controller that sends "apply" and "result" calls through request(). show() renders and then
 * load() reads the pending record and fetches a "get" snapshot; run() hands an action to the
 * controller, re-reads the pending record and reloads after a terminal phase. current() gates
 * every request and every UI callback, and render() rebuilds the whole sheet from status, snapshot
 * and pending.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.repository.AuditPendingOperationStore;
import io.openim.android.ouicore.repository.AuditRecipientActionController;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.ResponseBody;

final class AuditRecipientActionsDialog {
  /**
   * A single-thread executor shared by every dialog instance and given to the controller, so its
   * tasks run one at a time in submission order.
   */
  private static final ExecutorService STORAGE =
      Executors.newSingleThreadExecutor();
  private final AppCompatActivity activity;
  private final JSONObject target;
  private final String reviewer;
  /**
   * Captured with the token at construction so current() can reject work that finishes after a
   * logout or account switch.
   */
  private final long generation;
  private final String token;
  private final String key;
  private final AuditPendingOperationStore store;
  private final AuditRecipientActionController controller;
  private final BottomSheetDialog dialog;
  private final LinearLayout body;
  private final BooleanSupplier allowed;
  private final Runnable edit;
  private final Runnable copyVoice;
  /**
   * Last accepted "get" response; it stays null until a load passes validation and supplies the
   * revision and the offered actions.
   */
  private JSONObject snapshot;
  /**
   * Unresolved operation read from the store for this message; while it is non-null, render offers
   * only a re-check of that action.
   */
  private JSONObject pending;
  private String status = "正在核对消息";
  /**
   * Set while the controller works; it blocks run() re-entry and stops render from attaching click
   * listeners.
   */
  private boolean busy;

  AuditRecipientActionsDialog(AppCompatActivity activity,
      JSONObject target, String reviewer,
      BooleanSupplier allowed,
      Consumer<JSONObject> auditRecord,
      Runnable edit, Runnable copyVoice) {
    this.activity = activity;
    this.target = target;
    this.reviewer = reviewer;
    this.allowed = allowed;
    this.edit = edit;
    this.copyVoice = copyVoice;
    generation = AppEndpoints.accountGeneration();
    token = BaseApp.inst().loginCertificate.chatToken;
    // The key combines reviewer, kind, conversation and message, so each reviewer keeps a separate
    // pending record per message.
    key = AuditPendingOperationStore.key(reviewer, "recipient-action",
        target.getString("conversationID"), target.getString("messageID"));
    SharedPreferences prefs = activity.getSharedPreferences(
        "audit_recipient_pending", Context.MODE_PRIVATE);
    AuditPendingOperationStore.Storage storage =
        new AuditPendingOperationStore.Storage() {
          @Override
          public String read(String k) {
            return prefs.getString(k, "");
          }

          @Override
          public boolean write(String k, String v) {
            // commit() writes synchronously and returns whether the write persisted, so the store
            // can see a failed write.
            return prefs.edit().putString(k, v).commit();
          }

          @Override
          public boolean remove(String k) {
            return prefs.edit().remove(k).commit();
          }
        };
    store = new AuditPendingOperationStore(storage);
    // The controller checks liveness through current(), sends "apply" and "result" through
    // request(), runs on STORAGE and posts back through runOnUiThread.
    controller = new AuditRecipientActionController(store, reviewer,
        target.getString("conversationID"), target.getString("messageID"),
        this::current,
        request -> request("apply", request),
        request -> request("result", request), auditRecord, STORAGE,
        activity::runOnUiThread);
    dialog = new BottomSheetDialog(activity);
    body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    // Converts 16dp to pixels; for example, a density of 2.0 gives 32px of padding.
    int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
    body.setPadding(pad, pad, pad, pad);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body);
    dialog.setContentView(scroll);
  }

  /**
   * True only for the same user, token and account generation, a live activity and a passing
   * allowed check.
   */
  private boolean current() {
    LoginCertificate c = BaseApp.inst().loginCertificate;
    return c != null && reviewer.equals(c.userID)
        && token.equals(c.chatToken)
        && generation == AppEndpoints.accountGeneration()
        && !activity.isDestroyed() && !activity.isFinishing()
        && allowed.getAsBoolean();
  }

  void show() {
    // Rendering before showing opens the sheet with the checking status; load() then fills it in.
    if (!current()) return;
    render();
    dialog.show();
    load();
  }

  private CompletableFuture<JSONObject> request(String action,
      JSONObject request) {
    CompletableFuture<JSONObject> result = new CompletableFuture<>();
    // Failures complete the future exceptionally instead of throwing, so callers handle everything
    // in whenComplete.
    if (!current()) {
      result.completeExceptionally(new IllegalStateException());
      return result;
    }
    Parameter parameter = new Parameter();
    // Copies each top-level field of the request into the JSON body.
    request.forEach(parameter::add);
    N.APIWithoutReplay(OneselfService.class)
        .recipientAuditAction(action, token, parameter.buildJsonBody())
        .map(ResponseBody::string)
        .compose(N.IOMain())
        .subscribe(s -> {
          try {
            JSONObject root = JSON.parseObject(s);
            // Liveness is checked again because the account may change during the call; for
            // example, {"errCode":0,"data":{}} completes with data, while a string errCode or a
            // missing data object fails.
            if (!current() || root == null
                || !(root.get("errCode") instanceof Number)
                || root.getIntValue("errCode") != 0
                || root.getJSONObject("data") == null) {
              throw new IllegalStateException();
            }
            result.complete(root.getJSONObject("data"));
          } catch (RuntimeException e) {
            result.completeExceptionally(e);
          }
        }, result::completeExceptionally);
    return result;
  }

  private void load() {
    try {
      // The pending read runs on the calling thread; if it throws, no snapshot is requested and a
      // warning against resubmitting is shown instead.
      pending = store.pending(key);
    } catch (RuntimeException e) {
      status = "原操作记录暂不可用，请勿重复提交";
      render();
      return;
    }
    request("get", target).whenComplete((data, error) ->
        activity.runOnUiThread(() -> {
          // Results that arrive after dismissal or an account change are dropped without touching
          // state.
          if (!current() || !dialog.isShowing()) return;
          // The reply must echo the same conversation and message IDs and carry a numeric revision
          // and an actions array; otherwise the previous snapshot stays.
          if (error != null || data == null
              || !target.getString("conversationID")
              .equals(data.getString("conversationID"))
              || !target.getString("messageID")
              .equals(data.getString("messageID"))
              || !(data.get("revision") instanceof Number)
              || data.getJSONArray("actions") == null) {
            status = "暂时无法核对消息，请稍后重试";
          } else {
            snapshot = data;
            // Status priority: pending record first, then deleted, then revoked; an empty status
            // hides the status line.
            status = pending != null ? "结果待确认，请核对原操作"
                : "deleted".equals(data.getString("view"))
                ? "接收方已删除"
                : "revoked".equals(data.getString("view"))
                ? "接收方已撤回" : "";
          }
          render();
        }));
  }

  private void run(String action) {
    if (busy || !current()) return;
    busy = true;
    status = "处理中";
    render();
    JSONObject request = new JSONObject(target);
    // Sends the revision the user saw, or 0 when no snapshot has loaded.
    request.put("expectedRevision",
        snapshot == null ? 0 : snapshot.getLongValue("revision"));
    controller.perform(action, request).whenComplete((ignored, error) ->
        activity.runOnUiThread(() -> {
          if (!current() || !dialog.isShowing()) return;
          busy = false;
          // Only the controller phase decides the text; the future's error is not read, and any
          // phase other than the three named shows the unresolved message.
          status = controller.phase
              == AuditRecipientActionController.Phase.SUPERSEDED
              ? "消息状态已变化，本次未执行"
              : controller.phase
              == AuditRecipientActionController.Phase.COMPLETED
              ? "已完成" : controller.phase
              == AuditRecipientActionController.Phase.PROCESSING
              ? "处理中，请稍后核对"
              : "结果待确认，请核对原操作";
          try {
            // Re-read so render shows the re-check item if a record remains, or fresh actions once
            // it has been cleared.
            pending = store.pending(key);
          } catch (RuntimeException ignored2) {
            status = "原操作记录暂不可用";
          }
          render();
          // Reloads only after a terminal phase, so the revision and actions reflect the server's
          // new state.
          if (controller.phase
              == AuditRecipientActionController.Phase.COMPLETED
              || controller.phase
              == AuditRecipientActionController.Phase.SUPERSEDED) {
            load();
          }
        }));
  }

  private void item(String title, Runnable action) {
    TextView text = new TextView(activity);
    text.setText(title);
    text.setTextSize(16);
    text.setTextColor(0xFF172337);
    int pad = (int) (14 * activity.getResources().getDisplayMetrics().density);
    text.setPadding(pad, pad, pad, pad);
    body.addView(text);
    // Items built while busy get no listener; the rebuild after busy clears makes them clickable
    // again.
    if (action != null && !busy) text.setOnClickListener(v -> action.run());
  }

  private void render() {
    body.removeAllViews();
    item("消息操作", null);
    if (!status.isEmpty()) item(status, null);
    if (snapshot != null && snapshot.getJSONObject("recipientAction") != null) {
      JSONArray operations = snapshot.getJSONObject("recipientAction")
          .getJSONArray("operations");
      if (operations != null) {
        for (int i = 0; i < operations.size(); i++) {
          JSONObject operation = operations.getJSONObject(i);
          String action = operation.getString("action");
          String label = "revoke".equals(action) ? "撤回"
              : "delete".equals(action) ? "删除" : "消息处理";
          // Prefers completedAt and falls back to createdAt; when both are 0 or less, the date
          // line is empty.
          long time = operation.getLongValue("completedAt");
          if (time <= 0) time = operation.getLongValue("createdAt");
          String date = time > 0 ? new SimpleDateFormat(
              "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time)) : "";
          // Only status "completed" shows as done; any other status shows as awaiting
          // confirmation.
          item(label + " · "
              + ("completed".equals(operation.getString("status")) ? "已完成" : "结果待确认")
              + "\n操作人：" + operation.getString("actorUserID")
              + "\n" + date, null);
        }
      }
    }
    if (copyVoice != null) item("复制语音", () -> {
      dialog.dismiss();
      copyVoice.run();
    });
    if (edit != null) item("编辑", () -> {
      dialog.dismiss();
      edit.run();
    });
    // A pending record hides the fresh action items, so no second action can start while one is
    // recorded as unresolved.
    if (pending != null) {
      if (Arrays.asList("revoke", "delete").contains(pending.getString("action"))) {
        item("核对原操作", () -> run(pending.getString("action")));
      }
    } else if (snapshot != null) {
      // Fixed order: revoke, then delete, each shown only when the snapshot's actions array lists
      // it.
      for (String action : new String[] {"revoke", "delete"}) {
        if (snapshot.getJSONArray("actions").contains(action)) {
          item("revoke".equals(action) ? "撤回"
              : "delete".equals(action) ? "删除" : "消息处理", () -> run(action));
        }
      }
    }
    item("关闭", dialog::dismiss);
  }
}
