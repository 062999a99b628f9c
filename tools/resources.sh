#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): unpacks the support-library
# AARs (their classes into target/classes, their res beside), runs Debian's aapt once per R
# package so that every package gets its own R.java with the same ids, builds the resource apk
# and writes the test config that Robolectric reads from the test class path.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
APP=com.meltario.freeway.android
LIBS="android.support.v7.appcompat android.support.v7.cardview android.support.coordinatorlayout android.support.design android.support.v7.recyclerview android.support.compat android.support.transition"
rm -rf "$T/aar-x" "$T/r-tmp" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$T/classes" -x "META-INF/*" || [ $? = 11 ]; }
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
for p in $APP $LIBS; do
  out="$T/r-tmp/$p"; mkdir -p "$out"
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
    --custom-package "$p" -J "$out"
  dir="$T/generated-sources/r/${p//.//}"; mkdir -p "$dir"
  cp "$(find "$out" -name R.java)" "$dir/R.java"
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$FW" -F "$T/resources.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=$APP
PROPS
