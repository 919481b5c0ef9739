// Stand-in for the app's servers (business/chat API, IM server API, object storage, endpoint
// probe): one HTTPS server on loopback with in-memory state loaded from a seed file. Each API area
// is a small class registering its routes in AREAS.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandIn {
    /** Names the setting that points the app at a stand-in server (HOST:PORT). */
    public static final String SETTING = "rallevik.standin";
    /** Names the trust store file that {@link #trust()} wrote for this JVM. */
    private static final String TRUST_STORE_PROPERTY = "rallevik.standin.truststore";
    private static final List<Router.Area> AREAS = List.of(
            new ProbeArea(), new ChatAccountArea(), new ImArea(), new ObjectArea(),
            new MessageAuditArea(), new TtsArea(), new GeoArea(),
            new BusinessNoticeArea(), new MessageMutationArea(), new ConversationFolderArea(),
            new RetentionArea(), new TypingArea(), new DiscoveryArea(), new AccountArea(),
            new ImGroupArea(), new ApplicationArea(),
            new CallArea(), new AuditMediaArea(), new PushArea(),
            new AuditCallArea(), new AuditConversationArea());

    private final HttpsServer server;
    private final ExecutorService executor;
    private final Router router;
    private volatile State state;

    private StandIn(HttpsServer server, ExecutorService executor, Router router, State state) {
        this.server = server;
        this.executor = executor;
        this.router = router;
        this.state = state;
    }

    /** Starts the server on 127.0.0.1 on a free port with the state of {@code seedFile}. */
    public static StandIn start(Path seedFile) throws IOException {
        return start(seedFile, 0);
    }

    static StandIn start(Path seedFile, int port) throws IOException {
        State state = State.load(seedFile);
        Router router = new Router(state);
        for (Router.Area area : AREAS) area.register(router);
        SSLContext context;
        try {
            // The first TLS provider: the JDK's, or under Robolectric Conscrypt. (The JDK's TLS fails
            // to start once Conscrypt stands first, and then fails for the JVM's whole life.)
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(ServerCertificate.keyStore(), ServerCertificate.PASSWORD);
            context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException("stand-in TLS set-up failed", e);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        ExecutorService executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", router::handle);
        server.start();
        return new StandIn(server, executor, router, state);
    }

    /** {@code "127.0.0.1:<port>"}. */
    public String endpoint() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** The server's in-memory state, for areas and tests that look at what calls changed. */
    public State state() {
        return state;
    }

    /** Serves the state of {@code seedFile} afresh from now on, at the same address. */
    void reset(Path seedFile) throws IOException {
        state = State.load(seedFile);
        router.state = state;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Makes this JVM trust the stand-in's certificate (beside the JDK's own CAs) and points the app
     * at the server through the {@link #SETTING} system property. TLS clients made after this call
     * trust the server: OkHttp (on its Conscrypt platform under Robolectric, or the JDK's) reads the
     * trust store named by javax.net.ssl.trustStore when a client is built, and the default
     * SSLContext is replaced for clients that use that. The certificate is the same for every
     * stand-in server in this JVM, so clients built after the first call keep trusting them.
     */
    public static void trustAndPoint(StandIn standIn) {
        try {
            trust();
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot trust the stand-in certificate", e);
        }
        System.setProperty(SETTING, standIn.endpoint());
    }

    /**
     * Names a trust store holding the JDK's CAs and the stand-in's certificate in the
     * javax.net.ssl.trustStore properties, once per JVM. A test run calls it before any test (see
     * the surefire listener in the pom), so that clients built before trustAndPoint trust it too.
     */
    static synchronized void trust() {
        String written = System.getProperty(TRUST_STORE_PROPERTY);
        if (written != null && written.equals(System.getProperty("javax.net.ssl.trustStore"))) return;
        try {
            Path file = writeTrustStore(trustStore());
            System.setProperty("javax.net.ssl.trustStore", file.toString());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", new String(ServerCertificate.PASSWORD));
            System.setProperty(TRUST_STORE_PROPERTY, file.toString());
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("cannot trust the stand-in certificate", e);
        }
    }

    /** The JDK's CA certificates and the stand-in's certificate. */
    private static KeyStore trustStore() throws IOException, GeneralSecurityException {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.isRegularFile(cacerts)) {
            KeyStore jdk = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(cacerts)) {
                jdk.load(in, null);
            }
            for (String alias : Collections.list(jdk.aliases())) {
                Certificate certificate = jdk.getCertificate(alias);
                if (certificate != null) trust.setCertificateEntry(alias, certificate);
            }
        }
        trust.setCertificateEntry(ServerCertificate.ALIAS, ServerCertificate.certificate());
        return trust;
    }

    private static Path writeTrustStore(KeyStore trust) throws IOException, GeneralSecurityException {
        Path file = Files.createTempFile("rallevik-standin-trust", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, ServerCertificate.PASSWORD);
        }
        return file;
    }

    /**
     * {@code StandIn <seed file> [port]}: serves until killed. Prints the endpoint, then the trust
     * store (password "standin") that a client in another JVM names in javax.net.ssl.trustStore.
     */
    public static void main(String[] args) throws IOException, GeneralSecurityException, InterruptedException {
        if (args.length < 1) {
            System.err.println("usage: standin.StandIn <seed.json> [port]");
            System.exit(2);
        }
        StandIn standIn = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(standIn.endpoint());
        System.out.println("javax.net.ssl.trustStore=" + writeTrustStore(trustStore()));
        System.out.flush();
        Thread.currentThread().join();
    }
}
