/*
 * Tracks a push registration for one session and installation binding, with every state change
 * under the instance lock. Each change of session or binding, and each suspend or resume, advances
 * an epoch and clears confirmation, so older attempts go stale. start hands out at most one
 * Attempt per epoch, confirm marks the binding confirmed only if that attempt is still current,
 * and finish frees the running slot.
 */
package io.openim.android.demo.services;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

final class PushRegistrationGate {
    private String session = "";
    private String binding = "";
    private String suspended = "";
    private long epoch;
    /**
     * -1 means no attempt is running; otherwise it holds the epoch of the running attempt.
     */
    private long runningEpoch = -1;
    private String confirmed = "";

    /**
     * Empty if either input is empty; otherwise it hashes a fixed prefix together with the
     * separate digests of both inputs.
     */
    static String session(String sdk, String build) {
        if (empty(sdk) || empty(build)) return "";
        return digest("android:2:" + digest(sdk) + ":" + digest(build));
    }

    /**
     * Empty unless both the session and the installation are non-empty.
     */
    static String binding(String session, String installation) {
        return !empty(session) && !empty(installation) ? digest(session + ":" + digest(installation)) : "";
    }

    /**
     * SHA-256 gives 32 bytes, printed as 64 lowercase hex characters. The & 0xff stops a negative
     * byte from sign-extending, so byte -1 prints as "ff".
     */
    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder digest = new StringBuilder();
            for (byte item : bytes)
                digest.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return digest.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 unavailable", exception);
        }
    }

    /**
     * The return value says whether registration may go on: the new session must be non-empty and
     * not suspended. It is returned even when nothing changed.
     */
    synchronized boolean update(String nextSession, String nextBinding) {
        if (!session.equals(nextSession) || !binding.equals(nextBinding)) {
            epoch++;
            confirmed = "";
            session = nextSession;
            binding = nextBinding;
        }
        return !empty(nextSession) && !nextSession.equals(suspended);
    }

    synchronized void suspend(String value) { suspended = value; epoch++; confirmed = ""; }

    /**
     * Only the value that is actually suspended can be resumed; any other value is ignored.
     */
    synchronized void resume(String value) {
        if (value.equals(suspended)) {
            suspended = "";
            epoch++;
            confirmed = "";
        }
    }
    /**
     * True only for the current binding, after a confirm in the current epoch, while the session
     * is not suspended.
     */
    synchronized boolean confirmed(String value) {
        return !empty(value) && value.equals(binding) && value.equals(confirmed)
                && !session.equals(suspended);
    }

    /**
     * Returns null for an empty binding, a suspended session, or when an attempt for this epoch is
     * already running. After update advances the epoch, a new attempt can start even while an
     * older one is still running.
     */
    synchronized Attempt start() {
        if (empty(binding) || session.equals(suspended) || runningEpoch == epoch) return null;
        runningEpoch = epoch;
        return new Attempt(session, binding, epoch);
    }

    synchronized boolean current(Attempt value) {
        return value != null && value.epoch == epoch && value.session.equals(session)
                && value.binding.equals(binding) && !session.equals(suspended);
    }

    /**
     * A stale attempt cannot confirm; this stops an old binding from being marked confirmed.
     */
    synchronized boolean confirm(Attempt value) {
        if (!current(value)) return false;
        confirmed = value.binding;
        return true;
    }

    /**
     * Frees the slot only if it still belongs to this attempt. For example, if an attempt from
     * epoch 3 finishes after one from epoch 4 started, runningEpoch stays 4.
     */
    synchronized void finish(Attempt value) {
        if (value != null && runningEpoch == value.epoch) runningEpoch = -1;
    }

    private static boolean empty(String value) { return value == null || value.isEmpty(); }

    /**
     * Snapshot of the session, binding and epoch when the attempt started, which current compares
     * against the live state.
     */
    static final class Attempt {
        final String session;
        final String binding;
        final long epoch;

        Attempt(String session, String binding, long epoch) {
            this.session = session;
            this.binding = binding;
            this.epoch = epoch;
        }
    }
}
