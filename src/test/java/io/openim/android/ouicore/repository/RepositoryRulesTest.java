package io.openim.android.ouicore.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.junit.Test;

/** Rules of the retention, typing, clear and notice helpers, without a server. */
public class RepositoryRulesTest {

    @Test
    public void storedRetentionRequestIsReusedAndCannotBeReplacedByOtherDays() {
        RetentionPolicy policy = policy("1002", 3, 0);
        JSONObject pending = RetentionRequest.prepare(policy, 7, null, "request-0001");
        assertTrue(pending.getBooleanValue("confirmImmediateCleanup"));
        assertEquals("request-0001",
            RetentionRequest.prepare(policy, 7, pending, "request-0002").getString("clientRequestID"));
        try {
            RetentionRequest.prepare(policy, 0, pending, "request-0003");
            fail("another request waits for the stored one");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void policySyncReadsEveryPageAndStopsOnACursorThatDoesNotMove() {
        Queue<JSONObject> pages = new ArrayDeque<>(List.of(
            syncPage("c1", true, policyJson("1002", "si_1001_1002")),
            syncPage("", false, policyJson("1003", "si_1001_1003"))));
        List<Object> result = new ArrayList<>();
        RetentionPolicySync.scan("1001", (page, callback) -> callback.success(pages.remove()), callback(result));
        assertEquals(2, ((List<?>) result.get(0)).size());

        result.clear();
        RetentionPolicySync.scan("1001",
            (page, callback) -> callback.success(syncPage("", true, policyJson("1002", "si_1001_1002"))),
            callback(result));
        assertEquals("暂时无法同步设置，请刷新", result.get(0));

        // A policy of somebody else's chat fails the scan.
        result.clear();
        RetentionPolicySync.scan("1001",
            (page, callback) -> callback.success(syncPage("", false, policyJson("1003", "si_1002_1003"))),
            callback(result));
        assertEquals("暂时无法同步设置，请刷新", result.get(0));
    }

    @Test
    public void policyCacheKeepsTheNewestVersionAndRetriesAFailedRefreshLater() {
        List<Long> delays = new ArrayList<>();
        List<Runnable> scheduled = new ArrayList<>();
        RetentionPolicyCache cache = new RetentionPolicyCache(() -> 0L, (delay, action) -> {
            delays.add(delay);
            scheduled.add(action);
        });
        cache.bind("1001", "token");
        cache.remember(policy("1002", 5, 7));
        cache.remember(policy("1002", 4, 0));
        assertEquals(5, cache.get("1002").version);

        int[] attempts = {0};
        cache.refresh((current, callback) -> {
            attempts[0]++;
            callback.failure("offline");
        });
        scheduled.remove(0).run();
        assertEquals(2, attempts[0]);
        assertEquals(List.of(2000L, 4000L), delays);
        // Another account drops the policies and the pending retry.
        cache.bind("1003", "token");
        scheduled.remove(0).run();
        assertEquals(2, attempts[0]);
        assertNull(cache.get("1002"));
    }

    @Test
    public void hintsReadOncePerPeerAndQueueOnlyTheNewest() {
        Map<String, RetentionExchange.Callback> reads = new HashMap<>();
        List<String> changed = new ArrayList<>();
        RetentionHintRefresh refresh = new RetentionHintRefresh(new RetentionHintRefresh.Runtime() {
            @Override
            public RetentionPolicy cached(String peerUserID) {
                return null;
            }

            @Override
            public void changed(String peerUserID) {
                changed.add(peerUserID);
            }

            @Override
            public void read(String peerUserID, RetentionExchange.Callback callback) {
                reads.put(peerUserID, callback);
            }
        });
        refresh.bind("1001", "token");
        assertTrue(refresh.consume(hint("h1", 2)));
        RetentionExchange.Callback first = reads.remove("1002");
        assertTrue(refresh.consume(hint("h2", 4)));
        assertTrue(refresh.consume(hint("h3", 3)));
        assertTrue(reads.isEmpty());
        first.success(policy("1002", 2, 7));
        // The queued hint is newer than what the first read found, so it is read next.
        assertEquals(List.of("1002"), changed);
        reads.remove("1002").success(policy("1002", 4, 0));
        assertEquals(List.of("1002", "1002"), changed);
        assertFalse(refresh.consume("{\"key\":\"chat.retention.changed\",\"data\":{\"hintID\":\"x\"}}"));
    }

    @Test
    public void cleanupPlanSparesActiveCallsAndSharedFiles() {
        RetentionCleanup.Boundary boundary = new RetentionCleanup.Boundary("1001", "si_1001_1002", 50,
            Collections.emptyList());
        RetentionCleanup.MessageRef old = ref("m1", 10, false);
        RetentionCleanup.MessageRef inCall = ref("m2", 20, true);
        RetentionCleanup.MessageRef newer = ref("m3", 51, false);
        RetentionCleanup.Plan plan = RetentionCleanup.plan(boundary, List.of(old, inCall, newer), List.of(
            new RetentionCleanup.Asset("only-old", List.of(old), true, true, false),
            new RetentionCleanup.Asset("shared", List.of(old, newer), true, true, false)));
        assertEquals(Set.of("m1"), plan.messageIDs);
        assertEquals(Set.of("only-old"), plan.assetKeys);

        List<String> purged = new ArrayList<>();
        boolean[] result = new boolean[1];
        plan.execute(() -> true, new RetentionCleanup.Effects() {
            @Override
            public void purgeMessage(String actor, String conversation, String id,
                                     RetentionCleanup.Completion completion) {
                purged.add(id);
                completion.done(true);
            }

            @Override
            public void purgeManagedAsset(String key, RetentionCleanup.Completion completion) {
                purged.add(key);
                completion.done(false);
            }

            @Override
            public void post(Runnable task) {
                task.run();
            }
        }, success -> result[0] = success);
        assertEquals(List.of("m1", "only-old"), purged);
        assertFalse(result[0]);
    }

    @Test
    public void typingPulsesAreThrottledAndStoppedOnceWhenIdle() {
        long[] now = {0};
        List<JSONObject> sent = new ArrayList<>();
        List<Runnable> timers = new ArrayList<>();
        DelegatedTypingState.Scope scope = new DelegatedTypingState.Scope("9001", "token", "1001", "1002",
            "handling-session-0001", "1002", 1);
        DelegatedTypingState.Publisher publisher = new DelegatedTypingState.Publisher(() -> scope,
            (s, body, failed) -> sent.add(body), () -> now[0], (delay, action) -> {
                timers.add(action);
                return () -> timers.remove(action);
            }, null);
        publisher.edit(true);
        now[0] = 1500;
        publisher.edit(true);
        now[0] = 2500;
        publisher.edit(true);
        assertEquals(2, sent.size());
        timers.get(timers.size() - 1).run();
        publisher.stop();
        assertEquals(3, sent.size());
        assertFalse(sent.get(2).getBooleanValue("typing"));
        assertEquals(3L, sent.get(2).getLongValue("sequence"));
    }

    @Test
    public void scopedClearKeepsItsRequestUntilItsAnswerIsRecorded() {
        Map<String, String> stored = new HashMap<>();
        ScopedHistoryClearStore store = new ScopedHistoryClearStore(new ScopedHistoryClearStore.Storage() {
            @Override
            public String read(String key) {
                return stored.get(key);
            }

            @Override
            public boolean write(String key, String value) {
                stored.put(key, value);
                return true;
            }

            @Override
            public boolean remove(String key) {
                return stored.remove(key) != null;
            }
        });
        ScopedHistoryClearStore.Request request = store.prepare("9001", "1001", "both");
        assertEquals(request.clientRequestID, store.prepare("9001", "1001", "both").clientRequestID);
        try {
            store.prepare("9001", "1001", "self");
            fail("another mode waits for the pending clear");
        } catch (IllegalStateException expected) {
        }
        assertFalse(store.complete(request));
        store.recordSuccess(request, new JSONObject().fluentPut("cleared", true));
        assertTrue(store.complete(request));
        assertNull(store.pending("9001", "1001"));
    }

    @Test
    public void friendshipNoticeFallsBackToHidden() {
        assertEquals("hidden", FriendshipNotice.resolve("Friend_Added"));
        assertEquals("你们已成为好友，可以开始聊天了", FriendshipNotice.text(FriendshipNotice.resolve("friend_added")));
        assertTrue(FriendshipNotice.applies(1204));
        assertFalse(FriendshipNotice.applies(1));
    }

    private static RetentionPolicy policy(String peer, long version, int days) {
        return RetentionPolicy.parse(policyJson(peer, RetentionExchange.conversationID("1001", peer))
            .fluentPut("version", version).fluentPut("days", days), peer);
    }

    private static JSONObject policyJson(String peer, String conversationID) {
        return new JSONObject().fluentPut("peerUserID", peer).fluentPut("conversationID", conversationID)
            .fluentPut("version", 1).fluentPut("days", 7).fluentPut("executionReady", true);
    }

    private static JSONObject syncPage(String nextCursor, boolean hasMore, JSONObject policy) {
        return new JSONObject().fluentPut("policies", new JSONArray(List.of(policy)))
            .fluentPut("nextCursor", nextCursor).fluentPut("hasMore", hasMore);
    }

    private static RetentionPolicySync.Callback callback(List<Object> result) {
        return new RetentionPolicySync.Callback() {
            @Override
            public void success(List<RetentionPolicy> policies) {
                result.add(policies);
            }

            @Override
            public void failure(String message) {
                result.add(message);
            }
        };
    }

    private static String hint(String id, long version) {
        return new JSONObject().fluentPut("key", RetentionPolicyHint.KEY).fluentPut("data", new JSONObject()
            .fluentPut("hintID", id).fluentPut("conversationID", "si_1001_1002")
            .fluentPut("userIDs", List.of("1001", "1002")).fluentPut("version", version)).toJSONString();
    }

    private static RetentionCleanup.MessageRef ref(String id, long seq, boolean activeCall) {
        return new RetentionCleanup.MessageRef("1001", "si_1001_1002", id, seq, 101, activeCall, false);
    }
}
