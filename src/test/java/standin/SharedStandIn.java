package standin;

import java.nio.file.Paths;

/**
 * The one stand-in server of a test run, seeded from stubs/seed.json. It is started at the first
 * call, from a test's set-up: by then Robolectric has put its TLS provider first, which the server
 * then uses too. The app's endpoint state is static, so every test of the run points at this one
 * server.
 */
public final class SharedStandIn {
    private static StandIn server;

    public static synchronized StandIn get() throws Exception {
        if (server == null) {
            server = StandIn.start(Paths.get("stubs/seed.json"));
        }
        StandIn.trustAndPoint(server);
        return server;
    }

    private SharedStandIn() {}
}
