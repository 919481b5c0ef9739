/*
 * Runs one revoke or delete of a single message for a reviewer so that it survives retries. The
 * request is persisted with a clientRequestID before any network call. A record left by an earlier
 * attempt is queried instead of resent, and it is removed only after the server's echo matches.
 * For a completed action, removal also waits until the visible message has been updated. Storage
 * work runs on storageExecutor and message updates on uiExecutor, and isCurrent is rechecked at
 * each step so a stale session stops early. The phase field exposes the outcome.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

public final class AuditRecipientActionController {
    public enum Phase { IDLE, PROCESSING, COMPLETED, UNKNOWN, SUPERSEDED }

    /**
     * Volatile because it is written from executor threads and read by observers elsewhere.
     */
    public volatile Phase phase = Phase.IDLE;

    private final AuditPendingOperationStore store;
    private final String key;
    private final String conversationID;
    private final String messageID;
    private final BooleanSupplier isCurrent;
    private final Function<JSONObject, CompletableFuture<JSONObject>> send;
    private final Function<JSONObject, CompletableFuture<JSONObject>> query;
    private final Consumer<JSONObject> updateVisibleMessage;
    private final Executor storageExecutor;
    private final Executor uiExecutor;
    /**
     * Guarded by perform's monitor; while unfinished, repeat calls get this same future instead of
     * starting a second operation.
     */
    private CompletableFuture<Void> pending;

    private static final class Prepared {
        final JSONObject operation;
        final boolean queryFirst;

        Prepared(JSONObject operation, boolean queryFirst) {
            this.operation = operation;
            this.queryFirst = queryFirst;
        }
    }

    public AuditRecipientActionController(AuditPendingOperationStore store, String reviewerID,
                                         String conversationID, String messageID,
                                         BooleanSupplier isCurrent,
                                         Function<JSONObject, CompletableFuture<JSONObject>> send,
                                         Function<JSONObject, CompletableFuture<JSONObject>> query,
                                         Consumer<JSONObject> updateVisibleMessage,
                                         Executor storageExecutor,
                                         Executor uiExecutor) {
        this.store = store;
        this.conversationID = conversationID;
        this.messageID = messageID;
        this.isCurrent = isCurrent;
        this.send = send;
        this.query = query;
        this.updateVisibleMessage = updateVisibleMessage;
        this.storageExecutor = storageExecutor;
        this.uiExecutor = uiExecutor;
        // The action is not part of the key, so a revoke and a delete of one message share a
        // single pending record.
        this.key = AuditPendingOperationStore.key(reviewerID, "recipient-action", conversationID, messageID);
    }

    public synchronized CompletableFuture<Void> perform(String action, JSONObject request) {
        if (pending != null && !pending.isDone()) return pending;
        // A stale session returns a finished future without touching phase or storage.
        if (!isCurrent.getAsBoolean()) return CompletableFuture.completedFuture(null);
        // Validated before phase changes, so an unknown action throws synchronously and leaves
        // phase as it was.
        if (!Arrays.asList("revoke", "delete").contains(action)) {
            throw new IllegalArgumentException("action");
        }
        phase = Phase.PROCESSING;
        pending = CompletableFuture.supplyAsync(() -> {
            // Reading before prepare tells whether the record predates this call. In that case
            // prepare returns it untouched, so a stored delete is retried even when revoke was
            // asked for.
            JSONObject existing = store.pending(key);
            JSONObject stored = store.prepare(key, requestID -> {
                // A JSON round trip copies the request so the caller's object is not changed; the
                // id fields and action override any same-named request fields.
                JSONObject operation = JSONObject.parseObject(request.toJSONString());
                operation.put("conversationID", conversationID);
                operation.put("messageID", messageID);
                operation.put("action", action);
                operation.put("clientRequestID", requestID);
                return operation;
            });
            // A record loaded from storage may hold any action; an unsupported one raises an
            // exception that ends as UNKNOWN.
            if (!Arrays.asList("revoke", "delete").contains(stored.getString("action"))) {
                throw new IllegalStateException("Unsupported stored action");
            }
            return new Prepared(stored, existing != null);
        }, storageExecutor).thenCompose(prepared -> {
            // If the session went stale here, the future completes with null and phase stays
            // PROCESSING.
            if (!isCurrent.getAsBoolean()) return CompletableFuture.completedFuture(null);
            // A previously stored operation is queried first so it is not sent twice
            CompletableFuture<JSONObject> first = (prepared.queryFirst ? query : send).apply(prepared.operation);
            CompletableFuture<JSONObject> selected = first.thenCompose(response -> {
                if (!isCurrent.getAsBoolean()) return CompletableFuture.completedFuture(null);
                // Only the query path falls back to sending, and only when the server reports
                // not_found; a send reply is used as is.
                if (prepared.queryFirst && "not_found".equals(response.getString("status"))) {
                    return send.apply(prepared.operation);
                }
                return CompletableFuture.completedFuture(response);
            });
            return selected.thenCompose(response -> {
                // Null comes from a stale check earlier in the chain; phase and the stored record
                // are left untouched.
                if (response == null || !isCurrent.getAsBoolean()) return CompletableFuture.completedFuture(null);
                // Any mismatch in the four echoed fields gives UNKNOWN and keeps the record, so
                // the next perform queries it again.
                if (!prepared.operation.getString("clientRequestID").equals(response.getString("clientRequestID"))
                        || !conversationID.equals(response.getString("conversationID"))
                        || !messageID.equals(response.getString("messageID"))
                        || !prepared.operation.getString("action").equals(response.getString("action"))) {
                    phase = Phase.UNKNOWN;
                    return CompletableFuture.completedFuture(null);
                }
                if ("superseded".equals(response.getString("status"))) {
                    // Superseded is accepted only when operationID is empty, completedAt is
                    // numeric and 0, revision and the request's expectedRevision are integral with
                    // revision larger (expectedRevision 7 accepts 8, not 7), and view is one of
                    // three values. A request without expectedRevision always ends UNKNOWN here.
                    boolean allNumeric = response.get("completedAt") instanceof Number
                            && (response.get("revision") instanceof Integer || response.get("revision") instanceof Long)
                            && (prepared.operation.get("expectedRevision") instanceof Integer || prepared.operation.get("expectedRevision") instanceof Long);
                    if (!"".equals(response.getString("operationID"))
                            || !allNumeric
                            || response.getLongValue("completedAt") != 0
                            || response.getLongValue("revision") <= prepared.operation.getLongValue("expectedRevision")
                            || !Arrays.asList("visible", "revoked", "deleted")
                            .contains(response.getString("view"))) {
                        phase = Phase.UNKNOWN;
                        return CompletableFuture.completedFuture(null);
                    }
                    // A superseded action clears the record but never updates the visible message.
                    return CompletableFuture.runAsync(() -> {
                        if (isCurrent.getAsBoolean()) {
                            store.completed(key, prepared.operation.getString("clientRequestID"));
                            phase = Phase.SUPERSEDED;
                        }
                    }, storageExecutor);
                }
                if (!"completed".equals(response.getString("status"))) {
                    // processing keeps the record so a later perform queries it again; any other
                    // status is UNKNOWN.
                    phase = "processing".equals(response.getString("status")) ? Phase.PROCESSING : Phase.UNKNOWN;
                    return CompletableFuture.completedFuture(null);
                }
                // The visible message is updated before the record is removed, so an interruption
                // in between leaves a record that is queried rather than resent.
                return CompletableFuture.runAsync(() -> {
                    if (isCurrent.getAsBoolean()) updateVisibleMessage.accept(response);
                }, uiExecutor).thenRunAsync(() -> {
                    if (isCurrent.getAsBoolean()) {
                        store.completed(key, prepared.operation.getString("clientRequestID"));
                        phase = Phase.COMPLETED;
                    }
                }, storageExecutor);
            });
        }).exceptionally(error -> { if (isCurrent.getAsBoolean()) phase = Phase.UNKNOWN; return null; });
        return pending;
    }
}
