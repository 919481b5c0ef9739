package standin;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The stand-in server of a test run, seeded from stubs/seed.json, on one address for the whole run
 * (the app keeps the address it first reached). It is started from a test's set-up: by then
 * Robolectric has put its TLS provider first, which the server then uses.
 */
public final class SharedStandIn {
    private static final Path SEED = Paths.get("stubs/seed.json");
    private static StandIn server;

    /** The run's server as earlier tests left it. */
    public static synchronized StandIn get() throws Exception {
        if (server == null) server = StandIn.start(SEED);
        StandIn.trustAndPoint(server);
        return server;
    }

    /** The run's server with the seed's state afresh. */
    public static synchronized StandIn fresh() throws Exception {
        get().reset(SEED);
        return server;
    }

    private SharedStandIn() {}
}
