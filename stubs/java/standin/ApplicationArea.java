// Stand-in for the business server's application API: the Android announcement of an install
// (seed "announcements") and the latest release of an update channel (seed "appReleases"). A
// release with a "package" file (named relative to the seed) is the APK channel: the stand-in puts
// the package into its object storage and publishes its size, SHA-256 and signing certificate
// hash, computed from the file, with a URL on this server.
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSigner;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

final class ApplicationArea implements Router.Area {
    /** How long a client may rely on an announcement answer. */
    private static final int LEASE_SECONDS = 120;
    private static final String[] RELEASE_FIELDS =
            {"id", "version", "platform", "latest", "force", "hot", "createTime"};

    @Override
    public void register(Router router) {
        router.get("/chat/application/android_announcement", this::announcement);
        router.post("/chat/application/latest_version", this::latestVersion);
    }

    /**
     * The enabled notice with the highest revision whose targets include the install's package and
     * build, inside its display window; none is a null notice.
     */
    private void announcement(Call call) throws IOException {
        Map<String, String> query = query(call.query());
        String packageName = query.get("packageName");
        long build;
        try {
            build = Long.parseLong(query.getOrDefault("buildCode", ""));
        } catch (NumberFormatException e) {
            build = -1;
        }
        long now = System.currentTimeMillis();
        JSONObject answer = new JSONObject();
        if (packageName == null || build < 0) {
            answer.put("errCode", 1001);
            answer.put("errMsg", "ArgsError");
        } else {
            JSONObject chosen = null;
            synchronized (call.state) {
                for (JSONObject notice : call.state.objects("announcements")) {
                    long from = notice.getLongValue("displayFrom");
                    long until = notice.getLongValue("displayUntil");
                    if (!notice.getBooleanValue("enabled") || !targets(notice, packageName, build)
                            || now < from || until > 0 && now >= until) continue;
                    if (chosen == null || notice.getLongValue("revision") > chosen.getLongValue("revision")) {
                        chosen = notice;
                    }
                }
                chosen = chosen == null ? null : JSON.parseObject(chosen.toJSONString());
            }
            JSONObject data = new JSONObject();
            data.put("serverTime", now);
            data.put("leaseSeconds", LEASE_SECONDS);
            data.put("notice", chosen);
            answer.put("errCode", 0);
            answer.put("errMsg", "");
            answer.put("data", data);
        }
        call.respond(200, "application/json; charset=utf-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean targets(JSONObject notice, String packageName, long build) {
        JSONArray targets = notice.getJSONArray("targets");
        if (targets == null) return false;
        for (int i = 0; i < targets.size(); i++) {
            JSONObject target = targets.getJSONObject(i);
            if (target != null && packageName.equals(target.getString("packageName"))
                    && build >= target.getLongValue("minBuild") && build < target.getLongValue("maxBuildExclusive")) {
                return true;
            }
        }
        return false;
    }

    /** The latest release of the requested platform with the highest version code, or no "version". */
    private Object latestVersion(Call call) {
        String platform = call.json().getString("platform");
        if (platform == null || platform.isEmpty()) throw new ApiError(1001, "ArgsError");
        JSONObject data = new JSONObject();
        synchronized (call.state) {
            JSONObject chosen = null;
            for (JSONObject release : call.state.objects("appReleases")) {
                if (!platform.equals(release.getString("platform")) || !release.getBooleanValue("latest")) continue;
                if (chosen == null || versionCode(release) > versionCode(chosen)) chosen = release;
            }
            if (chosen != null) data.put("version", published(call, chosen));
        }
        return data;
    }

    private static long versionCode(JSONObject release) {
        JSONObject metadata = release.getJSONObject("metadata");
        return metadata == null ? 0 : metadata.getLongValue("versionCode");
    }

    /** The release as the server publishes it: its metadata as a JSON string in "text". */
    private static JSONObject published(Call call, JSONObject release) {
        JSONObject metadata = release.getJSONObject("metadata");
        metadata = metadata == null ? new JSONObject() : JSON.parseObject(metadata.toJSONString());
        String url = release.getString("url");
        String packageFile = release.getString("package");
        if (packageFile != null) {
            byte[] content = read(call.state.seedFile(packageFile));
            metadata.put("fileSize", content.length);
            metadata.put("sha256", hex(digest(content)));
            metadata.put("certificateSha256", hex(digest(signer(content))));
            String key = release.getString("objectKey");
            if (key == null) {
                key = call.state.storeObject(Path.of(packageFile).getFileName().toString(),
                        "application/vnd.android.package-archive", content);
                release.put("objectKey", key);
            }
            url = "https://" + call.requestedHost() + "/object/" + key;
        }
        JSONObject version = new JSONObject();
        for (String field : RELEASE_FIELDS) version.put(field, release.get(field));
        version.put("url", url);
        version.put("text", metadata.toJSONString());
        return version;
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The certificate (DER) that signs every entry of the package's JAR signature. */
    private static byte[] signer(byte[] archive) {
        byte[] found = null;
        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(archive), true)) {
            for (JarEntry entry; (entry = jar.getNextJarEntry()) != null; ) {
                jar.readAllBytes();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0) {
                    throw new IllegalStateException("unsigned package entry " + entry.getName());
                }
                Certificate certificate = signers[0].getSignerCertPath().getCertificates().get(0);
                byte[] encoded = certificate.getEncoded();
                if (found != null && !MessageDigest.isEqual(found, encoded)) {
                    throw new IllegalStateException("package entries signed by different keys");
                }
                found = encoded;
            }
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("unreadable package", e);
        }
        if (found == null) throw new IllegalStateException("empty package");
        return found;
    }

    private static byte[] digest(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(String.format("%02x", value & 0xff));
        return text.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }
}
