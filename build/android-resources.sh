#!/usr/bin/env bash
# Android resource pipeline for the Maven build (run by exec-maven-plugin in generate-sources).
# - unpacks each AAR that maven-dependency-plugin copied to target/aar/{main,test};
# - puts their classes.jar (and libs/*.jar) into target/classes or target/test-classes;
# - links the app's res with every AAR's res through Debian's aapt, writing the R classes of the
#   app's packages and of each library package, and the resource APK that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
app_package=io.openim.android.demo
app_packages="io.openim.android.ouicore:io.openim.android.ouicalling:io.openim.android.ouiconversation:io.openim.android.ouicontact"
# stand-ins in stubs/ for SDKs whose R the app reads (the carrier login SDK's privacy dialog ids)
stub_packages="com.mobile.auth"

unpack() { # scope classes-dir
  local scope=$1 classes=$2 aar name dir
  mkdir -p "$classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/unpacked/$name"
    if [ ! -f "$dir/.done" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # Debian's aapt (v1) refuses the short <id name="x"/> form and a format given to an
      # android: attribute in a styleable, and wants ids referenced before their layout defines them
      # declared (@+id).
      if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*' -name '*.xml' -print0 |
          xargs -0 -r sed -i -E -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g'
        find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
      fi
      touch "$dir/.done"
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    for jar in "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}

res_args=(-S "$base/src/main/res")
packages=()
unpack main "$target/classes"
unpack test "$target/test-classes"

extra=$app_packages:$stub_packages
for p in "${packages[@]}"; do extra="$extra:$p"; done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --custom-package "$app_package" --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$app_package
EOF
