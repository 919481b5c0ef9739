/*
 * Runs the read ("get") and save ("set") retention-policy calls for one actor/peer pair. A save is
 * first written through Store, so a save whose outcome is unknown can be sent again unchanged.
 * save checks the session, validates the policy's scope, claims the shared WRITING slot for the
 * pair, builds the body with RetentionRequest.prepare, persists it and sends it through Transport.
 * The Reply built in request acts only on its first outcome and releases the claim. It clears the
 * stored body only when the server confirms or clearly rejects that exact request. Callback then
 * gets either a validated policy or a failure marked retryable or not.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public final class RetentionExchange {
  // In-flight save claims, one per actor/peer pair, shared by all instances.
  private static final Map<String, Object> WRITING = new HashMap<>();

  private final String actor;
  private final String peer;
  private final String key;
  private final BooleanSupplier current;
  private final Store store;
  private final Transport transport;

  /**
   * The claim key puts the actor's length first: actor "ab" with peer "c" gives "2:abc", while "a"
   * with "bc" gives "1:abc", so the two pairs never share a WRITING slot.
   */
  public RetentionExchange(
      String actor,
      String peer,
      BooleanSupplier current,
      Store store,
      Transport transport) {
    this.actor = actor;
    this.peer = peer;
    this.current = current;
    this.store = store;
    this.transport = transport;
    // Length prefix keeps the actor/peer split unambiguous.
    key = actor.length() + ":" + actor + peer;
  }

  /**
   * Puts the two IDs in lexicographic order so both users derive the same ID: ("u2","u1") and
   * ("u1","u2") both give "si_u1_u2".
   */
  public static String conversationID(String actor, String peer) {
    return actor.compareTo(peer) < 0
        ? "si_" + actor + "_" + peer
        : "si_" + peer + "_" + actor;
  }

  /**
   * Throws IllegalArgumentException for an empty or self pair, or when the policy's peer or
   * conversation ID does not match this pair.
   */
  public static void validateScope(RetentionPolicy policy, String actor, String peer) {
    if (actor.isEmpty() || peer.isEmpty() || actor.equals(peer)
        || !peer.equals(policy.peerUserID)
        || !conversationID(actor, peer).equals(policy.conversationID)) {
      throw new IllegalArgumentException("Policy scope mismatch");
    }
  }

  /**
   * Returns null when nothing is stored. A stored body that does not parse, or that fails
   * validation against this peer, throws instead of being returned.
   */
  public JSONObject pending() {
    String text = store.load();
    if (text == null) {
      return null;
    }
    JSONObject value = JSON.parseObject(text);
    RetentionRequest.validatePending(peer, value);
    return value;
  }

  /**
   * A read passes null for both the pending body and the claim, so its reply never touches the
   * store or WRITING.
   */
  public void read(Callback callback) {
    request("get", new JSONObject().fluentPut("peerUserID", peer), null, null, callback);
  }

  /**
   * The session is checked before any claim is taken. Scope and canChange failures are caught
   * together and reported as one failure.
   */
  public void save(RetentionPolicy policy, int days, Callback callback) {
    if (!current.getAsBoolean()) {
      callback.failure(true, "登录身份已变化，请重新进入");
      return;
    }
    try {
      validateScope(policy, actor, peer);
      if (!policy.canChange()) {
        throw new IllegalArgumentException();
      }
    } catch (RuntimeException ignored) {
      callback.failure(true, "自动清理暂不可用");
      return;
    }

    // Each call gets a fresh claim object, and release removes an entry only if it still maps to
    // that object. A finishing save therefore never frees a newer save's slot.
    Object claim = new Object();
    synchronized (WRITING) {
      // While a save for this pair is in flight, a second save is refused at once and nothing is
      // sent.
      if (WRITING.containsKey(key)) {
        callback.failure(false, "正在保存，请稍候");
        return;
      }
      WRITING.put(key, claim);
    }

    JSONObject body;
    try {
      // If a body is already stored, prepare returns a copy of it, keeping the original
      // clientRequestID. If persisting fails or pending() throws, the claim is freed and nothing
      // is sent.
      body = RetentionRequest.prepare(
          policy, days, pending(), UUID.randomUUID().toString());
      if (!store.save(body.toJSONString())) {
        throw new IllegalStateException();
      }
    } catch (RuntimeException ignored) {
      release(claim);
      callback.failure(false, "请先确认上次保存结果，不能替换原请求");
      return;
    }
    request("set", body, body, claim, callback);
  }

  /**
   * Compares the in-flight body with what is stored now, field by field. The store is cleared only
   * while it still holds this exact request. pending() may throw here, and every caller catches
   * that.
   */
  private boolean samePending(JSONObject value) {
    JSONObject current = pending();
    return current != null
        && value.getString("peerUserID").equals(current.getString("peerUserID"))
        && value.getString("clientRequestID").equals(current.getString("clientRequestID"))
        && value.getIntValue("days") == current.getIntValue("days")
        && value.getLongValue("expectedVersion")
            == current.getLongValue("expectedVersion")
        && value.getBooleanValue("confirmImmediateCleanup")
            == current.getBooleanValue("confirmImmediateCleanup");
  }

  /**
   * Reads pass a null claim, so they return here.
   */
  private void release(Object claim) {
    if (claim == null) {
      return;
    }
    synchronized (WRITING) {
      WRITING.remove(key, claim);
    }
  }

  /**
   * If the session is no longer current, the claim is released and the callback is never invoked.
   */
  private void request(
      String method,
      JSONObject body,
      JSONObject pending,
      Object claim,
      Callback callback) {
    if (!current.getAsBoolean()) {
      release(claim);
      return;
    }
    Reply reply = new Reply() {
      private boolean finished;

      // Only the first outcome gets through. The claim is released before the session check, so a
      // reply for a changed login frees the slot but is dropped silently.
      private boolean begin() {
        if (finished) {
          return false;
        }
        finished = true;
        release(claim);
        return current.getAsBoolean();
      }

      // A retryable outcome for a save stays retryable only if the stored body is still this
      // request and clearing it succeeded. Otherwise the body is kept and the failure is marked
      // non-retryable, which leads the user to resend the original request.
      private void reject(boolean retryable) {
        if (retryable && pending != null) {
          try {
            if (!samePending(pending) || !store.clear()) {
              retryable = false;
            }
          } catch (RuntimeException ignored) {
            retryable = false;
          }
        }
        callback.failure(
            retryable,
            retryable
                ? "设置未保存，请刷新后重试。"
                : (pending == null ? "暂时无法读取设置，请刷新" : "保存结果尚未确认，可重试原请求"));
      }

      @Override
      public void failure(int code) {
        if (!begin()) {
          return;
        }
        // 400, 401, 403 and 409 count as definite rejections. Any other code, including 0 from
        // transport or parse errors, leaves the outcome unknown.
        boolean retry = code == 400 || code == 401 || code == 403 || code == 409;
        reject(retry);
      }

      @Override
      public void success(JSONObject json) {
        if (!begin()) {
          return;
        }
        RetentionPolicy policy;
        try {
          // A missing or non-integral errCode is treated as an unknown outcome. Among non-zero
          // codes, only 1001 and 1002 count as definite rejections.
          Object code = json == null ? null : json.get("errCode");
          if (!(code instanceof Integer) && !(code instanceof Long)) {
            throw new IllegalArgumentException();
          }
          long value = ((Number) code).longValue();
          if (value != 0L) {
            reject(value == 1001L || value == 1002L);
            return;
          }
          policy = RetentionPolicy.parse(json.getJSONObject("data"), peer);
          validateScope(policy, actor, peer);
          // A save is confirmed only if the policy is executionReady, has the same days and a
          // version above expectedVersion (an expectedVersion of 4 needs at least 5), and the
          // store still holds this body and clears it.
          if (pending != null
              && (!policy.executionReady
                  || policy.days != pending.getIntValue("days")
                  || policy.version <= pending.getLongValue("expectedVersion")
                  || !samePending(pending) || !store.clear())) {
            throw new IllegalStateException();
          }
        } catch (RuntimeException ignored) {
          reject(false);
          return;
        }
        callback.success(policy);
      }
    };

    // The transport gets a fresh JSONObject, not the stored one. A synchronous throw is reported
    // as status 0, an unknown outcome.
    try {
      transport.call(method, new JSONObject(body), reply);
    } catch (RuntimeException ignored) {
      reply.failure(0);
    }
  }

  /**
   * load returns null when nothing is stored. save and clear report success as booleans, and the
   * outcome logic depends on those booleans.
   */
  public interface Store {
    String load();
    boolean save(String json);
    boolean clear();
  }

  public interface Reply {
    void success(JSONObject json);
    void failure(int httpCode);
  }

  public interface Transport {
    void call(String method, JSONObject body, Reply reply);
  }

  public interface Callback {
    void success(RetentionPolicy policy);
    void failure(boolean retryable, String message);
  }
}
