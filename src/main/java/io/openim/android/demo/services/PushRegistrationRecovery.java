package io.openim.android.demo.services;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/** Runs push registration requests one at a time and coalesces repeated ones for the same binding. */
final class PushRegistrationRecovery {
  private static final long MIN_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);

  private final Executor executor;
  private Request running;
  private Request pending;
  private String lastBinding = "";
  private long lastStartedAt;
  private long generation;

  PushRegistrationRecovery(Executor executor) {
    this.executor = executor;
  }

  /**
   * Null or empty bindings are ignored. While a request runs, a new one is only queued. Otherwise,
   * a repeat of the last started binding within 30 seconds of its start time is dropped.
   */
  void request(String binding, long at, Runnable action) {
    if (binding == null || binding.isEmpty()) return;
    Request request;
    synchronized (this) {
      request = new Request(binding, at, generation, action);
      if (running != null) {
        // The running request already covers the same binding in the same generation; any other
        // request replaces whatever is queued and runs once the current one finishes.
        pending = running.binding.equals(binding) && running.generation == generation ? null : request;
        return;
      }
      // A time earlier than the last start never counts as a repeat. For example, after a start at
      // 100000, the same binding at 120000 is dropped and at 130000 it runs.
      if (binding.equals(lastBinding) && at >= lastStartedAt && at - lastStartedAt < MIN_INTERVAL_MS) return;
      start(request);
    }
    // Submitted outside the lock, so the action never runs while this monitor is held, even with
    // an executor that runs inline.
    submit(request);
  }

  /** Starts a new generation and drops any queued request. */
  synchronized void clear() {
    // A new generation stops the running request from absorbing a new one for the same binding.
    // Resetting lastBinding lifts the 30-second window.
    generation ++;
    pending = null;
    lastBinding = "";
  }

  private void start(Request request) {
    running = request;
    lastBinding = request.binding;
    lastStartedAt = request.at;
  }

  private void submit(Request request) {
    executor.execute(() -> {
      try {
        request.action.run();
      } finally {
        Request next;
        // The queued request becomes running under the same lock that clears running, so request()
        // never sees an idle gap between the two.
        synchronized (this) {
          next = pending;
          pending = null;
          running = null;
          if (next != null) start(next);
        }
        if (next != null) submit(next);
      }
    });
  }

  private static final class Request {
    final String binding;
    final long at;
    final long generation;
    final Runnable action;
    Request(String binding, long at, long generation, Runnable action) {
      this.binding = binding;
      this.at = at;
      this.generation = generation;
      this.action = action;
    }
  }
}
