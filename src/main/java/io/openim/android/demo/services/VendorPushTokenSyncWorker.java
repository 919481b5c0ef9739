/*
 * A WorkManager job that runs one scheduled vendor token sync, skips jobs queued for an earlier
 * registration session, and turns a RETRY result into limited WorkManager retries.
 */
package io.openim.android.demo.services;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import io.openim.android.ouicore.utils.L;

/** Scheduled vendor push token sync for the current registration session. */
public final class VendorPushTokenSyncWorker extends Worker {
  private static final int MAX_RETRY_COUNT = 5;
  private static final String TAG = "VendorPush";

  public VendorPushTokenSyncWorker(Context context,
                            WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    String registrationSession = getInputData().getString("registration_session");
    // Without a session input the sync always runs; a stale session finishes as success so the old
    // job is not retried.
    if (registrationSession != null
        && !registrationSession.equals(VendorPushHelper.currentSession())) {
      return Result.success();
    }
    VendorPushHelper.SyncResult result =
        VendorPushHelper.performScheduledSync(getApplicationContext());
    Log.i("PushHealth", "scheduled vendor token sync result=" + result
        + " attempt=" + getRunAttemptCount());
    if (result != VendorPushHelper.SyncResult.RETRY) return Result.success();
    L.w(TAG, "vendor token sync failed attempt=" + getRunAttemptCount());
    // The run attempt count starts at 0, so RETRY retries on attempts 0 to 4 and fails on attempt
    // 5, at most six runs.
    return getRunAttemptCount() >= MAX_RETRY_COUNT ? Result.failure() : Result.retry();
  }
}
