// Stand-in for the app servers' TLS certificate: a self-signed certificate for 127.0.0.1 and
// localhost, made on this machine, kept for the life of the JVM so that every stand-in server that
// a run starts presents the same one.
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class ServerCertificate {
    static final String ALIAS = "rallevik-standin";
    static final char[] PASSWORD = "standin".toCharArray();
    /** Names the key store file of this JVM, so servers started from other class loaders reuse it. */
    private static final String KEY_STORE_PROPERTY = "rallevik.standin.keystore";

    private ServerCertificate() {
    }

    /** The key store (PKCS12) holding the server key and its certificate under {@link #ALIAS}. */
    static synchronized KeyStore keyStore() throws IOException, GeneralSecurityException {
        String stored = System.getProperty(KEY_STORE_PROPERTY);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (stored != null && Files.isRegularFile(Path.of(stored))) {
            try (InputStream in = Files.newInputStream(Path.of(stored))) {
                keyStore.load(in, PASSWORD);
            }
            return keyStore;
        }
        // The JDK's own providers, whatever provider a host (such as Robolectric's Conscrypt) put first.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate certificate = selfSigned(pair);
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, pair.getPrivate(), PASSWORD, new X509Certificate[]{certificate});
        Path file = Files.createTempFile("rallevik-standin", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, PASSWORD);
        }
        System.setProperty(KEY_STORE_PROPERTY, file.toString());
        return keyStore;
    }

    static X509Certificate certificate() throws IOException, GeneralSecurityException {
        return (X509Certificate) keyStore().getCertificate(ALIAS);
    }

    /** An X.509 v3 certificate, DER-encoded by hand, with subjectAltName IP:127.0.0.1, DNS:localhost. */
    private static X509Certificate selfSigned(KeyPair pair) throws GeneralSecurityException {
        byte[] algorithm = sequence(oid(1, 2, 840, 113549, 1, 1, 11), tagged(0x05)); // sha256WithRSAEncryption
        byte[] name = sequence(set(sequence(oid(2, 5, 4, 3),
                tagged(0x0c, "localhost".getBytes(StandardCharsets.UTF_8)))));
        long now = System.currentTimeMillis();
        byte[] validity = sequence(time(now - 86_400_000L), time(now + 365L * 86_400_000L));
        byte[] alternativeNames = sequence(tagged(0x87, new byte[]{127, 0, 0, 1}),
                tagged(0x82, "localhost".getBytes(StandardCharsets.US_ASCII)));
        byte[] extensions = tagged(0xa3, sequence(sequence(oid(2, 5, 29, 17), tagged(0x04, alternativeNames))));
        byte[] serial = tagged(0x02, new BigInteger(63, new SecureRandom()).add(BigInteger.ONE).toByteArray());
        byte[] body = sequence(tagged(0xa0, tagged(0x02, new byte[]{2})), serial, algorithm, name, validity,
                name, pair.getPublic().getEncoded(), extensions);
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(pair.getPrivate());
        signature.update(body);
        byte[] signed = signature.sign();
        byte[] bits = new byte[signed.length + 1];
        System.arraycopy(signed, 0, bits, 1, signed.length);
        byte[] der = sequence(body, algorithm, tagged(0x03, bits));
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));
    }

    private static byte[] time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tagged(0x17, format.format(new Date(millis)).getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] oid(int... arcs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(arcs[0] * 40 + arcs[1]);
        for (int i = 2; i < arcs.length; i++) {
            int value = arcs[i];
            int shift = 28;
            while (shift > 0 && (value >>> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) out.write(0x80 | ((value >>> shift) & 0x7f));
            out.write(value & 0x7f);
        }
        return tagged(0x06, out.toByteArray());
    }

    private static byte[] sequence(byte[]... parts) {
        return tagged(0x30, parts);
    }

    private static byte[] set(byte[]... parts) {
        return tagged(0x31, parts);
    }

    private static byte[] tagged(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) content.writeBytes(part);
        int length = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        if (length < 0x80) {
            out.write(length);
        } else {
            byte[] size = BigInteger.valueOf(length).toByteArray();
            int skip = size[0] == 0 ? 1 : 0;
            out.write(0x80 | (size.length - skip));
            out.write(size, skip, size.length - skip);
        }
        out.writeBytes(content.toByteArray());
        return out.toByteArray();
    }
}
