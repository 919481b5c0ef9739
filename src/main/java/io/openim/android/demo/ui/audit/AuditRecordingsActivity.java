package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.repository.MessageAuditRepository;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.disposables.Disposable;

/**
 * The call recordings of one audited conversation: each is downloaded (and checked) on request
 * and then played in {@link AuditRecordingPlayerService}, whose notification opens this screen.
 */
public final class AuditRecordingsActivity extends AppCompatActivity
        implements AuditRecordingPlayerService.Listener {
    public static final String EXTRA_CONVERSATION_ID = "audit_recordings_conversation_id";
    private static final String WORK_PREFIX = "audit-recording-download-";

    private String conversationID = "";
    private LinearLayout list;
    private TextView empty;
    private Disposable loading;
    private final List<LiveData<List<WorkInfo>>> watched = new ArrayList<>();

    public static Intent createIntent(Context context, String conversationID) {
        return new Intent(context, AuditRecordingsActivity.class).putExtra(EXTRA_CONVERSATION_ID, conversationID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit_recordings);
        list = findViewById(R.id.auditRecordingsList);
        empty = findViewById(R.id.auditRecordingsEmpty);
        findViewById(R.id.back).setOnClickListener(view -> finish());
        findViewById(R.id.auditRecordingPlayerToggle).setOnClickListener(view ->
                AuditRecordingPlayerService.toggle(this));
        findViewById(R.id.auditRecordingPlayerStop).setOnClickListener(view ->
                AuditRecordingPlayerService.stop(this));
        // Downloads expire; the store is swept every 12 hours while the app is installed.
        AuditRecordingCleanupWorker.schedule(getApplicationContext());
        conversationID = value(getIntent().getStringExtra(EXTRA_CONVERSATION_ID));
        load();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String next = value(intent.getStringExtra(EXTRA_CONVERSATION_ID));
        // The player's notification may bring another conversation's recordings forward.
        if (!next.isEmpty() && !next.equals(conversationID)) {
            conversationID = next;
            load();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AuditRecordingPlayerService.addListener(this);
    }

    @Override
    protected void onStop() {
        AuditRecordingPlayerService.removeListener(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (loading != null) loading.dispose();
        super.onDestroy();
    }

    private void load() {
        if (loading != null) loading.dispose();
        for (LiveData<List<WorkInfo>> data : watched) data.removeObservers(this);
        watched.clear();
        list.removeAllViews();
        empty.setVisibility(View.GONE);
        loading = MessageAuditRepository.getInstance().listCallRecordings(
                CustomerServiceRepository.getInstance().captureAuditSession(), conversationID,
                new MessageAuditRepository.Callback<List<MessageAuditRepository.CallRecording>>() {
                    @Override
                    public void onSuccess(List<MessageAuditRepository.CallRecording> recordings) {
                        if (isDestroyed()) return;
                        for (MessageAuditRepository.CallRecording recording : recordings) addRow(recording);
                        if (recordings.isEmpty()) showEmpty(getString(R.string.audit_recordings_empty));
                    }

                    @Override
                    public void onError(int code, String message) {
                        if (!isDestroyed()) showEmpty(getString(R.string.audit_recordings_failed, value(message)));
                    }
                });
    }

    private void showEmpty(String text) {
        empty.setText(text);
        empty.setVisibility(View.VISIBLE);
    }

    private void addRow(MessageAuditRepository.CallRecording recording) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_audit_recording, list, false);
        row.setTag(recording.recordingID);
        String title = title(recording);
        ((TextView) row.findViewById(R.id.auditRecordingTitle)).setText(title);
        list.addView(row);
        File file = AuditRecordingDownloadStore.completedFile(this, recording.recordingID);
        showIdle(row, recording, title, file.isFile());
        LiveData<List<WorkInfo>> work = WorkManager.getInstance(this)
                .getWorkInfosForUniqueWorkLiveData(WORK_PREFIX + recording.recordingID);
        watched.add(work);
        work.observe(this, infos -> {
            if (infos == null || infos.isEmpty()) return;
            WorkInfo info = infos.get(infos.size() - 1);
            TextView status = row.findViewById(R.id.auditRecordingStatus);
            switch (info.getState()) {
                case ENQUEUED:
                case BLOCKED:
                    status.setText(R.string.audit_recording_waiting);
                    row.findViewById(R.id.auditRecordingAction).setEnabled(false);
                    break;
                case RUNNING:
                    status.setText(getString(R.string.audit_recording_progress,
                            info.getProgress().getInt(AuditRecordingDownloadWorker.KEY_PROGRESS, 0)));
                    row.findViewById(R.id.auditRecordingAction).setEnabled(false);
                    break;
                case SUCCEEDED:
                    showIdle(row, recording, title, AuditRecordingDownloadStore
                            .completedFile(this, recording.recordingID).isFile());
                    break;
                default:
                    showIdle(row, recording, title, false);
                    status.setText(R.string.audit_recording_download_failed);
                    ((Button) row.findViewById(R.id.auditRecordingAction)).setText(R.string.audit_recording_retry);
                    break;
            }
        });
    }

    /** A downloaded recording plays; any other is downloaded. */
    private void showIdle(View row, MessageAuditRepository.CallRecording recording, String title, boolean downloaded) {
        TextView status = row.findViewById(R.id.auditRecordingStatus);
        Button action = row.findViewById(R.id.auditRecordingAction);
        action.setEnabled(true);
        status.setText(downloaded ? R.string.audit_recording_ready : R.string.audit_recording_not_downloaded);
        action.setText(downloaded ? R.string.audit_recording_play : R.string.audit_recording_download);
        action.setOnClickListener(view -> {
            File file = AuditRecordingDownloadStore.completedFile(this, recording.recordingID);
            if (file.isFile()) {
                AuditRecordingPlayerService.play(this, file, title, conversationID);
            } else {
                download(recording);
            }
        });
    }

    private void download(MessageAuditRepository.CallRecording recording) {
        Data input = new Data.Builder()
                .putString(AuditRecordingDownloadWorker.KEY_RECORDING_ID, recording.recordingID)
                .putString(AuditRecordingDownloadWorker.KEY_EXPECTED_SHA256, value(recording.sha256))
                .putLong(AuditRecordingDownloadWorker.KEY_EXPECTED_SIZE, recording.size)
                .putLong(AuditRecordingDownloadWorker.KEY_EXPIRES_AT, recording.mediaExpiresAt)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AuditRecordingDownloadWorker.class)
                .setInputData(input)
                .build();
        // A download already under way is kept; a finished one (failed) is replaced by this try.
        WorkManager.getInstance(this).enqueueUniqueWork(WORK_PREFIX + recording.recordingID,
                ExistingWorkPolicy.KEEP, request);
    }

    private String title(MessageAuditRepository.CallRecording recording) {
        CharSequence started = DateFormat.format("yyyy-MM-dd HH:mm", recording.startedAt);
        long seconds = Math.max(0, recording.durationSeconds);
        return getString(R.string.audit_recording_name, started,
                String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60));
    }

    @Override
    public void onRecordingPlayerChanged(AuditRecordingPlayerService.Snapshot snapshot) {
        runOnUiThread(() -> {
            View player = findViewById(R.id.auditRecordingPlayer);
            player.setVisibility(snapshot.active ? View.VISIBLE : View.GONE);
            if (!snapshot.active) return;
            ((TextView) findViewById(R.id.auditRecordingPlayerTitle)).setText(snapshot.title);
            ((TextView) findViewById(R.id.auditRecordingPlayerStatus)).setText(
                    !TextUtils.isEmpty(snapshot.error) ? snapshot.error
                            : getString(snapshot.playing ? R.string.audit_recording_playing : R.string.audit_recording_paused));
            ((Button) findViewById(R.id.auditRecordingPlayerToggle)).setText(
                    snapshot.playing ? R.string.audit_recording_pause : R.string.audit_recording_resume);
        });
    }

    private static String value(String text) {
        return text == null ? "" : text.trim();
    }
}
