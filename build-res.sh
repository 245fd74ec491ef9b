#!/usr/bin/env bash
# Makes R.java and the resource package (app.ap_) with Debian's aapt from src/main/res and the
# AARs' res, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
BASE=$PWD
T=$BASE/target
FW=/usr/share/android-framework-res/framework-res.apk

rm -rf "$T/aars"
for a in "$T"/aar-files/*.aar; do
  n=$(basename "$a" .aar)
  mkdir -p "$T/aars/$n"
  unzip -q -o "$a" -d "$T/aars/$n"
done
find "$T/aars" -path '*/res/values*' -name '*.xml' -exec \
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

res_args=()
pkgs=()
mkdir -p "$T/classes"
for d in "$T"/aars/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
done
rm -rf "$T/classes/META-INF"
extra=$(IFS=:; echo "${pkgs[*]}")

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -A src/main/assets \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  -F "$T/app.ap_"

P=$T/generated-test-resources/robolectric/com/android/tools
mkdir -p "$P"
cat > "$P/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.dordavia.skylabpro
PROPS
