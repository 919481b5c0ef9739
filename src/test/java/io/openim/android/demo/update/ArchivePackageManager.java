package io.openim.android.demo.update;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.Signature;

import java.io.File;
import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part of reading a package archive. Robolectric's framework reads the archive's
 * manifest but can't collect its signatures (the native JAR and APK-signing-block readers are
 * missing on the JVM), so here the JDK verifies the archive's JAR signature, as a device's package
 * manager does for a v1-signed APK. As on a device, an archive that can't be parsed or whose
 * signature doesn't verify yields null.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try {
            File file = new File(archiveFilePath);
            PackageParser.Package parsed = new PackageParser().parsePackage(file, 0);
            PackageInfo info = new PackageInfo();
            info.packageName = parsed.packageName;
            info.versionName = parsed.mVersionName;
            info.setLongVersionCode(parsed.getLongVersionCode());
            if ((flags & (PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES)) != 0) {
                info.signatures = signers(file);
            }
            return info;
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificates that sign every entry; reading an entry whose digest is wrong throws. */
    private static Signature[] signers(File file) throws Exception {
        Set<String> seen = null;
        Signature[] result = null;
        try (JarFile jar = new JarFile(file, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                CodeSigner[] signers = entry.getCodeSigners();
                if (signers == null || signers.length == 0) throw new SecurityException("unsigned " + entry.getName());
                Set<String> keys = new LinkedHashSet<>();
                Signature[] signatures = new Signature[signers.length];
                for (int i = 0; i < signers.length; i++) {
                    signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
                    keys.add(signatures[i].toCharsString());
                }
                if (seen != null && !seen.equals(keys)) throw new SecurityException("mixed signers");
                seen = keys;
                result = signatures;
            }
        }
        if (result == null) throw new SecurityException("no signed entries");
        return result;
    }
}
