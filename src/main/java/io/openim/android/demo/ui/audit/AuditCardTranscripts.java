package io.openim.android.demo.ui.audit;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.demo.R;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.openim.android.ouicore.voice.VoiceTranscriptionQueue;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Speech-to-text of the voice messages on one card: a tap queues a message, a tap on a finished
 * one shows or hides its text, and a tap after a failure tries again. State is kept per message
 * ID for the messages on screen.
 */
final class AuditCardTranscripts {
    /** Where transcripts come from. */
    interface Backend {
        Disposable transcribe(String conversationID, String messageID, Consumer<VoiceTranscriptionQueue.Result> done);

        /** The audit server's transcription of the reviewer's session. */
        static Backend open() {
            CustomerServiceRepository repository = CustomerServiceRepository.getInstance();
            return (conversationID, messageID, done) -> repository.transcribeAuditVoice(conversationID, messageID,
                    new CustomerServiceRepository.Callback<JSONObject>() {
                        @Override
                        public void onSuccess(JSONObject value) {
                            String status = value.getString("status");
                            done.accept(new VoiceTranscriptionQueue.Result(status == null
                                    ? VoiceTranscriptionQueue.FAILED : status, value.getString("text"), 0));
                        }

                        @Override
                        public void onError(int code, String message) {
                            done.accept(new VoiceTranscriptionQueue.Result(VoiceTranscriptionQueue.FAILED, "", code));
                        }
                    });
        }
    }

    private final BooleanSupplier allowed;
    private final Runnable changed;
    private final VoiceTranscriptionQueue queue;
    private final Map<String, VoiceTranscriptionQueue.Result> results = new HashMap<>();
    private final Map<String, Integer> notices = new HashMap<>();
    private final Set<String> expanded = new HashSet<>();
    /** Queued or running. */
    private final Set<String> asked = new HashSet<>();

    AuditCardTranscripts(Backend backend, String conversationID, BooleanSupplier allowed, Runnable changed) {
        this.allowed = allowed;
        this.changed = changed;
        queue = new VoiceTranscriptionQueue((id, done) -> backend.transcribe(conversationID, id, done),
                this::finished);
    }

    boolean busy(String messageID) {
        return queue.pending(messageID);
    }

    VoiceTranscriptionQueue.Result result(String messageID) {
        return results.get(messageID);
    }

    boolean expanded(String messageID) {
        return expanded.contains(messageID);
    }

    /** A string resource telling why there is no transcript, or 0. */
    int notice(String messageID) {
        Integer notice = notices.get(messageID);
        return notice == null ? 0 : notice;
    }

    void tap(String messageID) {
        if (messageID == null || messageID.isEmpty() || busy(messageID)) return;
        if (!allowed.getAsBoolean()) {
            notices.put(messageID, R.string.audit_card_transcript_unavailable);
            changed.run();
            return;
        }
        VoiceTranscriptionQueue.Result result = results.get(messageID);
        if (result != null && VoiceTranscriptionQueue.COMPLETED.equals(result.status)) {
            if (!expanded.remove(messageID)) expanded.add(messageID);
        } else {
            results.remove(messageID);
            notices.remove(messageID);
            asked.add(messageID);
            queue.enqueue(messageID);
        }
        changed.run();
    }

    /** Forgets and stops the messages that are no longer shown. */
    void sync(List<CustomerServiceRepository.AuditMessage> shown) {
        Set<String> ids = new HashSet<>();
        if (shown != null) {
            for (CustomerServiceRepository.AuditMessage message : shown) {
                if (message != null && message.messageID != null) ids.add(message.messageID);
            }
        }
        for (String id : new HashSet<>(asked)) {
            if (!ids.contains(id)) queue.cancel(id);
        }
        results.keySet().retainAll(ids);
        notices.keySet().retainAll(ids);
        expanded.retainAll(ids);
    }

    void close() {
        queue.close();
        asked.clear();
        results.clear();
        notices.clear();
        expanded.clear();
    }

    private void finished(String messageID, VoiceTranscriptionQueue.Result result) {
        asked.remove(messageID);
        if (VoiceTranscriptionQueue.STOPPED.equals(result.status)) {
            results.remove(messageID);
        } else if (!allowed.getAsBoolean()) {
            // Access ended while the job ran: the text is not shown.
            results.remove(messageID);
            notices.put(messageID, R.string.audit_card_transcript_unavailable);
        } else {
            int code = result.code;
            if (code == 401 || code == 403 || code == 404 || code == 1002 || code == 1004) {
                notices.put(messageID, R.string.audit_card_transcript_unavailable);
            } else {
                results.put(messageID, result);
                if (VoiceTranscriptionQueue.COMPLETED.equals(result.status)) expanded.add(messageID);
            }
        }
        changed.run();
    }
}
