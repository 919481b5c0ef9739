package io.openim.android.ouicore.voice;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

/**
 * Runs speech-to-text of voice messages one at a time, in the order asked. Results go to the
 * listener on the thread the transcriber calls back on.
 */
public final class VoiceTranscriptionQueue {
    public static final String COMPLETED = "completed";
    public static final String FAILED = "failed";
    /** The job was cancelled before it ended. */
    public static final String STOPPED = "stopped";

    /** What a transcription gave: its status and, when completed, the text (may be empty). */
    public static final class Result {
        public String status;
        public String text;
        /** A server error code of a failed job, 0 otherwise. */
        public int code;

        public Result() {
        }

        public Result(String status, String text, int code) {
            this.status = status;
            this.text = text;
            this.code = code;
        }
    }

    /** Starts the transcription of one message and reports exactly once. */
    public interface Transcriber {
        Disposable transcribe(String id, Consumer<Result> done);
    }

    private final Transcriber transcriber;
    private final BiConsumer<String, Result> listener;
    private final Deque<String> waiting = new ArrayDeque<>();
    private final Map<String, Disposable> running = new LinkedHashMap<>();
    private boolean closed;

    public VoiceTranscriptionQueue(Transcriber transcriber, BiConsumer<String, Result> listener) {
        this.transcriber = transcriber;
        this.listener = listener;
    }

    /** Queues the message unless it is already waiting or running. */
    public void enqueue(String id) {
        if (closed || pending(id)) return;
        waiting.addLast(id);
        next();
    }

    /** Waiting or running. */
    public boolean pending(String id) {
        return waiting.contains(id) || running.containsKey(id);
    }

    /** Drops a waiting job or stops a running one; the listener hears "stopped". */
    public void cancel(String id) {
        boolean removed = waiting.remove(id);
        Disposable job = running.remove(id);
        if (job != null) job.dispose();
        if (removed || job != null) {
            listener.accept(id, new Result(STOPPED, "", 0));
            next();
        }
    }

    /** Stops everything without reporting; later calls do nothing. */
    public void close() {
        closed = true;
        waiting.clear();
        for (Disposable job : running.values()) job.dispose();
        running.clear();
    }

    private void next() {
        if (closed || !running.isEmpty() || waiting.isEmpty()) return;
        String id = waiting.removeFirst();
        // The placeholder marks the job as running while the transcriber starts it, since it
        // may report before returning.
        running.put(id, Disposables.empty());
        Disposable job = transcriber.transcribe(id, result -> {
            if (closed || !running.containsKey(id)) return;
            running.remove(id);
            listener.accept(id, result);
            next();
        });
        if (running.containsKey(id)) running.put(id, job);
    }
}
