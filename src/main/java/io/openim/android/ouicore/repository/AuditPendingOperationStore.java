/*
 * Keeps at most one pending operation record per key in a pluggable Storage, so an operation
 * started earlier can be found and reused instead of being issued again. Callers prepare a record,
 * send it, then call completed with its clientRequestID to remove it. Every method is synchronized
 * on the store, so prepare's read-then-write is atomic per instance.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.UUID;
import java.util.function.Function;

public final class AuditPendingOperationStore {
    public interface Storage {
        String read(String key);
        boolean write(String key, String value);
        boolean remove(String key);
    }

    private final Storage storage;

    public AuditPendingOperationStore(Storage storage) {
        this.storage = storage;
    }

    public static String key(String reviewerID, String operation, String conversationID, String messageID) {
        // Encoding the parts as a JSON array keeps them separate, so ("a,b","c") and ("a","b,c")
        // give different keys.
        return JSON.toJSONString(new String[]{reviewerID, operation, conversationID, messageID});
    }

    public synchronized JSONObject pending(String key) {
        String value = storage.read(key);
        if (value == null || value.isEmpty()) return null;
        JSONObject result = JSON.parseObject(value);
        // A stored value without a clientRequestID throws instead of returning null, so callers do
        // not start a second operation over an unreadable one.
        if (result == null || result.getString("clientRequestID") == null) {
            throw new IllegalStateException("原操作记录无法读取，请勿重复发起");
        }
        return result;
    }

    public synchronized JSONObject prepare(String key, Function<String, JSONObject> factory) {
        JSONObject existing = pending(key);
        if (existing != null) return existing;
        // The factory gets a fresh "audit_" id and must store it as clientRequestID, or later
        // pending reads of this key throw.
        JSONObject operation = factory.apply("audit_" + UUID.randomUUID());
        if (!storage.write(key, operation.toJSONString())) {
            throw new IllegalStateException("无法保存操作记录，请稍后重试");
        }
        return operation;
    }

    public synchronized void completed(String key, String operationID) {
        JSONObject existing = pending(key);
        // Only a record with the same id is removed, so finishing an old operation never clears a
        // newer one; a missing record is a no-op, and a failed remove throws.
        if (existing != null && operationID.equals(existing.getString("clientRequestID")) && !storage.remove(key)) {
            throw new IllegalStateException("结果已完成，原请求记录暂未清除");
        }
    }
}
