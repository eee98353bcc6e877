#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar-files,
# puts their classes in target/classes, where the compilers and Surefire see them, and compiles
# the app's resources together with the libraries' with Debian's aapt into the resource APK that Robolectric loads, and
# writes R for the app and for every library package, plus Robolectric's test_config.properties.
set -euo pipefail
base=${1:-.}
cd "$base"
out=target/android
rm -rf "$out" && mkdir -p "$out/res" target/generated-sources/r target/classes/com/android/tools
for f in target/aar-files/*.aar; do
  d=target/aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] && continue
  rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$f" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -x 'META-INF/MANIFEST.MF' -d target/classes 2>/dev/null || true
done
res_args=(-S src/main/res)
pkgs=()
for aar in target/aars/*/; do
  name=$(basename "$aar")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
  mkdir -p "$out/res/$name"
  cp -r "$aar/res/." "$out/res/$name/"
  # aapt knows the framework of API 29: resource folders and attributes of later releases are dropped.
  find "$out/res/$name" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?' -exec rm -rf {} +
  { grep -rlE 'android:(lStar|fontVariationSettings|ttcIndex)' "$out/res/$name" || true; } \
    | xargs -r sed -i -E '/<(attr|item) name="android:(lStar|fontVariationSettings|ttcIndex)"/d; s/ android:(lStar)="[^"]*"//g'
  # aapt 1 writes ids as items.
  { grep -rl '<id name=' "$out/res/$name" || true; } | xargs -r sed -i -E 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g'
  res_args+=(-S "$out/res/$name")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.caltavia.shared | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --extra-packages "$extra" -F "$out/resources.ap_"
cat > target/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.caltavia.shared
PROPS
