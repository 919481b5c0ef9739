/*
 * Deduplicates and serialises policy refreshes triggered by incoming hint messages. consume parses
 * a hint for the bound actor and skips it if it was already handled or the cached policy is
 * already at least as new. Otherwise it starts one Runtime.read per peer. While that read runs,
 * only the newest higher-version hint is queued. bind must come before consume. A new actor or
 * token, or clear, bumps generation so callbacks from older reads are dropped. All state,
 * including completion handling, is guarded by the instance's monitor.
 */
package io.openim.android.ouicore.repository;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

public final class RetentionHintRefresh {
  public interface Runtime {
    RetentionPolicy cached(String peerUserID);
    void changed(String peerUserID);
    void read(String peerUserID, RetentionExchange.Callback callback);
  }

  private final Runtime runtime;
  private final Map<String, RetentionPolicyHint> running = new HashMap<>();
  private final Map<String, RetentionPolicyHint> queued = new HashMap<>();
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  private String actor = "";
  private String token = "";
  private long generation;

  public RetentionHintRefresh(Runtime runtime) {
    this.runtime = runtime;
  }

  /**
   * A null token counts as empty. The same actor and token keep the current state, and anything
   * else resets everything.
   */
  public synchronized void bind(String newActor, String newToken) {
    String current = Objects.toString(newToken, "");
    if (actor.equals(newActor) && token.equals(current)) {
      return;
    }
    clear();
    actor = newActor;
    token = current;
  }

  public synchronized void clear() {
    generation++;
    token = "";
    actor = "";
    running.clear();
    queued.clear();
    seen.clear();
  }

  /**
   * Returns false only for a hint that fails to parse for this actor, or when no token is bound.
   * Skipped and queued hints still return true.
   */
  public synchronized boolean consume(String text) {
    RetentionPolicyHint hint = RetentionPolicyHint.parse(text, actor);
    if (hint == null || token.isEmpty()) {
      return false;
    }
    if (seen.contains(hint.id)) {
      return true;
    }
    RetentionPolicy cached = runtime.cached(hint.peer);
    if (cached != null && hint.conversation.equals(cached.conversationID)
        && cached.version >= hint.version) {
      return true;
    }
    RetentionPolicyHint active = running.get(hint.peer);
    if (active != null) {
      RetentionPolicyHint pending = queued.get(hint.peer);
      // With version 5 running and 7 queued, a hint with version 6 is dropped and a hint with
      // version 8 replaces the queued one.
      if (hint.version > active.version
          && (pending == null || hint.version > pending.version)) {
        queued.put(hint.peer, hint);
      }
      return true;
    }
    start(hint);
    return true;
  }

  /**
   * The generation captured here lets finish ignore reads started before a later bind or clear.
   */
  private void start(RetentionPolicyHint hint) {
    long expected = generation;
    running.put(hint.peer, hint);
    RetentionExchange.Callback callback = new RetentionExchange.Callback() {
      private boolean done;

      @Override
      public void success(RetentionPolicy policy) {
        finish(policy);
      }

      @Override
      public void failure(boolean retryable, String message) {
        finish(null);
      }

      // Ignores repeat calls, calls from an older generation, and calls for a hint that is no
      // longer the running one for its peer.
      private void finish(RetentionPolicy policy) {
        synchronized (RetentionHintRefresh.this) {
          if (done || generation != expected
              || running.get(hint.peer) != hint) {
            return;
          }
          done = true;
          running.remove(hint.peer);
          if (policy != null && hint.conversation.equals(policy.conversationID)
              && policy.version >= hint.version) {
            seen.add(hint.id);
            // Keeps at most 256 handled IDs and evicts the oldest insertion first.
            while (seen.size() > 256) {
              seen.remove(seen.iterator().next());
            }
            runtime.changed(hint.peer);
          }
          RetentionPolicyHint pending = queued.remove(hint.peer);
          // The queued hint runs only if the read failed or returned a version below the queued
          // one.
          if (pending != null
              && (policy == null || pending.version > policy.version)) {
            start(pending);
          }
        }
      }
    };
    // A read that throws synchronously goes through the same failure path, so the running entry is
    // still removed.
    try {
      runtime.read(hint.peer, callback);
    } catch (RuntimeException ignored) {
      callback.failure(false, "");
    }
  }
}
