#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the androidx AARs that Maven copied to
# target/aar, puts their classes on the class path (target/classes, test AARs in
# target/test-classes), then links the app's res/ and assets/ with the AARs' res/ by Debian's aapt
# into R sources and a resource APK, and points Robolectric at that APK.
set -euo pipefail
base=$(cd "${1:-.}" && pwd)
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res_args=()
packages=com.norlano.ui
for scope in main test; do
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    [ -d "$d" ] && continue   # the test folder repeats the main AARs
    unzip -q -o "$aar" -d "$d"
    out=$t/classes
    [ "$scope" = test ] && out=$t/test-classes
    [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d "$out"; rm -rf "$out/META-INF"; }
    if [ "$scope" = main ] && [ -s "$d/R.txt" ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    fi
  done
done
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I "$framework" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.norlano.lw.valentines.gle.lite
PROPS
