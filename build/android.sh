#!/usr/bin/env bash
# Unpacks the support library AARs onto the class paths and links the resources with Debian's aapt,
# writing R for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/aar-unpacked"
RES_ARGS=() PACKAGES=()
for kind in main test; do
  [ "$kind" = main ] && out="$T/classes" || out="$T/test-classes"
  for aar in "$T"/aars/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ "$kind" = main ] && [ -d "$dir/res" ]; then
      RES_ARGS+=(-S "$dir/res")
      PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" -I "$FRAMEWORK" -A src/main/assets \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
