#!/usr/bin/env bash
# Android part of the Maven build (generate-sources phase), run from the project root:
#  - unpacks the AARs that Maven copied to target/aars: their classes go to target/classes, their
#    res folders to aapt,
#  - has Debian's aapt generate R for the app, the engine and every AAR package, and pack the
#    resource APK (with the assets) that Robolectric loads; the manifest is named to Robolectric too,
#    so that it registers the manifest's broadcast receivers.
set -euo pipefail

target=target
r_src=$target/generated-sources/r
main=src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$r_src" "$target/aar"
mkdir -p "$r_src" "$target/aar" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "com.seldavo.storyengine${packages[*]:+:${packages[*]}}")
aapt package -f -m --auto-add-overlay \
  -M "$main/AndroidManifest.xml" -I "$framework" \
  -S "$main/res" "${res_args[@]}" -A "$main/assets" \
  -J "$r_src" --extra-packages "$extra" \
  -F "$target/resources.ap_"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$(pwd)/$target/resources.ap_" "$(pwd)/$main/AndroidManifest.xml" \
  > "$target/test-classes/com/android/tools/test_config.properties"
