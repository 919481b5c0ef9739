#!/usr/bin/env bash
# Stand-in for a release build of the app: makes im.rallevik.chat-3140.apk, an APK holding only a
# compiled AndroidManifest.xml (package im.rallevik.chat, versionCode 3140, versionName 1.7.50),
# JAR-signed (APK signature v1) with a throwaway key made for the run. The stand-in server
# publishes its size, SHA-256 and signing certificate hash (seed "appReleases").
# Needs Debian's aapt, android-framework-res and a JDK (keytool, jarsigner).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cat > "$work/AndroidManifest.xml" <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<manifest xmlns:android="http://schemas.android.com/apk/res/android"
    package="im.rallevik.chat" android:versionCode="3140" android:versionName="1.7.50">
    <uses-sdk android:minSdkVersion="24" android:targetSdkVersion="34" />
    <application android:label="Rallevik" />
</manifest>
XML
aapt package -f -M "$work/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$work/package.apk"
keytool -genkeypair -keystore "$work/release.p12" -storetype PKCS12 -storepass standin -alias release \
  -keyalg EC -groupname secp256r1 -dname "CN=Stand-in release" -validity 36500 >/dev/null 2>&1
jarsigner -keystore "$work/release.p12" -storepass standin -sigfile RELEASE "$work/package.apk" release >/dev/null
cp "$work/package.apk" "$here/im.rallevik.chat-3140.apk"
