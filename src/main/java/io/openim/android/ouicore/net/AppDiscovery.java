package io.openim.android.ouicore.net;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The endpoint list the servers publish, which may reorder or revoke the built-in entry hosts and
 * name their TURN hosts. Only built-in hosts are taken from it, so it can never add a new one.
 * Fetched from {@code /.well-known/rallevik/discovery} (path and format are this app's own
 * choice: {@code {"revision":"…","endpoints":[{"host":"…","turn":["…"]}]}}). Off while the
 * stand-in setting fixes the endpoint.
 */
public final class AppDiscovery {
    private static final long MIN_INTERVAL_MS = 60_000L;
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "endpoint-discovery");
        thread.setDaemon(true);
        return thread;
    });
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .dns(AppDns.INSTANCE)
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(8, TimeUnit.SECONDS)
            .build();
    private static volatile String revision = "";
    private static volatile Map<String, List<String>> endpoints;
    private static long lastFetch = -MIN_INTERVAL_MS;
    private static boolean fetching;

    /**
     * Versions the candidate policy: the stand-in setting while it is set, else the accepted
     * list's revision ("" until one is accepted). A change makes AppEndpoints select afresh.
     */
    public static String revision() {
        String standIn = EndpointPolicy.standIn();
        return standIn != null ? "standin:" + standIn : revision;
    }

    public static boolean active() { return endpoints != null && EndpointPolicy.standIn() == null; }

    public static List<String> turnHosts(String entryHost) {
        Map<String, List<String>> current = endpoints;
        return current == null ? null : current.get(entryHost);
    }

    static List<String> hosts() {
        Map<String, List<String>> current = endpoints;
        return current == null ? null : new ArrayList<>(current.keySet());
    }

    /** Fetches the list in the background, at most once a minute. */
    public static void refreshSoon() {
        if (EndpointPolicy.standIn() != null) return;
        synchronized (AppDiscovery.class) {
            long now = System.nanoTime() / 1_000_000L;
            if (fetching || now - lastFetch < MIN_INTERVAL_MS) return;
            fetching = true;
            lastFetch = now;
        }
        WORK.execute(() -> {
            try {
                fetch();
            } finally {
                synchronized (AppDiscovery.class) { fetching = false; }
            }
        });
    }

    private static void fetch() {
        for (String host : EndpointPolicy.PRODUCTION) {
            Request request = new Request.Builder()
                    .url("https://" + host + "/.well-known/rallevik/discovery").get().build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (response.code() != 200 || response.body() == null) continue;
                if (accept(response.peekBody(65_536).string())) AppEndpoints.discoveryChanged();
                return;
            } catch (Exception ignored) {
                // Tries the next built-in host.
            }
        }
    }

    /** True when a new, usable revision was taken. */
    static boolean accept(String body) {
        JSONObject document = JSON.parseObject(body);
        String next = document == null ? null : document.getString("revision");
        JSONArray list = document == null ? null : document.getJSONArray("endpoints");
        if (next == null || next.isEmpty() || next.equals(revision) || list == null) return false;
        Map<String, List<String>> accepted = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            JSONObject entry = list.getJSONObject(i);
            String host = entry == null ? null : entry.getString("host");
            JSONArray turn = entry == null ? null : entry.getJSONArray("turn");
            if (host == null || !EndpointPolicy.PRODUCTION.contains(host) || turn == null
                    || turn.isEmpty()) continue;
            accepted.put(host, Collections.unmodifiableList(turn.toJavaList(String.class)));
        }
        if (accepted.isEmpty()) return false;
        endpoints = Collections.unmodifiableMap(accepted);
        revision = next;
        return true;
    }

    private AppDiscovery() {}
}
