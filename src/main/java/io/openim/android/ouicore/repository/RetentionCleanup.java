/*
 * Works out which messages and app-owned files of one actor's conversation fall within a clear
 * boundary, then deletes them one at a time through injected effects. plan() merges duplicate
 * message references per actor, conversation and id, keeps the ids the Boundary removes, and drops
 * a file only when every one of its references may go. Plan.execute() purges messages first, then
 * files, waiting for each Completion before posting the next step. It ends with false on the first
 * failed step, thrown exception or false current check.
 */
package io.openim.android.ouicore.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Pure safety plan and executor for one actor's persisted history boundary. */
public final class RetentionCleanup {

    /**
     * The constructor rejects empty identities, a negative clearSeq and null or empty ids, and
     * keeps an unmodifiable copy of the ids.
     */
    public static final class Boundary {
        public final String actor;
        public final String conversation;
        public final long clearSeq;
        public final Set<String> confirmedIDs;

        public Boundary(String actor, String conversation, long clearSeq, Collection<String> ids) {
            if (actor == null || actor.isEmpty() || conversation == null || conversation.isEmpty()
                    || clearSeq < 0 || ids == null || ids.stream().anyMatch(id -> id == null || id.isEmpty())) {
                throw new IllegalArgumentException("Invalid cleanup boundary");
            }
            this.actor = actor;
            this.conversation = conversation;
            this.clearSeq = clearSeq;
            this.confirmedIDs = Collections.unmodifiableSet(new HashSet<>(ids));
        }

        /**
         * With clearSeq 50, seq 50 is removed, seq 51 is kept, and seq 0 is removed only when its
         * id is confirmed; negative seqs and active calls are never removed.
         */
        public boolean removes(MessageRef ref) {
            return ref != null && actor.equals(ref.actor) && conversation.equals(ref.conversation)
                    && ref.id != null && !ref.id.isEmpty() && !ref.activeCall
                    && (ref.seq > 0 ? ref.seq <= clearSeq : ref.seq == 0 && confirmedIDs.contains(ref.id));
        }
    }

    public static final class MessageRef {
        public final String actor;
        public final String conversation;
        public final String id;
        public final long seq;
        public final int contentType;
        public final boolean activeCall;
        public final boolean originalExpired;

        public MessageRef(
                String actor, String conversation, String id, long seq, int contentType,
                boolean activeCall, boolean originalExpired) {
            this.actor = actor;
            this.conversation = conversation;
            this.id = id;
            this.seq = seq;
            this.contentType = contentType;
            this.activeCall = activeCall;
            this.originalExpired = originalExpired;
        }

        /**
         * True only for an expired original whose content type is 102, 104 or 105.
         */
        public boolean unavailableOriginal() {
            return originalExpired && (contentType == 102 || contentType == 104 || contentType == 105);
        }
    }

    /**
     * A file plus every message reference plan() checks before deleting it.
     */
    public static final class Asset {
        public final String key;
        public final List<MessageRef> references;
        public final boolean ownedByApp;
        public final boolean referencesComplete;
        public final boolean original;

        public Asset(
                String key, List<MessageRef> references, boolean ownedByApp,
                boolean referencesComplete, boolean original) {
            this.key = key;
            this.references = Collections.unmodifiableList(new ArrayList<>(references));
            this.ownedByApp = ownedByApp;
            this.referencesComplete = referencesComplete;
            this.original = original;
        }
    }

    public interface Completion { void done(boolean success); }

    public interface Effects {
        void purgeMessage(String actor, String conversation, String id, Completion completion);
        void purgeManagedAsset(String key, Completion completion);
        /**
         * Each following step is handed to post instead of being called directly from the
         * completion.
         */
        void post(Runnable task);
    }

    public static final class Plan {
        public final String actor;
        public final String conversation;
        public final Set<String> messageIDs;
        public final Set<String> assetKeys;

        private Plan(Boundary boundary, Set<String> messageIDs, Set<String> assetKeys) {
            this.actor = boundary.actor;
            this.conversation = boundary.conversation;
            this.messageIDs = Collections.unmodifiableSet(messageIDs);
            this.assetKeys = Collections.unmodifiableSet(assetKeys);
        }

        /**
         * completion gets at most one result; current is checked before every step and again after
         * each step reports back.
         */
        public void execute(BooleanSupplier current, Effects effects, Completion completion) {
            List<String> targets = new ArrayList<>(messageIDs);
            List<String> files = new ArrayList<>(assetKeys);
            new Object() {
                // Counts finished steps: message ids first, then file keys.
                int index;
                boolean finished;
                void finish(boolean success) {
                    if (finished) return;
                    finished = true;
                    completion.done(success);
                }
                void next() {
                    if (finished) return;
                    if (!current.getAsBoolean()) {
                        finish(false);
                        return;
                    }
                    // With 2 messages and 1 file, steps 0 and 1 purge messages, step 2 purges
                    // files.get(0) and index 3 finishes true; an empty plan finishes true at once
                    // while current holds.
                    if (index == targets.size() + files.size()) {
                        finish(true);
                        return;
                    }
                    int position = index;
                    // Ignores repeated done calls and any call after the run has finished.
                    Completion step = new Completion() {
                        boolean used;
                        public void done(boolean success) {
                            if (used || finished) return;
                            used = true;
                            if (!success || !current.getAsBoolean()) {
                                finish(false);
                                return;
                            }
                            index++;
                            effects.post(() -> next());
                        }
                    };
                    // A purge that throws ends the run with false; if its step had already
                    // reported, finish still reports only once.
                    try {
                        if (position < targets.size()) {
                            effects.purgeMessage(actor, conversation, targets.get(position), step);
                        } else {
                            effects.purgeManagedAsset(files.get(position - targets.size()), step);
                        }
                    } catch (RuntimeException error) {
                        finish(false);
                    }
                }
            }.next();
        }
    }

    public static Plan plan(
            Boundary boundary, Collection<MessageRef> snapshotRefs, Collection<Asset> assets) {
        // Keys compare by list equality, and insertion order keeps messageIDs in snapshot order.
        Map<List<String>, MessageRef> exactly = new LinkedHashMap<>();
        for (MessageRef ref : snapshotRefs) {
            if (ref == null) continue;
            List<String> key = Arrays.asList(ref.actor, ref.conversation, ref.id);
            MessageRef old = exactly.get(key);
            if (old == null) {
                exactly.put(key, ref);
            } else {
                // The reference with the higher seq wins; equal seqs are merged conservatively.
                MessageRef newer = ref.seq > old.seq ? ref : old;
                long seq = newer.seq;
                // With equal seqs, differing types merge to 0, which unavailableOriginal() never
                // matches; e.g. types 102 and 101 at seq 5 give 0. Expired holds only if both
                // copies say so, and activeCall holds if either does.
                int type = old.seq == ref.seq && old.contentType != ref.contentType
                        ? 0 : newer.contentType;
                boolean original = old.seq == ref.seq
                        ? old.originalExpired && ref.originalExpired : newer.originalExpired;
                exactly.put(key, new MessageRef(newer.actor, newer.conversation, newer.id, seq,
                        type, old.activeCall || ref.activeCall, original));
            }
        }
        Set<String> messages = new LinkedHashSet<>();
        Set<String> removeFiles = new LinkedHashSet<>();
        Set<String> retainFiles = new HashSet<>();
        for (MessageRef ref : exactly.values()) if (boundary.removes(ref)) messages.add(ref.id);
        assets: for (Asset asset : assets) {
            // Files not owned by the app, with incomplete or empty reference lists, or with no key
            // are always kept.
            if (!asset.ownedByApp || !asset.referencesComplete || asset.key == null
                    || asset.key.isEmpty() || asset.references.isEmpty()) {
                retainFiles.add(asset.key);
                continue;
            }
            for (MessageRef source : asset.references) {
                // Each reference is replaced by its merged snapshot entry when one exists; a null
                // reference stays null and keeps the file.
                MessageRef known = source == null ? null : exactly.getOrDefault(
                        Arrays.asList(source.actor, source.conversation, source.id), source);
                // A reference outside the boundary still lets an original file go when its
                // message's original is already unavailable; the file is kept only if some
                // reference passes neither test.
                boolean retainedOriginal = known != null && boundary.actor.equals(known.actor)
                        && boundary.conversation.equals(known.conversation)
                        && known.id != null && !known.id.isEmpty() && !known.activeCall
                        && asset.original && known.unavailableOriginal();
                if (!boundary.removes(known) && !retainedOriginal) {
                    retainFiles.add(asset.key);
                    continue assets;
                }
            }
            removeFiles.add(asset.key);
        }
        // A key kept by any asset stays kept, even if another asset with the same key was marked
        // for removal.
        removeFiles.removeAll(retainFiles);
        return new Plan(boundary, messages, removeFiles);
    }

    private RetentionCleanup() {}
}
