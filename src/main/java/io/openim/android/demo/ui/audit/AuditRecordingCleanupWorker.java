/*
 * Runs AuditRecordingDownloadStore.cleanup about every 12 hours through WorkManager to remove
 * expired local recordings. schedule() enqueues unique periodic work under one fixed name with
 * KEEP, so repeated calls leave the existing schedule unchanged instead of adding another.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

/** Periodically removes expired local audit recording artifacts. */
public final class AuditRecordingCleanupWorker extends Worker {
  private static final String WORK_NAME = "audit-recording-expiry-cleanup";

  public AuditRecordingCleanupWorker(Context context,
      WorkerParameters parameters) {
    super(context, parameters);
  }

  public static void schedule(Context context) {
    PeriodicWorkRequest request =
        new PeriodicWorkRequest.Builder(AuditRecordingCleanupWorker.class,
            12, TimeUnit.HOURS).build();
    WorkManager.getInstance(context)
        .enqueueUniquePeriodicWork(WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP, request);
  }

  @Override
  public Result doWork() {
    AuditRecordingDownloadStore.cleanup(getApplicationContext());
    // Success is reported whenever cleanup returns, so WorkManager does not schedule a retry.
    return Result.success();
  }
}
