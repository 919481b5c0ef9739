package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Reads every retention policy of an actor, page by page. */
public final class RetentionPolicySync {
    private static final int PAGE_SIZE = 50;
    private static final int MAX_PAGES = 100;

    public interface PageCallback {
        void success(JSONObject data);

        void failure(String message);
    }

    /** Sends one page request {cursor, limit}; the answer's data is {policies, nextCursor, hasMore}. */
    public interface Pager {
        void page(JSONObject page, PageCallback callback);
    }

    public interface Callback {
        void success(List<RetentionPolicy> policies);

        void failure(String message);
    }

    private RetentionPolicySync() {
    }

    /**
     * Each policy must belong to one of the actor's single chats. A page that claims more but does
     * not move the cursor fails the scan rather than asking for it again.
     */
    public static void scan(String actor, Pager pager, Callback callback) {
        next(actor, pager, "", 0, new ArrayList<>(), callback);
    }

    private static void next(String actor, Pager pager, String cursor, int pages,
                             List<RetentionPolicy> found, Callback callback) {
        if (pages >= MAX_PAGES) {
            callback.failure("暂时无法同步设置，请刷新");
            return;
        }
        JSONObject page = new JSONObject().fluentPut("cursor", cursor).fluentPut("limit", PAGE_SIZE);
        pager.page(page, new PageCallback() {
            private boolean done;

            @Override
            public void success(JSONObject data) {
                if (done) return;
                done = true;
                String nextCursor;
                try {
                    JSONArray policies = data.getJSONArray("policies");
                    for (int i = 0; policies != null && i < policies.size(); i++) {
                        JSONObject item = policies.getJSONObject(i);
                        String peer = item.getString("peerUserID");
                        RetentionPolicy policy = RetentionPolicy.parse(item, peer);
                        RetentionExchange.validateScope(policy, actor, peer);
                        found.add(policy);
                    }
                    nextCursor = data.getString("nextCursor");
                    if (data.getBooleanValue("hasMore")
                        && (nextCursor == null || nextCursor.isEmpty() || nextCursor.equals(cursor))) {
                        throw new IllegalStateException("cursor did not move");
                    }
                } catch (RuntimeException e) {
                    callback.failure("暂时无法同步设置，请刷新");
                    return;
                }
                if (data.getBooleanValue("hasMore")) {
                    next(actor, pager, nextCursor, pages + 1, found, callback);
                } else {
                    callback.success(found);
                }
            }

            @Override
            public void failure(String message) {
                if (done) return;
                done = true;
                callback.failure(message);
            }
        });
    }
}
