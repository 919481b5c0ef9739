/*
 * Queries the chat service for the status of a call session and reports the outcome through a
 * two-method callback. request posts roomID, queryID and, optionally, deviceSession to the
 * call/session/status path under the chat token URL, authorised by the operation token. The
 * decoded map goes to onSnapshot, and an error goes to onUnavailable. Each instance subscribes
 * under its own random tag, which cancel uses to dispose this instance's requests.
 */
package io.openim.android.ouicalling.livekit;

import io.openim.android.ouicore.api.NiService;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.NetObserver;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.openim.android.ouicore.utils.Constants;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class CallSessionStatusClient {
    interface Callback {
        void onSnapshot(HashMap snapshot);

        void onUnavailable();
    }

    private final String tag = "CallSessionStatus:" + UUID.randomUUID();

    void request(
            String roomID, String queryID, String operationToken,
            long remainingMs, Callback completion) {
        request(roomID, queryID, operationToken, remainingMs, null, completion);
    }

    void request(
            String roomID, String queryID, String operationToken,
            long remainingMs, String deviceSession, Callback completion) {
        // Without a token or a positive time budget, no request is made and onUnavailable is
        // called synchronously.
        if (operationToken == null || operationToken.isEmpty() || remainingMs <= 0) {
            completion.onUnavailable();
            return;
        }
        String endpoint = Constants.getChatTokenUrl();
        // Adds the slash only when it is missing, so base URLs with or without a trailing slash
        // both end up with a single separator.
        if (!endpoint.endsWith("/")) endpoint += "/";
        endpoint += "call/session/status";
        Parameter parameter = new Parameter()
                .add("roomID", roomID)
                .add("queryID", queryID);
        if (deviceSession != null) parameter.add("deviceSession", deviceSession);
        // The timeout is the smaller of the remaining budget and 2,000 ms; for example,
        // remainingMs 500 times out after 500 ms, and 5,000 times out after 2,000 ms.
        N.API(NiService.class).CommNI(endpoint, operationToken, parameter.buildJsonBody())
                .map(OneselfService.turn(HashMap.class))
                .timeout(Math.min(remainingMs, 2_000L), TimeUnit.MILLISECONDS)
                .compose(N.IOMain()).subscribe(new NetObserver<HashMap>(tag) {
                    @Override
                    public void onSuccess(HashMap value) {
                        completion.onSnapshot(value);
                    }

                    @Override
                    protected void onFailure(Throwable error) {
                        completion.onUnavailable();
                    }
                });
    }

    /**
     * Disposes the requests registered under this instance's tag.
     */
    void cancel() {
        N.clearDispose(tag);
    }
}
