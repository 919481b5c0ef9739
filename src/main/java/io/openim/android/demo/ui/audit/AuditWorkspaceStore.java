/*
 * Keeps one navigation snapshot per owner as JSON in an encrypted SharedPreferences file. load and
 * update queue their work on one shared background thread, so reads and read-modify-write updates
 * run one after another in call order. Results are posted to the main looper. Stored data that
 * fails parsing or checks is replaced by a fresh snapshot for that owner, and no error is
 * reported.
 */
package io.openim.android.demo.ui.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.alibaba.fastjson2.JSON;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Small encrypted-at-rest UI workspace cache holding the reviewer's
 * navigation state.
 */
final class AuditWorkspaceStore {
    /**
     * A single thread runs all storage tasks in submission order, so two updates never interleave
     * their read and write.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Created lazily and touched only by tasks on IO.
     */
    private static SharedPreferences preferences;

    public static final class Snapshot {
        /** Stored format version; snapshots with another version are discarded. */
        public int schema = 1;
        /**
         * Compared with the requested owner on read; a stored snapshot naming anyone else is
         * discarded.
         */
        public String owner = "";
        public String group = "all";
        public String query = "";
        public String listAnchor = "";
        public int listOffset;
        public boolean open;
        public String conversationID = "";
        public String userA = "";
        public String userB = "";
        public String draft = "";

        public Snapshot() {
        }

        Snapshot(String owner) {
            this.owner = owner;
        }

        /**
         * Exact comparison of all four values, so swapped users do not match.
         */
        boolean pair(String ownerID, String conversation, String a, String b) {
            return owner.equals(ownerID) && conversationID.equals(conversation) && userA.equals(a) && userB.equals(b);
        }
    }

    private static SharedPreferences prefs(Context context) throws Exception {
        // If creating the key or file throws, the field stays null and the next call tries again.
        if (preferences == null) {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            preferences = EncryptedSharedPreferences.create(context, "audit_workspace_v1", key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        return preferences;
    }

    /** The owner ID is Base64-encoded into the preference key. */
    private static String key(String owner) {
        return "reviewer:" + Base64.encodeToString(owner.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static Snapshot read(Context context, String owner) throws Exception {
        String text = prefs(context).getString(key(owner), null);
        Snapshot snapshot = null;
        try {
            if (text != null) snapshot = JSON.parseObject(text, Snapshot.class);
        } catch (RuntimeException ignored) {
            // Unparseable data starts from an empty snapshot.
        }
        if (snapshot == null || !owner.equals(snapshot.owner) || snapshot.schema != 1) return new Snapshot(owner);
        String[] cached = {snapshot.group, snapshot.query, snapshot.listAnchor, snapshot.conversationID,
                snapshot.userA, snapshot.userB, snapshot.draft};
        for (String value : cached) {
            // A null value, one over 16,000 characters or one containing a NUL character discards
            // the whole snapshot.
            if (value == null || value.length() > 16_000 || value.indexOf('\0') >= 0) return new Snapshot(owner);
        }
        // Open-chat restore is honored only for one complete, sorted audit pair.
        if (snapshot.open && (snapshot.userA.isEmpty() || snapshot.userA.compareTo(snapshot.userB) >= 0
                || !("si_" + snapshot.userA + "_" + snapshot.userB).equals(snapshot.conversationID)))
            return new Snapshot(owner);
        // Reached when the chat is closed or the pair is valid: userA u1, userB u2 and
        // conversationID si_u1_u2 pass, while u2 before u1 or an empty userA would have been
        // discarded.
        return snapshot;
    }

    static void load(Context context, String owner, Consumer<Snapshot> callback) {
        Context app = context.getApplicationContext();
        // Keystore/disk access stays off the main thread; only the result is
        // posted back.
        IO.execute(() -> {
            Snapshot snapshot;
            try {
                // An empty owner never touches storage and gets a default snapshot.
                snapshot = owner.isEmpty() ? new Snapshot(owner) : read(app, owner);
            } catch (Exception ignored) {
                // Keystore or storage exceptions also yield a default, so the callback always runs
                // on the main thread.
                snapshot = new Snapshot(owner);
            }
            Snapshot result = snapshot;
            MAIN.post(() -> callback.accept(result));
        });
    }

    static void update(Context context, String owner, Consumer<Snapshot> mutation) {
        update(context, owner, mutation, null);
    }

    static void update(Context context, String owner, Consumer<Snapshot> mutation, Consumer<Boolean> callback) {
        Context app = context.getApplicationContext();
        IO.execute(() -> {
            boolean saved = false;
            try {
                // With an empty owner nothing is written and the callback receives false.
                if (!owner.isEmpty()) {
                    Snapshot snapshot = read(app, owner);
                    mutation.accept(snapshot);
                    // The mutation runs on the IO thread against freshly read data, and commit
                    // writes synchronously and returns whether it succeeded.
                    saved = prefs(app).edit().putString(key(owner), JSON.toJSONString(snapshot)).commit();
                }
            } catch (Exception ignored) {
                // Failures are reported to the callback as not saved.
            }
            if (callback != null) {
                boolean committed = saved;
                MAIN.post(() -> callback.accept(committed));
            }
        });
    }

    /**
     * Runs through update, so it queues behind earlier updates; owner, schema and the list offset
     * keep their stored values.
     */
    static void clear(Context context, String owner) {
        update(context, owner, snapshot -> {
            snapshot.group = "all";
            snapshot.query = "";
            snapshot.listAnchor = "";
            snapshot.open = false;
            snapshot.conversationID = "";
            snapshot.userA = "";
            snapshot.userB = "";
            snapshot.draft = "";
        });
    }
}
