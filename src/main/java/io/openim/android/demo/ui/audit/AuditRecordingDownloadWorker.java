/*
 * Downloads one audit call recording in the background as a WorkManager job and reports the path
 * of a verified local copy. doWork first reuses an already completed file that passes verify;
 * otherwise it gets a download grant from the server with authorize, streams the bytes into a
 * partial file with download, checks the size and SHA-256, and renames the partial file onto the
 * completed one. The partial file is kept after failed attempts, so a later run can resume with a
 * Range request. Progress goes from 0 to 99 while streaming and reaches 100 only in success, which
 * also returns the file path as output data.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.AppDns;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AuditRecordingDownloadWorker extends Worker {
    /**
     * Input keys hold the recording ID, the expected SHA-256 hex text and size, and an expiry in
     * epoch milliseconds; KEY_PROGRESS and KEY_FILE_PATH are the progress and output keys.
     */
    public static final String KEY_RECORDING_ID = "recording_id";
    public static final String KEY_EXPECTED_SHA256 = "expected_sha256";
    public static final String KEY_EXPECTED_SIZE = "expected_size";
    public static final String KEY_EXPIRES_AT = "expires_at";
    public static final String KEY_PROGRESS = "progress";
    public static final String KEY_FILE_PATH = "file_path";

    private static final MediaType JSON_MEDIA = MediaType.get("application/json; charset=utf-8");
    /**
     * Each worker instance builds its own client on the app's DNS and endpoint interceptor; the
     * 60-second read timeout applies to each socket read, not to the whole download.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            .addInterceptor(AppEndpoints.HTTP)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();

    public AuditRecordingDownloadWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        // The store cleanup runs before any check, so it happens even when the job then fails or
        // returns early.
        AuditRecordingDownloadStore.cleanup(getApplicationContext());
        String recordingID = value(getInputData().getString(KEY_RECORDING_ID));
        String expectedSHA = value(getInputData().getString(KEY_EXPECTED_SHA256));
        // A size or expiry of 0 means not given: a size of 0 skips the length check and an expiry
        // of 0 never expires.
        long expectedSize = getInputData().getLong(KEY_EXPECTED_SIZE, 0L);
        long expiresAt = getInputData().getLong(KEY_EXPIRES_AT, 0L);
        // A blank ID or a past expiry cannot improve on a later run, so the job fails instead of
        // retrying.
        if (recordingID.isEmpty() || (expiresAt > 0 && expiresAt <= System.currentTimeMillis())) {
            return Result.failure();
        }
        File completed = AuditRecordingDownloadStore.completedFile(getApplicationContext(), recordingID);
        // A completed file from an earlier run is reused only if it still matches the expected
        // size and hash; otherwise it is downloaded again and replaced below.
        if (completed.isFile() && verify(completed, expectedSize, expectedSHA)) {
            return success(completed);
        }
        String token = BaseApp.inst().loginCertificate == null
                ? "" : value(BaseApp.inst().loginCertificate.chatToken);
        // Without a chat token no request can carry the token header, so the job is retried later
        // instead of failing.
        if (token.isEmpty()) return Result.retry();
        File partial = AuditRecordingDownloadStore.partialFile(getApplicationContext(), recordingID);
        try {
            Authorization authorization = authorize(recordingID, token);
            // The server's media expiry, also in milliseconds, is checked too; a grant that has
            // already expired ends the job for good.
            if (authorization.mediaExpiresAt > 0 && authorization.mediaExpiresAt <= System.currentTimeMillis()) {
                return Result.failure();
            }
            // A positive server expiry is used in preference to the input expiry; the same
            // registration is repeated after the rename below.
            AuditRecordingDownloadStore.register(getApplicationContext(), recordingID,
                    authorization.mediaExpiresAt > 0 ? authorization.mediaExpiresAt : expiresAt);
            download(partial, authorization, token, expectedSize);
            // Values from the input take precedence over those from the grant; if both are absent,
            // verify only checks that the file exists.
            long size = expectedSize > 0 ? expectedSize : authorization.size;
            String sha = !expectedSHA.isEmpty() ? expectedSHA : value(authorization.sha256);
            // A mismatched partial file is deleted so that no later attempt resumes from bad
            // bytes.
            if (!verify(partial, size, sha)) {
                //noinspection ResultOfMethodCallIgnored
                partial.delete();
                return Result.failure();
            }
            // A stale completed file, which already failed verify above, is removed first because
            // renameTo can fail when the target exists.
            if (completed.exists()) {
                //noinspection ResultOfMethodCallIgnored
                completed.delete();
            }
            if (!partial.renameTo(completed)) {
                throw new IOException("unable to finalize recording");
            }
            AuditRecordingDownloadStore.register(getApplicationContext(), recordingID,
                    authorization.mediaExpiresAt > 0 ? authorization.mediaExpiresAt : expiresAt);
            return success(completed);
        } catch (IOException error) {
            // Network, HTTP, authorization and rename errors all land here: run counts start at 0,
            // so counts 0 to 3 retry and count 4 fails.
            return getRunAttemptCount() < 4 ? Result.retry() : Result.failure();
        }
    }

    /**
     * Posts {"recordingID": id} with the login token and a time-stamped operationID, and maps the
     * response's data object to a grant. An HTTP error, a missing body, a nonzero errCode, missing
     * data, or a blank downloadToken or downloadPath all become an IOException, which doWork
     * treats as retryable.
     */
    private Authorization authorize(String recordingID, String token) throws IOException {
        JSONObject request = new JSONObject();
        request.put("recordingID", recordingID);
        Request httpRequest = new Request.Builder()
                .url(join(Constants.getChatTokenUrl(),
                        "customer_service/message_audit/call/recording/download/authorize"))
                .header("token", token)
                .header("operationID", "android_audit_download_auth_" + System.currentTimeMillis())
                .post(RequestBody.create(request.toJSONString(), JSON_MEDIA))
                .build();
        try (Response response = client.newCall(httpRequest).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("authorization HTTP " + response.code());
            }
            JSONObject payload = JSON.parseObject(body.string());
            if (payload == null || payload.getIntValue("errCode") != 0) {
                throw new IOException("recording authorization rejected");
            }
            JSONObject data = payload.getJSONObject("data");
            Authorization authorization = data == null ? null : data.toJavaObject(Authorization.class);
            if (authorization == null || value(authorization.downloadToken).isEmpty()
                    || value(authorization.downloadPath).isEmpty()) {
                throw new IOException("invalid recording authorization");
            }
            return authorization;
        }
    }

    /**
     * Resumes from the current partial length: with 1,000 bytes on disk it sends "Range:
     * bytes=1000-". A 206 reply appends and counts progress from 1,000; a 200 reply carries the
     * whole body, so offset is reset and the file is opened without append, which truncates it.
     */
    private void download(File partial, Authorization authorization, String token, long expectedSize)
            throws IOException {
        long offset = partial.isFile() ? partial.length() : 0L;
        Request.Builder builder = new Request.Builder()
                .url(join(Constants.getChatTokenUrl(), authorization.downloadPath))
                .header("token", token)
                .header("audit-download-token", authorization.downloadToken)
                .header("operationID", "android_audit_download_" + System.currentTimeMillis());
        if (offset > 0) builder.header("Range", "bytes=" + offset + "-");
        try (Response response = client.newCall(builder.get().build()).execute()) {
            ResponseBody body = response.body();
            // By operator precedence the call fails when the code is neither 200 nor 206, or when
            // there is no body.
            if (response.code() != HttpURLConnection.HTTP_OK
                    && response.code() != HttpURLConnection.HTTP_PARTIAL || body == null) {
                throw new IOException("download HTTP " + response.code());
            }
            boolean append = response.code() == HttpURLConnection.HTTP_PARTIAL && offset > 0;
            if (!append) offset = 0;
            long total = expectedSize > 0 ? expectedSize : authorization.size;
            try (InputStream input = body.byteStream();
                 FileOutputStream output = new FileOutputStream(partial, append)) {
                byte[] buffer = new byte[65536];
                int read;
                long done = offset;
                while ((read = input.read(buffer)) != -1) {
                    // Cancellation surfaces as an IOException; the bytes written so far stay in
                    // the partial file for a later resume.
                    if (isStopped()) throw new IOException("download cancelled");
                    output.write(buffer, 0, read);
                    done += read;
                    if (total > 0) {
                        // Capped at 99 so that only success reports 100; 5,000,000 of 10,000,000
                        // bytes gives 50. With no known total, no progress is sent.
                        int progress = (int) Math.min(99L, done * 100L / total);
                        setProgressAsync(new Data.Builder().putInt(KEY_PROGRESS, progress).build());
                    }
                }
                // Forces the written bytes to storage before the file is hashed and renamed.
                output.getFD().sync();
            }
        }
    }

    /**
     * A non-positive size skips the length check and an empty hash skips hashing. Otherwise the
     * file is hashed in 64 KiB chunks, each digest byte is written as two lowercase hex digits,
     * and the result is compared with the expected text ignoring case; any read or digest error
     * counts as a mismatch.
     */
    private boolean verify(File file, long size, String sha) {
        if (!file.isFile() || size > 0 && file.length() != size) return false;
        if (sha.isEmpty()) return true;
        try (FileInputStream input = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
            StringBuilder value = new StringBuilder();
            for (byte item : digest.digest()) value.append(String.format("%02x", item));
            return sha.equalsIgnoreCase(value.toString());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Sets progress to 100 before returning the absolute path under KEY_FILE_PATH.
     */
    private Result success(File file) {
        setProgressAsync(new Data.Builder().putInt(KEY_PROGRESS, 100).build());
        return Result.success(new Data.Builder().putString(KEY_FILE_PATH, file.getAbsolutePath()).build());
    }

    /**
     * An absolute http or https path is used unchanged; otherwise leading slashes are stripped and
     * exactly one slash joins it to the base, so base "api" with path "//x/y" gives "api/x/y".
     */
    private static String join(String base, String path) {
        String cleanPath = value(path);
        if (cleanPath.startsWith("http://") || cleanPath.startsWith("https://")) return cleanPath;
        while (cleanPath.startsWith("/")) cleanPath = cleanPath.substring(1);
        return (base.endsWith("/") ? base : base + "/") + cleanPath;
    }

    /**
     * Maps null to "" and trims other text, so callers can test isEmpty without a null check.
     */
    private static String value(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Filled by fastjson from the data object by field name; absent numbers stay 0, which the
     * worker reads as an unknown size or no expiry. mediaExpiresAt is compared with
     * System.currentTimeMillis, so it is in epoch milliseconds.
     */
    public static final class Authorization {
        public String downloadPath;
        public String downloadToken;
        public long size;
        public String sha256;
        public long mediaExpiresAt;
    }
}
