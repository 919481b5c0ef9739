// Stand-in for the business server's audit call API (customer_service/message_audit/call/...): the
// recordings of audited calls (seed "auditCallRecordings", files beside the seed) with a short-lived
// download authorization and ranged downloads, and the reviewers' live-monitor leases of the calls
// in the seed's "messageAudit.activeCalls". A lease carries a JWT-shaped media token for the
// monitored room (claims "sub" and "video.room", as the LiveKit stand-in reads them); it lives while
// heartbeats renew it and the call goes on, and ends when the call ends or it runs out.
package standin;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AuditCallArea implements Router.Area {
    private static final String BASE = "/chat/customer_service/message_audit/call/";
    private static final String FILE_PATH = "customer_service/message_audit/call/recording/file/";
    private static final String MONITOR_SCOPE = "message_audit.call.monitor";
    /** A download authorization is good for this long. */
    private static final long DOWNLOAD_TOKEN_MS = 10 * 60_000L;
    /** A lease runs out this long after it was granted or last renewed. */
    static final long LEASE_MS = 30_000L;
    private static final long HEARTBEAT_MS = 10_000L;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");
    private final byte[] signingKey = new byte[32];

    AuditCallArea() {
        new SecureRandom().nextBytes(signingKey);
    }

    @Override
    public void register(Router router) {
        router.post(BASE + "recordings/list", this::recordings);
        router.post(BASE + "recording/download/authorize", this::authorize);
        router.under("GET", "/chat/" + FILE_PATH, this::file);
        router.post(BASE + "monitor/lease/acquire", this::acquire);
        router.post(BASE + "monitor/lease/heartbeat", this::heartbeat);
        router.post(BASE + "monitor/lease/release", this::release);
    }

    // ------------------------------------------------------------------ recordings

    private static JSONObject section(State state, String name) {
        JSONObject section = state.data.getJSONObject(name);
        if (section == null) {
            section = new JSONObject();
            state.data.put(name, section);
        }
        return section;
    }

    private static JSONArray array(JSONObject section, String name) {
        JSONArray array = section.getJSONArray(name);
        if (array == null) {
            array = new JSONArray();
            section.put(name, array);
        }
        return array;
    }

    private static JSONObject recording(State state, String recordingID) {
        for (Object item : array(section(state, "auditCallRecordings"), "recordings")) {
            JSONObject recording = (JSONObject) item;
            if (Objects.equals(recordingID, recording.getString("recordingID"))) return recording;
        }
        throw new ApiError(1004, "RecordNotFound");
    }

    private static byte[] content(State state, JSONObject recording) {
        try {
            return Files.readAllBytes(state.seedFile(recording.getString("file")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The checksum the recording was stored with: the seed's, or else that of the file. */
    private static String sha256(State state, JSONObject recording) {
        String seeded = recording.getString("sha256");
        if (seeded != null && !seeded.isEmpty()) return seeded;
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(content(state, recording))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject recordingView(State state, JSONObject recording) {
        JSONObject view = new JSONObject();
        for (String key : new String[]{"recordingID", "conversationID", "roomID", "mediaType", "startedAt",
                "endedAt", "mediaExpiresAt"}) {
            view.put(key, recording.get(key));
        }
        view.put("durationSeconds", (recording.getLongValue("endedAt") - recording.getLongValue("startedAt")) / 1000);
        view.put("size", content(state, recording).length);
        view.put("sha256", sha256(state, recording));
        return view;
    }

    /** The recordings of one audited conversation, newest first; expired ones are gone. */
    private Object recordings(Call call) {
        String conversationID = call.json().getString("conversationID");
        synchronized (call.state) {
            MessageAuditArea.auditor(call, null);
            JSONArray result = new JSONArray();
            long now = System.currentTimeMillis();
            for (Object item : array(section(call.state, "auditCallRecordings"), "recordings")) {
                JSONObject recording = (JSONObject) item;
                if (!Objects.equals(conversationID, recording.getString("conversationID"))) continue;
                if (recording.getLongValue("mediaExpiresAt") > 0 && recording.getLongValue("mediaExpiresAt") <= now) continue;
                result.add(recordingView(call.state, recording));
            }
            result.sort((a, b) -> Long.compare(((JSONObject) b).getLongValue("startedAt"),
                    ((JSONObject) a).getLongValue("startedAt")));
            return new JSONObject().fluentPut("recordings", result);
        }
    }

    /** Grants the caller one download of the recording: a path and a token for it. */
    private Object authorize(Call call) {
        String recordingID = call.json().getString("recordingID");
        synchronized (call.state) {
            String reviewer = MessageAuditArea.auditor(call, null).getString("userID");
            JSONObject recording = recording(call.state, recordingID);
            long expiresAt = recording.getLongValue("mediaExpiresAt");
            if (expiresAt > 0 && expiresAt <= System.currentTimeMillis()) throw new ApiError(1004, "RecordingExpired");
            JSONObject grant = new JSONObject();
            grant.put("downloadToken", UUID.randomUUID().toString().replace("-", ""));
            grant.put("recordingID", recordingID);
            grant.put("reviewerID", reviewer);
            grant.put("expiresAt", System.currentTimeMillis() + DOWNLOAD_TOKEN_MS);
            array(section(call.state, "auditMonitor"), "downloadGrants").add(grant);
            JSONObject data = recordingView(call.state, recording);
            data.put("downloadPath", FILE_PATH + recordingID);
            data.put("downloadToken", grant.getString("downloadToken"));
            return data;
        }
    }

    /** Serves a recording to the holder of a download grant, from a byte offset when asked. */
    private void file(Call call) throws IOException {
        String recordingID = call.path.substring(("/chat/" + FILE_PATH).length());
        byte[] content;
        synchronized (call.state) {
            State.Session session = call.state.chatSession(call.header("token"));
            if (session == null || !granted(call.state, session.userID, recordingID, call.header("audit-download-token"))) {
                call.respond(403, "text/plain", "download not authorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            content = content(call.state, recording(call.state, recordingID));
        }
        String range = call.header("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher == null || !matcher.matches()) {
            call.respond(200, "audio/ogg", content);
            return;
        }
        long offset = Long.parseLong(matcher.group(1));
        if (offset >= content.length) {
            call.setHeader("Content-Range", "bytes */" + content.length);
            call.respond(416, "text/plain", new byte[0]);
            return;
        }
        call.setHeader("Content-Range", "bytes " + offset + "-" + (content.length - 1) + "/" + content.length);
        call.respond(206, "audio/ogg", Arrays.copyOfRange(content, (int) offset, content.length));
    }

    private static boolean granted(State state, String reviewer, String recordingID, String token) {
        long now = System.currentTimeMillis();
        Iterator<Object> grants = array(section(state, "auditMonitor"), "downloadGrants").iterator();
        boolean found = false;
        while (grants.hasNext()) {
            JSONObject grant = (JSONObject) grants.next();
            if (grant.getLongValue("expiresAt") <= now) {
                grants.remove();
            } else if (Objects.equals(token, grant.getString("downloadToken"))
                    && reviewer.equals(grant.getString("reviewerID"))
                    && recordingID.equals(grant.getString("recordingID"))) {
                found = true;
            }
        }
        return found;
    }

    // ------------------------------------------------------------------ monitor leases

    private static JSONObject activeCall(State state, String roomID) {
        JSONObject audit = state.data.getJSONObject("messageAudit");
        JSONArray calls = audit == null ? null : audit.getJSONArray("activeCalls");
        for (int i = 0; calls != null && i < calls.size(); i++) {
            if (Objects.equals(roomID, calls.getJSONObject(i).getString("roomID"))) return calls.getJSONObject(i);
        }
        return null;
    }

    private static JSONArray leases(State state) {
        return array(section(state, "auditMonitor"), "leases");
    }

    /** Grants the reviewer a lease on a monitorable call; a reviewer holds one lease at a time. */
    private Object acquire(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String reviewer = MessageAuditArea.auditor(call, MONITOR_SCOPE).getString("userID");
            JSONObject active = activeCall(call.state, body.getString("roomID"));
            if (active == null || !active.getBooleanValue("monitorable")
                    || !Objects.equals(body.getString("conversationID"), active.getString("conversationID"))
                    || (body.getLongValue("startedAt") > 0 && body.getLongValue("startedAt") != active.getLongValue("startedAt"))) {
                throw new ApiError(1004, "CallNotFound");
            }
            leases(call.state).removeIf(item -> reviewer.equals(((JSONObject) item).getString("reviewerID")));
            JSONObject lease = new JSONObject();
            lease.put("sessionID", "mon_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16));
            lease.put("reviewerID", reviewer);
            lease.put("roomID", active.getString("roomID"));
            lease.put("conversationID", active.getString("conversationID"));
            lease.put("mediaType", active.getString("mediaType"));
            lease.put("grantedAt", System.currentTimeMillis());
            lease.put("expiresAt", System.currentTimeMillis() + LEASE_MS);
            lease.put("paused", false);
            lease.put("heartbeats", 0);
            leases(call.state).add(lease);
            return leaseView(call, lease);
        }
    }

    /** Renews the caller's lease while the call goes on; an ended or lapsed lease is gone (1004). */
    private Object heartbeat(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String reviewer = MessageAuditArea.auditor(call, MONITOR_SCOPE).getString("userID");
            JSONObject lease = lease(call.state, reviewer, body.getString("sessionID"));
            if (lease == null) throw new ApiError(1004, "MonitorLeaseEnded");
            lease.put("expiresAt", System.currentTimeMillis() + LEASE_MS);
            lease.put("paused", body.getBooleanValue("paused"));
            lease.put("heartbeats", lease.getIntValue("heartbeats") + 1);
            return leaseView(call, lease);
        }
    }

    private Object release(Call call) {
        JSONObject body = call.json();
        synchronized (call.state) {
            String reviewer = call.chatSession().userID;
            String sessionID = body.getString("sessionID");
            leases(call.state).removeIf(item -> reviewer.equals(((JSONObject) item).getString("reviewerID"))
                    && Objects.equals(sessionID, ((JSONObject) item).getString("sessionID")));
            return new JSONObject();
        }
    }

    /** The reviewer's live lease of that session; one whose call ended or whose time ran out is dropped. */
    private static JSONObject lease(State state, String reviewer, String sessionID) {
        long now = System.currentTimeMillis();
        JSONObject found = null;
        Iterator<Object> leases = leases(state).iterator();
        while (leases.hasNext()) {
            JSONObject lease = (JSONObject) leases.next();
            if (lease.getLongValue("expiresAt") <= now || activeCall(state, lease.getString("roomID")) == null) {
                leases.remove();
            } else if (reviewer.equals(lease.getString("reviewerID"))
                    && Objects.equals(sessionID, lease.getString("sessionID"))) {
                found = lease;
            }
        }
        return found;
    }

    private JSONObject leaseView(Call call, JSONObject lease) {
        JSONObject view = new JSONObject();
        for (String key : new String[]{"sessionID", "roomID", "conversationID", "mediaType", "expiresAt"}) {
            view.put(key, lease.get(key));
        }
        view.put("videoMonitorSupported", "video".equals(lease.getString("mediaType")));
        view.put("heartbeatIntervalMs", HEARTBEAT_MS);
        String host = call.requestedHost();
        view.put("serverUrl", "wss://" + (host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host));
        view.put("token", mediaToken(lease));
        view.put("rtcConfig", CallArea.relay(host));
        return view;
    }

    /** A JWT (HS256) that lets the monitor join the room hidden, to listen and watch only. */
    private String mediaToken(JSONObject lease) {
        JSONObject claims = new JSONObject();
        claims.put("sub", "audit-monitor-" + lease.getString("reviewerID") + "-" + lease.getString("sessionID"));
        claims.put("exp", lease.getLongValue("expiresAt") / 1000);
        claims.put("video", new JSONObject().fluentPut("room", lease.getString("roomID")).fluentPut("roomJoin", true)
                .fluentPut("canPublish", false).fluentPut("canSubscribe", true).fluentPut("hidden", true));
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String unsigned = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(claims.toJSONString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
            return unsigned + "." + encoder.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
