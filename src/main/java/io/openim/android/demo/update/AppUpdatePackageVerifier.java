/*
 * Checks a downloaded APK against its manifest and throws AppUpdateTransfer.Failure with a
 * distinct kind at the first check that fails. The checks run from cheapest to costliest: file
 * size, SHA-256 of the bytes, package name and version code read from the parsed archive, then
 * signer certificates. The archive must be signed by the certificate the manifest names. It must
 * also share at least one signer with the installed app, whose certificate history counts. The
 * manifest's metadata must be non-null.
 */
package io.openim.android.demo.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class AppUpdatePackageVerifier {
    private AppUpdatePackageVerifier() {}

    static void verify(Context context, File file, AppUpdateManifest manifest) throws Exception {
        // Checking size first means a partial file is never hashed. Both hashes are lowercase hex,
        // so they compare with equals.
        if (file.length() != manifest.metadata.fileSize) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.TRUNCATED);
        }
        if (!sha256(file).equals(manifest.normalizedSha256())) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.CHECKSUM);
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = packageInfo(pm, file.getAbsolutePath());
        // getPackageArchiveInfo can return null for an unparsable file, which is reported as a
        // package failure.
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.PACKAGE);
        }
        // API 28+ reads the long version code. Older releases only expose the int field.
        long archiveVersion = Build.VERSION.SDK_INT >= 28
                ? archive.getLongVersionCode() : archive.versionCode;
        if (archiveVersion != manifest.metadata.versionCode) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.VALIDATION);
        }
        PackageInfo installed = packageInfo(pm, context.getPackageName());
        // The archive contributes only its current signers. The installed app may also contribute
        // past certificates from its rotation lineage.
        Set<String> archiveSigners = signerHashes(archive, false);
        Set<String> installedSigners = signerHashes(installed, true);
        if (!archiveSigners.contains(manifest.normalizedCertificateSha256())) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.CERTIFICATE);
        }
        // The set is copied so that retainAll leaves archiveSigners unchanged.
        Set<String> signerIntersection = new HashSet<>(archiveSigners);
        signerIntersection.retainAll(installedSigners);
        if (signerIntersection.isEmpty()) {
            throw new AppUpdateTransfer.Failure(AppUpdateTransfer.Kind.INSTALLED_SIGNATURE);
        }
    }

    /**
     * An existing regular file path is parsed as an archive, and anything else is looked up as an
     * installed package name. The flags ask for signing info on API 28+ and for legacy signatures
     * below it.
     */
    private static PackageInfo packageInfo(PackageManager pm, String source) throws PackageManager.NameNotFoundException {
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        if (new File(source).isFile()) return pm.getPackageArchiveInfo(source, flags);
        return pm.getPackageInfo(source, flags);
    }

    private static Set<String> signerHashes(PackageInfo info, boolean includePastSigners)
            throws NoSuchAlgorithmException {
        Set<String> values = new HashSet<>();
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
            if (includePastSigners && info.signingInfo.hasPastSigningCertificates()) {
                signatures = info.signingInfo.getSigningCertificateHistory();
            } else {
                signatures = info.signingInfo.getApkContentsSigners();
            }
        } else {
            signatures = info.signatures;
        }
        // A missing signature array gives an empty set, which then fails the certificate or
        // intersection check.
        if (signatures == null) return values;
        for (Signature signature : signatures) {
            // Hashes the encoded certificate, giving the same lowercase hex form that
            // normalizedCertificateSha256 produces.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            values.add(hex(digest));
        }
        return values;
    }

    private static String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            // Streams the file in 128 KiB chunks rather than loading it whole.
            byte[] buffer = new byte[128 * 1024];
            int count;
            while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        // value & 0xff maps signed bytes to 0..255, so -1 prints as "ff".
        for (byte value : bytes) builder.append(String.format(Locale.US, "%02x", value & 0xff));
        return builder.toString();
    }
}
