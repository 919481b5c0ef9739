/*
 * Connects RetentionExchange to SharedPreferences storage and a Retrofit POST transport, and holds
 * process-wide state: a policy cache, a hint refresher, listeners and a session generation
 * counter. Each instance captures actor, peer, token and generation when it is built. current()
 * must stay true for a request to be sent and for a result to be delivered. Static entry points
 * rebind the cache and hints to the current login before use. clearPolicySession bumps the
 * generation, so every existing instance stops counting as current.
 */
package io.openim.android.ouicore.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Base64;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Common;
import io.reactivex.Observable;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.HttpException;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

public final class RetentionRepository {
  public static final boolean CLIENT_BOUNDARY_READY = true;
  private static final AtomicLong SESSION_GENERATION = new AtomicLong();
  private static final CopyOnWriteArrayList<Listener> LISTENERS =
      new CopyOnWriteArrayList<>();

  /**
   * Both objects are created on first use of the holder. The cache uses elapsedRealtime as its
   * clock and schedules delayed work on the UI handler.
   */
  private static final class PolicyCacheHolder {
    static final RetentionPolicyCache CACHE = new RetentionPolicyCache(
        () -> SystemClock.elapsedRealtime(),
        (delay, action) -> Common.UIHandler.postDelayed(action, delay));
    static final RetentionHintRefresh HINTS = new RetentionHintRefresh(
        new RetentionHintRefresh.Runtime() {
      @Override
      public RetentionPolicy cached(String peerUserID) {
        return cachedPolicy(peerUserID);
      }

      @Override
      public void changed(String peerUserID) {
        for (Listener listener : LISTENERS) {
          listener.changed(peerUserID);
        }
      }

      @Override
      public void read(String peerUserID, RetentionExchange.Callback callback) {
        // Hint refreshes read through a new repository for the current actor, so they pass the
        // same session checks and, on success, go into the cache through remember.
        new RetentionRepository(
                BaseApp.inst(), currentActor(), peerUserID)
                .read(new Callback() {
                  @Override
                  public void success(RetentionPolicy policy) {
                    callback.success(policy);
                  }

                  @Override
                  public void failure(boolean retry, String message) {
                    callback.failure(retry, message);
                  }
                });
      }
    });
  }

  public interface Listener {
    void changed(String peerUserID);
  }

  public static void addListener(Listener listener) {
    // addIfAbsent keeps a listener from being notified twice.
    LISTENERS.addIfAbsent(listener);
  }

  public static void removeListener(Listener listener) {
    LISTENERS.remove(listener);
  }

  public static void clearPolicySession() {
    // Bumping the counter makes current() false for every existing instance, so their in-flight
    // replies are dropped.
    SESSION_GENERATION.incrementAndGet();
    PolicyCacheHolder.CACHE.clear();
    PolicyCacheHolder.HINTS.clear();
  }

  public static boolean consumeSettingsHint(String content) {
    PolicyCacheHolder.HINTS.bind(currentActor(), currentToken());
    return PolicyCacheHolder.HINTS.consume(content);
  }

  public static RetentionPolicy cachedPolicy(String peerUserID) {
    PolicyCacheHolder.CACHE.bind(currentActor(), currentToken());
    return PolicyCacheHolder.CACHE.get(peerUserID);
  }

  /**
   * Actor and token are captured once. Each page request also requires that the cache's own check
   * still passes and that the login is unchanged, so a scan started under one login never fetches
   * pages under another.
   */
  public static void refreshAccountPolicies() {
    String actorID = currentActor();
    String tokenValue = currentToken();
    PolicyCacheHolder.HINTS.bind(actorID, tokenValue);
    PolicyCacheHolder.CACHE.bind(actorID, tokenValue);
    PolicyCacheHolder.CACHE.refresh((current, callback) -> RetentionPolicySync.scan(
        actorID,
        (page, pageCallback) ->
            readSyncPage(
                page,
                tokenValue,
                () -> current.getAsBoolean()
                    && actorID.equals(currentActor())
                    && tokenValue.equals(currentToken()),
                pageCallback),
        callback));
  }

  private final RetentionExchange exchange;
  private final String actor;
  private final String peer;
  private final String sessionToken;
  private final long sessionGeneration;

  public RetentionRepository(Context context, String actor, String peer) {
    this.actor = actor;
    this.peer = peer;
    sessionToken = currentToken();
    sessionGeneration = SESSION_GENERATION.get();
    // URL-safe Base64 never produces '.', so the separator between the encoded actor and peer is
    // unambiguous.
    String key = encode(actor) + "." + encode(peer);
    SharedPreferences prefs = context.getApplicationContext()
        .getSharedPreferences("retention_pending_v2", Context.MODE_PRIVATE);
    exchange = new RetentionExchange(
        actor,
        peer,
        this::current,
        new RetentionExchange.Store() {
          @Override
          public String load() {
            return prefs.getString(key, null);
          }

          @Override
          public boolean save(String json) {
            // commit writes synchronously and reports success. The exchange relies on this to know
            // the body is stored before it sends the request.
            return prefs.edit().putString(key, json).commit();
          }

          @Override
          public boolean clear() {
            return prefs.edit().remove(key).commit();
          }
        },
        (method, body, reply) -> transport(method, body, sessionToken, this::current, reply));
  }

  private static String encode(String value) {
    return Base64.encodeToString(
        value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Returns an empty string when there is no app instance or no login, and callers treat that as
   * "not current".
   */
  public static String currentActor() {
    return BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
        ? "" : Objects.toString(BaseApp.inst().loginCertificate.userID, "");
  }

  private static String currentToken() {
    return BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
        ? "" : Objects.toString(BaseApp.inst().loginCertificate.chatToken, "");
  }

  /**
   * A new login with the same user ID but a new token makes this false, and so does any
   * clearPolicySession since construction.
   */
  public boolean current() {
    return sessionGeneration == SESSION_GENERATION.get()
        && !sessionToken.isEmpty()
        && sessionToken.equals(currentToken())
        && !actor.isEmpty()
        && !peer.isEmpty()
        && !actor.equals(peer)
        && actor.equals(currentActor());
  }

  public JSONObject pending() {
    return exchange.pending();
  }

  public interface Callback extends RetentionExchange.Callback {}

  /**
   * A success is dropped if the session has changed. Otherwise the policy goes into the cache
   * bound to this instance's actor and token, and the caller gets what the cache then holds for
   * the peer. Failures pass through unchanged.
   */
  private Callback remember(Callback callback) {
    return new Callback() {
      @Override
      public void failure(boolean retryable, String message) {
        callback.failure(retryable, message);
      }

      @Override
      public void success(RetentionPolicy policy) {
        if (!current()) {
          return;
        }
        PolicyCacheHolder.CACHE.bind(actor, sessionToken);
        PolicyCacheHolder.CACHE.remember(policy);
        callback.success(PolicyCacheHolder.CACHE.get(peer));
      }
    };
  }

  public void read(Callback callback) {
    exchange.read(remember(callback));
  }

  public void save(RetentionPolicy policy, int days, Callback callback) {
    exchange.save(policy, days, remember(callback));
  }

  /**
   * Uses this instance's captured token and its current() check for every page.
   */
  public void syncPolicies(RetentionPolicySync.Callback callback) {
    RetentionPolicySync.scan(
        actor,
        (page, pageCallback) -> readSyncPage(
            page, sessionToken, this::current, pageCallback),
        callback);
  }

  /**
   * A missing, non-integral or non-zero errCode, or an exception from callback.success, is routed
   * to failure. Every failure reaches the callback with the same message, whatever the HTTP code.
   */
  private static void readSyncPage(
      JSONObject page,
      String tokenValue,
      BooleanSupplier current,
      RetentionPolicySync.PageCallback callback) {
    transport("sync", page, tokenValue, current, new RetentionExchange.Reply() {
      @Override
      public void success(JSONObject json) {
        Object code = json == null ? null : json.get("errCode");
        if (!(code instanceof Integer) && !(code instanceof Long)
            || ((Number) code).longValue() != 0L) {
          failure(0);
          return;
        }
        try {
          callback.success(json.getJSONObject("data"));
        } catch (RuntimeException ignored) {
          failure(0);
        }
      }

      @Override
      public void failure(int httpCode) {
        callback.failure("暂时无法同步设置，请刷新");
      }
    });
  }

  /**
   * Without a token, or once the session is stale, the reply fails with 0 and no request is made.
   * Otherwise each body key is copied into the JSON parameters and posted to
   * "message/retention/<method>" with the token header. The call times out after 12 seconds and
   * delivers its result through N.IOMain.
   */
  private static void transport(
      String method,
      JSONObject body,
      String tokenValue,
      BooleanSupplier current,
      RetentionExchange.Reply reply) {
    if (!current.getAsBoolean() || tokenValue.isEmpty()) {
      reply.failure(0);
      return;
    }
    Parameter parameters = new Parameter();
    for (String key : body.keySet()) {
      parameters.add(key, body.get(key));
    }
    N.APIWithoutReplay(Service.class).call(
        "message/retention/" + method,
        tokenValue,
        parameters.buildJsonBody())
        .map(ResponseBody::string)
        .timeout(12, TimeUnit.SECONDS)
        .compose(N.IOMain())
        .subscribe(new NetObserver<String>("Retention") {
          @Override
          protected void onFailure(Throwable error) {
            // HTTP errors report their status code. Timeouts and other errors report 0, which
            // RetentionExchange treats as an unknown outcome.
            reply.failure(
                error instanceof HttpException
                    ? ((HttpException) error).code()
                    : 0);
          }

          @Override
          public void onSuccess(String text) {
            // The session is checked again because it may change while the call is in flight.
            // Unparseable text also becomes failure 0.
            if (!current.getAsBoolean()) {
              reply.failure(0);
              return;
            }
            JSONObject json;
            try {
              json = JSON.parseObject(text);
            } catch (RuntimeException ignored) {
              reply.failure(0);
              return;
            }
            reply.success(json);
          }
        });
  }

  public interface Service {
    @POST
    Observable<ResponseBody> call(
        @Url String api,
        @Header("token") String token,
        @Body RequestBody body);
  }
}
