/*
 * Fetches an RTC server URL and access token for a room from the chat server's user/rtc/get_token
 * endpoint, authenticated with the current chat token. request checks its inputs and sends the
 * call, optionally through a pinned route. It turns the reply into a map, rejects it if the login
 * session changed in the meantime, and parses it into Credentials for the Callback. A per-call
 * epoch lets cancel and newer requests silence older replies. Each success stores its route and
 * rtc config, so later requests reuse the route and useStandbyAfterFailure can switch to another
 * host.
 */
package io.openim.android.ouicalling.livekit;

import android.os.SystemClock;
import android.text.TextUtils;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RtcRequestEvidence;
import io.openim.android.ouicore.net.EndpointPolicy;
import io.openim.android.ouicore.net.PlatformRtcConfig;
import io.openim.android.ouicore.net.RXRetrofit.Exception.RXRetrofitException;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.net.RtcEndpointRoute;
import io.openim.android.ouicore.utils.Constants;
import io.openim.android.ouicore.utils.L;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class LiveKitTokenClient {
    private static final String TAG = "LiveKitTokenClient";
    private static final String TOKEN_PATH = "user/rtc/get_token";

    /**
     * Unique per instance; every subscription made by request carries it, and cancel passes it to
     * N.clearDispose.
     */
    private final String requestTag = "LiveKitTokenClient:" + UUID.randomUUID();
    /**
     * rtc config from the last successful reply; useStandbyAfterFailure reads its fallback hosts,
     * and clearRoute drops it.
     */
    private PlatformRtcConfig lastConfig;
    /**
     * Incremented by each request and by cancel; a reply whose captured epoch no longer matches is
     * dropped, so only the newest request can reach its callback.
     */
    private volatile long requestEpoch;
    /**
     * Route for the next request: set by a successful reply, pinRoute or useStandbyAfterFailure,
     * and null after clearRoute.
     */
    private RtcEndpointRoute route;

    void request(String roomName, String identity, Callback callback) {
        // Bumped before validation, so even a call that fails its checks silences any reply still
        // pending from an older call.
        long epoch = ++requestEpoch;
        RtcRequestEvidence evidence = new RtcRequestEvidence();
        // Snapshot so a pinRoute made while this request is in flight doesn't change the route it
        // sends with and parses with.
        RtcEndpointRoute route = this.route;
        // These early failures call the callback directly on the caller's thread, before any
        // network work.
        if (TextUtils.isEmpty(roomName) || TextUtils.isEmpty(identity)) {
            fail(callback, new RtcRequestEvidence.Failure("InvalidIdentity", null, evidence));
            return;
        }
        // A missing login certificate gives an empty token, which the next check reports as
        // MissingChatSession.
        String requestedChatToken = BaseApp.inst().loginCertificate == null ? "" : BaseApp.inst().loginCertificate.chatToken;
        if (TextUtils.isEmpty(requestedChatToken)) {
            fail(callback, new RtcRequestEvidence.Failure("MissingChatSession", null, evidence));
            return;
        }
        Parameter param = new Parameter().add("room", roomName).add("identity", identity);
        long start = SystemClock.elapsedRealtime();
        L.i(TAG, "token request start room=" + roomName + ", identity=" + identity);
        // An RXRetrofitException from OneselfService.turn becomes BusinessError and any other
        // parse error becomes InvalidResponse; every Failure carries the same evidence object the
        // request filled in, and the whole chain times out after 10 seconds.
        N.API(NiService.class).rtcToken(buildTokenUrl(), requestedChatToken, param.buildJsonBody(), evidence, route)
            .map(responseBody -> {
                try {
                    return OneselfService.turn(HashMap.class).apply(responseBody);
                } catch (RXRetrofitException exception) {
                    throw new RtcRequestEvidence.Failure("BusinessError", exception, evidence);
                } catch (Exception exception) {
                    throw new RtcRequestEvidence.Failure("InvalidResponse", exception, evidence);
                }
            })
            .map(map -> {
                // Discarded as ObsoleteSession if the certificate is gone, if identity isn't the
                // logged-in user ID, or if the chat token changed since the request was sent.
                if (BaseApp.inst().loginCertificate == null
                    || !identity.equals(BaseApp.inst().loginCertificate.userID)
                    || !requestedChatToken.equals(BaseApp.inst().loginCertificate.chatToken)) {
                    throw new RtcRequestEvidence.Failure("ObsoleteSession", null, evidence);
                }
                // The host recorded in evidence feeds parseCredentials, which captures a route
                // from it only when no route was pinned.
                String callHost = evidence.host();
                try {
                    return parseCredentials(map, callHost, route);
                } catch (RuntimeException exception) {
                    throw new RtcRequestEvidence.Failure("InvalidResponse", exception, evidence);
                }
            })
            .timeout(10, TimeUnit.SECONDS)
            .compose(N.IOMain())
            .subscribe(new NetObserver<Credentials>(requestTag) {
                @Override public void onError(Throwable exception) {
                    onFailure(exception);
                }

                @Override public void onSuccess(Credentials credentials) {
                    // A reply from a superseded or cancelled call touches neither the stored state
                    // nor the callback.
                    if (epoch != requestEpoch) return;
                    L.i(TAG, "token request success room=" + roomName
                        + ", costMs=" + (SystemClock.elapsedRealtime() - start));
                    // Stored so the next request reuses this route and useStandbyAfterFailure has
                    // hosts to try.
                    LiveKitTokenClient.this.route = credentials.route;
                    lastConfig = credentials.rtcConfig;
                    callback.onSuccess(credentials);
                }

                @Override protected void onFailure(Throwable exception) {
                    if (epoch != requestEpoch) return;
                    L.e(TAG, "token request failed room=" + roomName
                        + ", costMs=" + (SystemClock.elapsedRealtime() - start)
                        + ", errorClass=" + exception.getClass().getSimpleName());
                    // A Failure produced earlier in the chain passes through unchanged; anything
                    // else, such as a timeout, is wrapped as RequestFailed when
                    // RtcRequestEvidence.failure finds no Failure in it.
                    fail(callback, RtcRequestEvidence.failure(exception) == null
                        ? new RtcRequestEvidence.Failure("RequestFailed", exception, evidence)
                        : exception);
                }
            });
    }

    /**
     * Every failure reports code -1 and the same localized message; the cause travels only in the
     * exception.
     */
    private static void fail(Callback callback, Throwable exception) {
        callback.onFailure(-1, BaseApp.inst().getString(R.string.voice_token_fetch_failed), exception);
    }

    /**
     * The epoch bump makes a reply still in flight a no-op even if disposal comes too late to stop
     * it.
     */
    void cancel() {
        requestEpoch++;
        N.clearDispose(requestTag);
    }

    /**
     * Moves to the first fallback host of the last config that RtcEndpointRoute.capture accepts,
     * skipping hosts it rejects; with no stored config or no accepted host, the route stays
     * unchanged.
     */
    void useStandbyAfterFailure() {
        if (lastConfig == null) return;
        for (String host : lastConfig.fallbackEntryHosts) {
            try {
                route = RtcEndpointRoute.capture(host);
                return;
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * The next request then goes out without a route, and useStandbyAfterFailure does nothing
     * until a new success.
     */
    void clearRoute() {
        route = null;
        lastConfig = null;
    }

    /**
     * Takes effect from the next request; a request already running keeps its snapshot.
     */
    void pinRoute(RtcEndpointRoute route) {
        this.route = route;
    }

    /**
     * Joins with exactly one slash: a base ending in /api gives /api/user/rtc/get_token, and a
     * base ending in /api/ gives the same URL.
     */
    private static String buildTokenUrl() {
        String chatHost = Constants.getChatTokenUrl();
        return chatHost.endsWith("/")
            ? chatHost + TOKEN_PATH
            : chatHost + "/" + TOKEN_PATH;
    }

    /**
     * Same parse with no pinned route, so any route comes from host alone.
     */
    static Credentials parseCredentials(HashMap response, String host) {
        return parseCredentials(response, host, null);
    }

    static Credentials parseCredentials(HashMap response, String host,
        RtcEndpointRoute requestRoute) {
        // A pinned route wins; otherwise a route is captured from host only if EndpointPolicy
        // allows it, and otherwise the credentials carry no route.
        RtcEndpointRoute callRoute = requestRoute != null
            ? requestRoute
            : host != null && EndpointPolicy.allowedHost(host)
                ? RtcEndpointRoute.capture(host) : null;
        // Fields are read from the data object when the reply wraps one, else from the reply
        // itself.
        Map payload = unwrapPayload(response);
        // Aliases are tried in order, so serverUrl beats wsUrl when both are set.
        String serverUrl = firstString(payload, "serverUrl", "serverURL", "wsUrl", "wsURL", "url");
        String token = firstString(payload, "token", "participantToken", "accessToken");
        if (TextUtils.isEmpty(serverUrl)
            || !(serverUrl.startsWith("wss://") || serverUrl.startsWith("ws://"))
            || TextUtils.isEmpty(token)) {
            throw new IllegalArgumentException("Invalid RTC credentials");
        }
        // The raw host, not the chosen route, goes to PlatformRtcConfig.parse, together with the
        // current wall-clock time.
        return new Credentials(serverUrl, token,
            PlatformRtcConfig.parse(payload.get("rtcConfig"), host, System.currentTimeMillis(),
                callRoute), callRoute);
    }

    /**
     * A null reply becomes an empty map, which parseCredentials then rejects for its missing URL.
     */
    private static Map unwrapPayload(Map response) {
        if (response == null) return new HashMap();
        Object data = response.get("data");
        return data instanceof Map ? (Map) data : response;
    }

    /**
     * Values that aren't strings are skipped, the chosen value is trimmed, and an empty string
     * comes back when no alias matches.
     */
    private static String firstString(Map payload, String... fieldNames) {
        for (String fieldName : fieldNames) {
            Object value = payload.get(fieldName);
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                return ((String) value).trim();
            }
        }
        return "";
    }

    /**
     * Result of one token request; route is null when no route was pinned or captured.
     */
    static final class Credentials {
        final RtcEndpointRoute route;
        final String serverUrl;
        final String token;
        final PlatformRtcConfig rtcConfig;

        /**
         * The shorter constructors leave rtcConfig, and route, null.
         */
        Credentials(String serverUrl, String token) {
            this(serverUrl, token, null);
        }

        Credentials(String serverUrl, String token, PlatformRtcConfig rtcConfig) {
            this(serverUrl, token, rtcConfig, null);
        }

        Credentials(String serverUrl, String token, PlatformRtcConfig rtcConfig,
            RtcEndpointRoute route) {
            this.route = route;
            this.serverUrl = serverUrl;
            this.token = token;
            this.rtcConfig = rtcConfig;
        }
    }

    interface Callback {
        void onSuccess(Credentials credentials);
        void onError(int code, String message);

        /**
         * Implementors that override only onError never see the exception; override onFailure to
         * get the Failure with its evidence.
         */
        default void onFailure(int code, String message, Throwable exception) {
            onError(code, message);
        }
    }
}
