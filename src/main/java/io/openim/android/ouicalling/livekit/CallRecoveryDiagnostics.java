/*
 * Turns call setup and recovery events into local traces and diagnostic records. lifecycle,
 * acceptedSetupTimeout and report write a local trace (CallLocalTrace or RecoveryTrace) before
 * checking ClientDiagnostics.enabled(), so that trace is kept even when diagnostics are off; only
 * past that check are evidence maps passed to ClientDiagnostics.record or lines written to the
 * OpenIM SDK log. report builds its base map with snapshot, and both report and credentialRenewal
 * pass it through addRequestEvidence, which overlays details taken from an RtcRequestEvidence
 * failure. event hands its SDK log write to CallDiagnosticLog.enqueue as a task that first
 * re-checks the caller's generation supplier.
 */
package io.openim.android.ouicalling.livekit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import io.openim.android.ouicore.diagnostics.ClientDiagnostics;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.diagnostics.RtcRequestEvidence;
import io.openim.android.sdk.OpenIMClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class CallRecoveryDiagnostics {
    /**
     * CallLocalTrace is written regardless of the diagnostics switch; only the logcat line depends
     * on ClientDiagnostics.enabled().
     */
    public static void lifecycle(String roomID, String stage, String detail) {
        CallLocalTrace.lifecycle(roomID, stage, detail);
        if (!ClientDiagnostics.enabled()) return;
        Log.i("CallLifecycle", "room=" + roomID + " event=" + stage + " detail=" + detail);
    }

    public static void acceptedSetupTimeout(
            Context context, String roomID, long waitedMs,
            boolean localReachedStream, boolean peerPresent, boolean peerReachedStream) {
        // Picks the first unmet condition: local not ready gives accepted_local_not_ready, local
        // ready with the peer absent gives accepted_peer_absent, and otherwise
        // accepted_peer_not_ready; peerReachedStream does not affect the stage and is only logged.
        String stage = !localReachedStream ? "accepted_local_not_ready"
                : !peerPresent ? "accepted_peer_absent" : "accepted_peer_not_ready";
        RecoveryTrace.record("call_failure", stage, 0);
        if (!ClientDiagnostics.enabled()) return;
        Map<String, Object> evidence = new HashMap<>();
        evidence.put("stage", "rtc_join");
        evidence.put("reason", "deadline");
        evidence.put("target", "rtc_ws");
        // Caps the recorded wait at 86,400,000 ms; for example, a wait of 90,000,000 ms is stored
        // as 86,400,000, while the SDK log below keeps the raw value.
        evidence.put("elapsedMs", Math.min(86_400_000L, waitedMs));
        ClientDiagnostics.record(
                "rtc_join_failed", false, roomID, null, null, evidence, false);
        // A failing SDK log call is swallowed with only a warning, so the lifecycle record below
        // still runs.
        try {
            OpenIMClient.getInstance().logs(4, "CallRecovery", 0,
                    "Accepted call setup timed out", "",
                    "roomID", roomID, "stage", stage,
                    "elapsedMs", String.valueOf(waitedMs),
                    "localReady", String.valueOf(localReachedStream),
                    "peerPresent", String.valueOf(peerPresent),
                    "peerReady", String.valueOf(peerReachedStream));
        } catch (Exception ignored) {
            Log.w("CallRecovery", "diagnostic log unavailable");
        }
        // For example, local ready true, peer present false and peer ready false yields the detail
        // local_true_peer_false_ready_false.
        lifecycle(roomID, stage,
                "local_" + localReachedStream + "_peer_" + peerPresent
                        + "_ready_" + peerReachedStream);
    }

    static void event(
            Context context, String roomID, long generation, String stage,
            long elapsedMs, Boolean publishActive, Boolean subscriptionActive,
            boolean muted, String route, String privacyNetwork, BooleanSupplier currentGeneration) {
        if (!ClientDiagnostics.enabled()) return;
        // Drops any stage that is not 1 to 80 lowercase letters, digits or underscores, so only
        // such tokens reach the log fields; audio_ready passes, while Audio-Ready is dropped.
        if (!stage.matches("[a-z0-9_]{1,80}")) return;
        // When audio becomes ready, each of the four listed failure kinds is recorded for this
        // room with the second argument true and the stage rtc_join, before the log line below.
        if ("audio_ready".equals(stage) || "sdk_audio_ready".equals(stage)) {
            for (String failure : Arrays.asList("rtc_join_failed", "reconnect_failed",
                    "local_audio_publish_failed", "remote_audio_subscribe_failed")) {
                ClientDiagnostics.record(failure, true, roomID, null, null,
                        Collections.singletonMap("stage", "rtc_join"), false);
            }
        }
        Log.i("CallRecovery", "stage=" + stage + " attempt=" + generation);
        // The write is deferred; it checks currentGeneration first, so a superseded attempt writes
        // nothing, and it reads the package info only when it runs.
        CallDiagnosticLog.enqueue(() -> {
            if (!currentGeneration.getAsBoolean()) return;
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Fields alternate key and value; the optional pairs below are appended only when
                // their value is present.
                List<String> fields = new ArrayList<>(Arrays.asList(
                        "roomID", roomID, "attempt", String.valueOf(generation), "stage", stage,
                        "appVersion", packageInfo.versionName, "buildNumber", String.valueOf(packageInfo.versionCode),
                        "rtcSDK", "2.30.0", "microphoneMuted", String.valueOf(muted),
                        "audioRoute", route, "networkType", privacyNetwork));
                if (publishActive != null) {
                    fields.add("localAudioPublished");
                    fields.add(publishActive.toString());
                }
                if (subscriptionActive != null) {
                    fields.add("remoteAudioSubscribed");
                    fields.add(subscriptionActive.toString());
                }
                // A negative elapsedMs leaves the elapsedMs pair out.
                if (elapsedMs >= 0) {
                    fields.add("elapsedMs");
                    fields.add(String.valueOf(elapsedMs));
                }
                OpenIMClient.getInstance().logs(4, "CallRecovery", 0, "Call recovery lifecycle", "",
                        fields.toArray(new String[0]));
            } catch (Exception ignored) {
                Log.w("CallRecovery", "diagnostic log unavailable");
            }
        });
    }

    /**
     * Delegates to the full overload with a null failure.
     */
    static void report(
            String roomID, String appEvent, String traceEvent, int attempt,
            Boolean publishActive, Boolean subscriptionActive, boolean muted, String route,
            String stage, String reason, long elapsedMs, String privacyNetwork) {
        report(roomID, appEvent, traceEvent, attempt, publishActive, subscriptionActive,
                muted, route, stage, reason, elapsedMs, privacyNetwork, null);
    }

    static void report(
            String roomID, String appEvent, String traceEvent, int attempt,
            Boolean publishActive, Boolean subscriptionActive, boolean muted, String route,
            String stage, String reason, long elapsedMs, String privacyNetwork, Throwable failure) {
        // The local trace uses only listed stages and reasons, and anything else becomes unknown.
        // A reason derived from the failure wins, and the caller's reason is used only when that
        // yields unknown and the caller's reason is itself on the list. For example, stage
        // audio_publish with reason deadline and no failure-derived reason records
        // audio_publish.deadline.
        String safeStage = Arrays.asList("rtc_token", "rtc_join", "audio_publish",
                "audio_subscribe", "audio_route", "reconnect").contains(stage) ? stage : "unknown";
        String safeReason = RtcRequestEvidence.reason(failure);
        if ("unknown".equals(safeReason)
                && Arrays.asList("deadline", "permission_denied", "route_unavailable", "cancelled").contains(reason)) {
            safeReason = reason;
        }
        RecoveryTrace.record("call_failure", safeStage + "." + safeReason, 0);
        if (!ClientDiagnostics.enabled()) return;
        // Remote records need a room ID; a null or empty one stops here, after the local trace has
        // been written.
        if (roomID == null || roomID.isEmpty()) return;
        // The evidence map starts with the raw stage and reason rather than the filtered ones;
        // addRequestEvidence may then overwrite them from the failure.
        Map<String, Object> evidence = snapshot(appEvent, attempt, publishActive, subscriptionActive,
                muted, route, stage, reason, elapsedMs, privacyNetwork, ClientDiagnostics.isForeground());
        String product = addRequestEvidence(evidence, failure);
        ClientDiagnostics.record(appEvent, false, roomID, null,
                product, evidence, false, RtcRequestEvidence.exceptionClass(failure));
    }

    /**
     * Records an RTC credential request failure under the room ID with a :rtc_credentials suffix;
     * unlike report, this method does not check ClientDiagnostics.enabled() itself.
     */
    static void credentialRenewal(String roomID, boolean terminal, Throwable failure) {
        Map<String, Object> evidence = new HashMap<>();
        evidence.put("target", "rtc_api");
        evidence.put("stage", "rtc_token");
        evidence.put("reason", "unknown");
        String product = addRequestEvidence(evidence, failure);
        ClientDiagnostics.record("connection_failed", terminal, roomID + ":rtc_credentials",
                null, product, evidence, false, RtcRequestEvidence.exceptionClass(failure));
    }

    /**
     * Merges request evidence from the failure and returns its request ID, which callers pass on
     * as product, or null when there is no request failure. Overrides apply in order:
     * InvalidResponse resets stage and reason, ObsoleteSession sets cancelled, MissingChatSession
     * sets permission_denied, and finally any protocol reason other than unknown replaces the
     * reason.
     */
    private static String addRequestEvidence(Map<String, Object> evidence, Throwable failure) {
        RtcRequestEvidence.Failure request = RtcRequestEvidence.failure(failure);
        String product = null;
        if (request != null) {
            evidence.putAll(request.evidence.snapshot());
            product = request.evidence.requestID();
            if ("InvalidResponse".equals(request.category)) {
                evidence.put("stage", "rtc_token");
                evidence.put("reason", "unknown");
            }
            if ("ObsoleteSession".equals(request.category)) evidence.put("reason", "cancelled");
            if ("MissingChatSession".equals(request.category)) evidence.put("reason", "permission_denied");
        }
        String protocolReason = RtcRequestEvidence.reason(failure);
        if (!"unknown".equals(protocolReason)) evidence.put("reason", protocolReason);
        return product;
    }

    /**
     * Builds the base evidence map. The route is lowercased, with wired_headset shortened to wired
     * and null reported as unknown, and the target is rtc_api for the rtc_token stage and rtc_ws
     * otherwise; for example, route WIRED_HEADSET with stage rtc_join gives audioRoute wired and
     * target rtc_ws. Null booleans and a negative elapsedMs are left out rather than stored.
     */
    static Map<String, Object> snapshot(
            String traceEvent, int attempt, Boolean publishActive, Boolean subscriptionActive,
            boolean muted, String route, String stage, String reason, long elapsedMs,
            String privacyNetwork, boolean foreground) {
        Map<String, Object> evidence = new HashMap<>();
        evidence.put("reconnectCount", attempt);
        if (publishActive != null) evidence.put("localPublished", publishActive);
        if (subscriptionActive != null) evidence.put("remoteSubscribed", subscriptionActive);
        evidence.put("muted", muted);
        String audioRoute = route == null ? "unknown" : route.toLowerCase(Locale.ROOT);
        evidence.put("audioRoute", "wired_headset".equals(audioRoute) ? "wired" : audioRoute);
        evidence.put("target", "rtc_token".equals(stage) ? "rtc_api" : "rtc_ws");
        evidence.put("stage", stage);
        evidence.put("reason", reason);
        evidence.put("network", privacyNetwork);
        evidence.put("foreground", foreground);
        if (elapsedMs >= 0) evidence.put("elapsedMs", elapsedMs);
        return evidence;
    }

    private CallRecoveryDiagnostics() {
    }
}
