package io.openim.android.demo.update;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.openim.android.demo.R;

import java.io.File;
import java.io.IOException;

/**
 * Downloads the package a manifest describes into files/app-updates, verifies it and records it as
 * completed, then posts a result notification. Input "manifest" (AppUpdateManifest JSON); progress
 * "progress_percent"; on failure the output "update_error" names an {@link AppUpdateTransfer.Kind}.
 */
public final class AppUpdateDownloadWorker extends Worker {
    private static final String CHANNEL = "app_update";
    private static final int NOTIFICATION_ID = 7_301;
    /** Network failures are retried (with the request's backoff) until this many runs. */
    private static final int MAX_RUNS = 3;

    public AppUpdateDownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static void clearResultNotification(Context context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        AppUpdateManifest manifest;
        try {
            manifest = AppUpdateManifest.fromJson(getInputData().getString("manifest"));
        } catch (RuntimeException e) {
            manifest = null;
        }
        if (manifest == null || manifest.metadata == null || manifest.metadata.fileSize <= 0
                || !AppUpdateManifest.isSha256(manifest.metadata.sha256)) {
            return failed(context, manifest, AppUpdateTransfer.Kind.VALIDATION);
        }
        // Work queued for a release that is no longer the stored one is stale.
        if (!manifest.sameArtifact(AppUpdateStore.manifest(context))) {
            return failed(context, manifest, AppUpdateTransfer.Kind.VERSION_CHANGED);
        }
        File directory = new File(context.getFilesDir(), "app-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return failed(context, manifest, AppUpdateTransfer.Kind.STORAGE);
        }
        String name = manifest.artifactName();
        // Files of other releases go; this release's package or part file is kept to resume.
        AppUpdateStore.cleanupUpdateFiles(context, name);
        File target = new File(directory, name);
        File part = new File(directory, name + ".part");
        if (!target.isFile()) {
            try {
                AppUpdateTransfer.download(manifest.url, part, manifest.metadata.fileSize, percent ->
                        setProgressAsync(new Data.Builder().putInt("progress_percent", percent).build()));
            } catch (AppUpdateTransfer.Failure failure) {
                boolean network = failure.kind == AppUpdateTransfer.Kind.DNS
                        || failure.kind == AppUpdateTransfer.Kind.TIMEOUT
                        || failure.kind == AppUpdateTransfer.Kind.TRUNCATED
                        || failure.kind == AppUpdateTransfer.Kind.RANGE;
                if (network && getRunAttemptCount() + 1 < MAX_RUNS) return Result.retry();
                return failed(context, manifest, failure.kind);
            }
            if (!part.renameTo(target)) return failed(context, manifest, AppUpdateTransfer.Kind.STORAGE);
        }
        try {
            AppUpdatePackageVerifier.verify(context, target, manifest);
        } catch (Exception error) {
            // A package that fails verification is never kept.
            target.delete();
            AppUpdateTransfer.Kind kind = error instanceof AppUpdateTransfer.Failure
                    ? ((AppUpdateTransfer.Failure) error).kind
                    : error instanceof IOException ? AppUpdateTransfer.Kind.STORAGE : AppUpdateTransfer.Kind.VALIDATION;
            return failed(context, manifest, kind);
        }
        if (!AppUpdateStore.markCompleted(context, manifest, target.getAbsolutePath())) {
            target.delete();
            return failed(context, manifest, AppUpdateTransfer.Kind.VERSION_CHANGED);
        }
        notifyResult(context, manifest, installIntent(context, target), R.string.app_update_tap_to_install);
        return Result.success();
    }

    private Result failed(Context context, AppUpdateManifest manifest, AppUpdateTransfer.Kind kind) {
        // A superseded release needs no notice: the update screen checks again.
        if (kind != AppUpdateTransfer.Kind.VERSION_CHANGED) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notifyResult(context, manifest, launch, R.string.app_update_download_failed);
        }
        return Result.failure(new Data.Builder().putString("update_error", kind.name()).build());
    }

    /** The package installer for a downloaded package, through the app's FileProvider. */
    static Intent installIntent(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", file);
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static void notifyResult(Context context, AppUpdateManifest manifest, Intent open, int text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                        context.getString(R.string.app_update_channel), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
        String version = manifest == null || manifest.version == null ? "" : manifest.version;
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.mipmap.ic_app_brand)
                .setContentTitle(context.getString(R.string.app_update_title, version))
                .setContentText(context.getString(text))
                .setAutoCancel(true);
        if (open != null) {
            notification.setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        try {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification.build());
        } catch (SecurityException ignored) {
            // Notifications are not allowed; the update screen shows the result.
        }
    }
}
