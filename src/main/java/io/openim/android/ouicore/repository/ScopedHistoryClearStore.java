/*
 * Keeps one persisted clear-conversation request per actor and target pair, so a retried clear
 * reuses the same client request ID. prepare returns the stored request for the pair or writes a
 * new one with a random ID. recordSuccess rewrites that record with the server response, and
 * complete deletes it only once the response is stored. pending is the single reader and rejects
 * corrupted records instead of treating them as absent; the methods synchronize on the store, and
 * their nested calls reenter the same lock.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.UUID;

/** Persistent request identity for account-owned clear-conversation mutations. */
public final class ScopedHistoryClearStore {

    /**
     * read must return null for a missing key; write and remove report success, and persist turns
     * a failed write into an exception.
     */
    interface Storage {
        String read(String key);
        boolean write(String key, String value);
        boolean remove(String key);
    }

    public static final class Request {
        public final String actorUserID;
        public final String targetUserID;
        public final String clearMode;
        public final String clientRequestID;
        /**
         * Holds the response stored by recordSuccess, or null while the request is unanswered;
         * complete checks it before deleting.
         */
        final JSONObject response;

        private Request(String actorUserID, String targetUserID, String clearMode,
                        String clientRequestID, JSONObject response) {
            this.actorUserID = actorUserID;
            this.targetUserID = targetUserID;
            this.clearMode = clearMode;
            this.clientRequestID = clientRequestID;
            this.response = response;
        }

        /**
         * Returns a new object with only target, mode and request ID; persist adds actorUserID and
         * any response to it before storing.
         */
        public JSONObject body() {
            JSONObject object = new JSONObject();
            object.put("targetUserID", targetUserID);
            object.put("clearMode", clearMode);
            object.put("clientRequestID", clientRequestID);
            return object;
        }
    }

    private final Storage storage;

    ScopedHistoryClearStore(Storage storage) {
        this.storage = storage;
    }

    public static boolean isValidMode(String clearMode) {
        return "self".equals(clearMode) || "other".equals(clearMode) || "both".equals(clearMode);
    }

    synchronized Request pending(String actorUserID, String targetUserID) {
        validateIdentity(actorUserID, targetUserID);
        String serialized = storage.read(key(actorUserID, targetUserID));
        if (serialized == null) return null;
        JSONObject raw = JSON.parseObject(serialized);
        // Any mismatch throws rather than returning null, because null would let prepare overwrite
        // the record with a fresh ID. The ID must be 8 to 128 letters, digits, underscores or
        // hyphens, which the 36-character UUID from prepare satisfies.
        if (raw == null || !actorUserID.equals(raw.getString("actorUserID"))
                || !targetUserID.equals(raw.getString("targetUserID"))
                || !isValidMode(raw.getString("clearMode"))
                || raw.getString("clientRequestID") == null
                || !raw.getString("clientRequestID").matches("[A-Za-z0-9_-]{8,128}")) {
            throw new IllegalStateException("Invalid pending clear; do not replace its request ID");
        }
        return new Request(actorUserID, targetUserID, raw.getString("clearMode"),
                raw.getString("clientRequestID"), raw.getJSONObject("response"));
    }

    synchronized Request prepare(String actorUserID, String targetUserID, String clearMode) {
        validateIdentity(actorUserID, targetUserID);
        if (!isValidMode(clearMode)) throw new IllegalArgumentException("Invalid clear mode");
        // A stored request with the same mode is returned unchanged, so a retry resends the same
        // ID; a different mode is refused until the stored one is completed.
        Request pending = pending(actorUserID, targetUserID);
        if (pending != null) {
            if (!clearMode.equals(pending.clearMode)) {
                throw new IllegalStateException(
                        "Resolve the pending scope before starting another clear");
            }
            return pending;
        }
        Request request = new Request(actorUserID, targetUserID, clearMode,
                UUID.randomUUID().toString(), null);
        // Written before the request is returned, so the ID is kept even if the caller fails right
        // after sending it.
        persist(request, null);
        return request;
    }

    synchronized void recordSuccess(Request request, JSONObject response) {
        requireCurrent(request);
        persist(request, response);
    }

    /** Forgets the stored request only once its response has been recorded. */
    synchronized boolean complete(Request request) {
        // Returns true when nothing is stored, and false when another request replaced this one or
        // no response is recorded yet. Otherwise it returns the storage's remove result.
        Request current = pending(request.actorUserID, request.targetUserID);
        if (current == null) return true;
        if (!current.clientRequestID.equals(request.clientRequestID)) return false;
        if (current.response == null) return false;
        return storage.remove(key(request.actorUserID, request.targetUserID));
    }

    private void requireCurrent(Request request) {
        Request current = pending(request.actorUserID, request.targetUserID);
        if (current == null || !current.clientRequestID.equals(request.clientRequestID)) {
            throw new IllegalStateException("Pending clear changed");
        }
    }

    private void persist(Request request, JSONObject response) {
        JSONObject body = request.body();
        body.put("actorUserID", request.actorUserID);
        if (response != null) body.put("response", response);
        if (!storage.write(key(request.actorUserID, request.targetUserID), body.toJSONString())) {
            throw new IllegalStateException("Unable to persist clear operation");
        }
    }

    private static String key(String actorUserID, String targetUserID) {
        // The actor's length prefix keeps pairs apart: actor "ab" with target "c" gives "2:abc",
        // while "a" with "bc" gives "1:abc".
        return actorUserID.length() + ":" + actorUserID + targetUserID;
    }

    private static void validateIdentity(String actorUserID, String targetUserID) {
        // Both IDs must be non-empty and different, and the target at most 128 characters; the
        // actor has no length cap.
        if (actorUserID == null || actorUserID.isEmpty() || targetUserID == null
                || targetUserID.isEmpty() || targetUserID.length() > 128
                || actorUserID.equals(targetUserID)) {
            throw new IllegalArgumentException("Invalid clear account pair");
        }
    }
}
