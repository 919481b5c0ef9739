package standin;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Surefire listener (pom.xml): before the first test, makes the test JVM trust the stand-in
 * certificate, so that TLS clients an app builds before a test calls StandIn.trustAndPoint (in
 * Application.onCreate, or kept from an earlier test class) trust the stand-in servers too; and
 * installs the Android Keystore stand-in that the platform would have.
 */
public class TrustAtStart extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        StandIn.trust();
        AndroidKeyStoreProvider.install();
    }
}
