/*
 * Loads and caches recent-message pages for audit conversation cards. sync receives the on-screen
 * previews and a preload list, shows cached pages and starts a limited number of concurrent reads
 * through listAuditCardMessages. Results go into an LRU cache keyed by conversation ID and are
 * stamped, so a page is reused only while its stamp still matches. All state belongs to a captured
 * audit session, a visibility generation and an endpoint generation; when one of them changes,
 * current() fails and everything is reset. changed runs after each finished read, and retryLater
 * runs while a failed page is still in backoff.
 */
package io.openim.android.demo.ui.audit;

import android.os.SystemClock;
import android.util.LruCache;

import io.openim.android.demo.R;
import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.repository.CustomerServiceRepository;
import io.reactivex.disposables.SerialDisposable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AuditCardPreviewPages {

    /**
     * Limit on concurrent reads in portrait; landscape allows 2.
     */
    private static final int MAX_READS = 4;
    /**
     * Backoff after a failed or mismatched read before the same stamp is fetched again.
     */
    static final long RETRY_MS = 15000L;

    private final CustomerServiceRepository repo;
    private final Runnable changed;
    private final Runnable retryLater;
    /**
     * Maps each conversation ID to the preview showing it and is refreshed by every sync;
     * callbacks look a preview up here, so a result reaches only the view that currently shows
     * that conversation.
     */
    private final Map<String, AuditMiniConversationView> visible = new LinkedHashMap<>();
    /**
     * In-flight reads by conversation ID; a callback acts only while its own Read is still the
     * entry, so removed or replaced reads are ignored.
     */
    private final Map<String, Read> reads = new LinkedHashMap<>();
    /**
     * Reads taken out of reads by invalidation; they are disposed at the end of the next sync or
     * by pause.
     */
    private final List<Read> superseded = new ArrayList<>();
    private final LruCache<String, Page> pages = new LruCache<>(64);
    private CustomerServiceRepository.AuditSession session;
    /**
     * The visibility and endpoint generations captured when the session started, compared in
     * current().
     */
    private long visibility;
    private long route;

    private static final class Read {
        final String stamp;
        final SerialDisposable subscription = new SerialDisposable();
        Read(String stamp) { this.stamp = stamp; }
    }

    private static final class Page {
        final String stamp;
        final List<CustomerServiceRepository.AuditMessage> messages;
        /**
         * Zero for a loaded page; otherwise the elapsed-realtime moment before which no refetch is
         * made.
         */
        final long retryAt;
        Page(String stamp, List<CustomerServiceRepository.AuditMessage> messages, long retryAt) {
            this.stamp = stamp;
            this.messages = messages;
            this.retryAt = retryAt;
        }
    }

    AuditCardPreviewPages(CustomerServiceRepository repository, Runnable changed,
                          Runnable retryLater) {
        this.repo = repository;
        this.changed = changed;
        this.retryLater = retryLater;
    }

    boolean current() {
        return session != null && session.isCurrent() && repo.auditVisibility.accepts(visibility)
                && route == AppEndpoints.generation();
    }

    /**
     * Visible previews revert to loading text before pause clears the map.
     */
    void reset() {
        for (AuditMiniConversationView preview : visible.values()) {
            preview.placeholder(R.string.audit_card_loading);
        }
        pause();
        pages.evictAll();
        session = null;
    }

    void pause() {
        yieldReads();
        visible.clear();
    }

    private void yieldReads() {
        for (Read read : reads.values()) {
            read.subscription.dispose();
        }
        reads.clear();
        cancelSuperseded();
    }

    private void cancelSuperseded() {
        for (Read read : superseded) {
            read.subscription.dispose();
        }
        superseded.clear();
    }

    void detach(AuditMiniConversationView preview) {
        CustomerServiceRepository.AuditConversation conversation = preview.conversation();
        if (conversation == null) {
            return;
        }
        String id = conversation.conversationID;
        // Only removes the entry if it still points to this view, so detaching a view whose slot
        // another view has taken keeps the new one.
        if (visible.get(id) != preview) {
            return;
        }
        visible.remove(id);
    }

    /**
     * Removing the read makes its pending callback a no-op and lets the next sync start a fresh
     * read for that ID.
     */
    void invalidate(Set<String> conversationIDs) {
        for (String conversationID : conversationIDs) {
            pages.remove(conversationID);
            Read read = reads.remove(conversationID);
            if (read != null) {
                superseded.add(read);
            }
        }
    }

    void invalidateAll() {
        pages.evictAll();
        superseded.addAll(reads.values());
        reads.clear();
    }

    /**
     * For example, lastMessageAt 500, messageCount 12 and no latest message give "500/12/".
     */
    private static String stamp(CustomerServiceRepository.AuditConversation conversation) {
        return conversation.lastMessageAt + "/" + conversation.messageCount + "/"
                + (conversation.latestMessage == null ? "" : conversation.latestMessage.messageID);
    }

    /**
     * A null page fails, and so does a page whose own conversationID is set and differs. Any
     * message with a different non-empty conversationID also fails it. Messages without an ID and
     * a null message list do not count against it.
     */
    static boolean matchesConversation(String conversationID,
                                       CustomerServiceRepository.AuditMessagePage page) {
        if (page == null
                || page.conversationID != null && !page.conversationID.isEmpty()
                && !conversationID.equals(page.conversationID)) {
            return false;
        }
        if (page.messages != null) {
            for (CustomerServiceRepository.AuditMessage message : page.messages) {
                if (message == null || message.conversationID == null
                        || message.conversationID.isEmpty()) {
                    continue;
                }
                if (!conversationID.equals(message.conversationID)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Shows a cached page only while the session is current and the stamp matches; it never starts
     * a read.
     */
    void bindCached(AuditMiniConversationView preview) {
        if (!current()
                || preview.conversation() == null) {
            return;
        }
        CustomerServiceRepository.AuditConversation conversation = preview.conversation();
        Page cached = pages.get(conversation.conversationID);
        if (cached != null && cached.messages != null && stamp(conversation).equals(cached.stamp)) {
            preview.show(cached.messages);
        }
    }

    void sync(List<AuditMiniConversationView> visiblePreviews,
              List<CustomerServiceRepository.AuditConversation> preload, boolean landscape) {
        // When the session has moved on, all state is cleared and the new session and generations
        // are captured first; if current() still fails right after capture, nothing loads.
        if (!current()) {
            reset();
            session = repo.captureAuditSession();
            visibility = repo.auditVisibility.generation();
            route = AppEndpoints.generation();
            for (AuditMiniConversationView preview : visiblePreviews) {
                preview.placeholder(R.string.audit_card_loading);
            }
            if (!current()) {
                return;
            }
        }
        visible.clear();
        // Visible previews are inserted first, so they claim read slots before preload-only
        // conversations; putIfAbsent keeps the visible entry when an ID appears in both lists.
        Map<String, CustomerServiceRepository.AuditConversation> targets = new LinkedHashMap<>();
        for (AuditMiniConversationView preview : visiblePreviews) {
            CustomerServiceRepository.AuditConversation conversation = preview.conversation();
            visible.put(conversation.conversationID, preview);
            targets.put(conversation.conversationID, conversation);
        }
        for (CustomerServiceRepository.AuditConversation conversation : preload) {
            targets.putIfAbsent(conversation.conversationID, conversation);
        }
        // Reads for conversations that are neither shown nor preloaded are cancelled, which frees
        // their slots.
        for (String id : new ArrayList<>(reads.keySet())) {
            if (!targets.containsKey(id)) {
                reads.remove(id).subscription.dispose();
            }
        }
        int limit = landscape ? 2 : MAX_READS;
        for (CustomerServiceRepository.AuditConversation conversation : targets.values()) {
            String id = conversation.conversationID;
            AuditMiniConversationView preview = visible.get(id);
            String stamp = stamp(conversation);
            Page cached = pages.get(id);
            if (cached != null && cached.messages != null && stamp.equals(cached.stamp)
                    && preview != null) {
                preview.show(cached.messages);
            }
            // With the same stamp and a future retryAt, the page is in backoff: a placeholder is
            // shown only if no earlier messages were kept, and a later retry is requested. An
            // expired backoff or a new stamp falls through to a read.
            if (cached != null && stamp.equals(cached.stamp)) {
                if (cached.retryAt > SystemClock.elapsedRealtime()) {
                    if (preview != null && cached.messages == null) {
                        preview.placeholder(R.string.audit_card_unavailable);
                    }
                    retryLater.run();
                    continue;
                }
                // A zero retry time marks a successfully loaded, still fresh page.
                if (cached.retryAt == 0) {
                    continue;
                }
            }
            // The limit counts reads already running; with 4 in flight in portrait, no read starts
            // on this pass, and later syncs triggered by changed pick up the rest.
            if (!reads.containsKey(id) && reads.size() < limit) {
                Read read = new Read(stamp);
                reads.put(id, read);
                read.subscription.set(repo.listAuditCardMessages(id,
                        new CustomerServiceRepository.Callback<CustomerServiceRepository.AuditMessagePage>() {
                    @Override public void onSuccess(CustomerServiceRepository.AuditMessagePage result) {
                        // A late result from a cancelled or superseded read is ignored.
                        if (reads.get(id) != read) return;
                        reads.remove(id);
                        // If the session moved on while the read ran, all state is dropped and the
                        // host is told to redraw.
                        if (!current()) { reset(); changed.run(); return; }
                        if (matchesConversation(id, result)) {
                            java.util.List<CustomerServiceRepository.AuditMessage> items =
                                    AuditMiniConversationView.latestMessages(result.messages);
                            pages.put(id, new Page(read.stamp, items, 0L));
                        } else {
                            // A page that belongs to another conversation is handled like a
                            // failure, with backoff.
                            pages.put(id, new Page(read.stamp, null,
                                    SystemClock.elapsedRealtime() + RETRY_MS));
                        }
                        changed.run();
                    }
                    @Override public void onError(int code, String message) {
                        if (reads.get(id) != read) return;
                        reads.remove(id);
                        if (!current()) { reset(); changed.run(); return; }
                        // These codes mark the conversation unavailable: earlier messages are
                        // discarded and the visible preview shows the unavailable text. Other
                        // errors keep the earlier messages during backoff.
                        boolean missing = code == 401 || code == 403 || code == 404
                                || code == 1002 || code == 1004;
                        Page previous = pages.get(id);
                        pages.put(id, new Page(read.stamp, missing || previous == null ? null
                                : previous.messages, SystemClock.elapsedRealtime() + RETRY_MS));
                        AuditMiniConversationView currentPreview = visible.get(id);
                        if (missing && currentPreview != null
                                && currentPreview.conversation() != null
                                && id.equals(currentPreview.conversation().conversationID)) {
                            currentPreview.placeholder(R.string.audit_card_unavailable);
                        }
                        changed.run();
                    }
                }));
            }
        }
        // Superseded reads are disposed only after this pass has started its new reads.
        cancelSuperseded();
    }
}
